/*
 * Pure-Java fallback that replaces native calls with java.io.File and FileInputStream, built with
 * the library switched off. Owner, group and mode are unknown and reported as -1, and
 * setFileModePermission does nothing, so the inherit step in createDirectory has no effect here.
 * Handles wrap a FileInputStream, and read, skip and close go to that stream. A path counts as a
 * link when its absolute and canonical forms differ.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.ani.util.nix.NixFileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DefaultNixUtil extends BaseNixUtil
{
	public DefaultNixUtil()
	{
		super(false);
	}

	@Override
	public NixFileList.NixFile getFileStat(String sFile) throws IOException
	{
		File file = new File(sFile);
		// getCanonicalPath can throw IOException, which propagates to the caller.
		return new NixFileList.NixFile(sFile, file.isDirectory(), !file.getAbsolutePath().equals(file.getCanonicalPath()),
				file.length(), file.lastModified());
	}

	@Override
	public int getUID(String sFile)
	{
		return -1;
	}

	@Override
	public int getGUID(String sFile)
	{
		return -1;
	}

	@Override
	public int getMode(String sFile)
	{
		return -1;
	}

	@Override
	public void listFiles(NixFileList vFileList, String sDir)
	{
		File[] fileList = new File(sDir).listFiles();

		// listFiles returns null for a non-directory or on an I/O error, so the loop then adds
		// nothing; an entry whose canonical path fails is logged and skipped while the rest are
		// still added.
		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			try
			{
				vFileList.addFile(fileList[i].getAbsolutePath(), -1, -1, -1, fileList[i].isDirectory(),
						!fileList[i].getAbsolutePath().equals(fileList[i].getCanonicalPath()), fileList[i].length(),
						fileList[i].lastModified());
			}
			catch (IOException e)
			{
				System.out.println("Cannot get CanonicalPath of file " + sDir + ". Exception = " + e);
			}
		}
	}

	@Override
	public void setFileModePermission(String sFile, int nFdUid, int nFdGuid, int nFdMode)
	{
		return;
	}

	@Override
	public NixFileHandle openHandle(String sFileName)
	{
		try
		{
			// A missing file's checked exception is rethrown unchecked through sneakyThrow,
			// because this override declares none.
			return new NixFileHandle(new FileInputStream(sFileName));
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean isLink(String sFileName) throws IOException
	{
		File file = new File(sFileName);
		// a path whose absolute form differs from its canonical form is treated as a link
		return !file.getAbsolutePath().equals(file.getCanonicalPath());
	}

	@Override
	public int readHandle(NixFileHandle fileHandle, byte[] aRetBuf, int nOffset, int nLen) throws IOException
	{
		return fileHandle.stream.read(aRetBuf, nOffset, nLen);
	}

	@Override
	public long skipHandle(NixFileHandle fileHandle, long nLen) throws IOException
	{
		return fileHandle.stream.skip(nLen);
	}

	@Override
	public void closeHandle(NixFileHandle fileHandle) throws IOException
	{
		// A handle made from a descriptor has no stream, so closing it does nothing here.
		if (fileHandle.stream != null)
		{
			fileHandle.stream.close();
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
