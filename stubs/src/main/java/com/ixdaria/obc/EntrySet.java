package com.ixdaria.obc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ixdaria.backup.CancelCheck;

/**
 * Stand-in for the access to a Windows-based hypervisor through a Windows share (the Windows
 * networking of the host, not on this machine): opening the access fails with an IOException, so
 * VmwareHypervisor reports that it cannot reach the hypervisor via Windows share; nothing can be
 * listed, copied or deleted.
 */
public class EntrySet extends RemoteAccess
{
	private static final String unavailable = "Windows share access is not available on this machine";

	public String executeCommand(final String host, final int port, final String user, final String password)
	{
		return unavailable;
	}

	public void uploadFile(final String host, final int port, final String user, final String password) throws IOException
	{
		throw new IOException(unavailable);
	}

	public void connect() throws IOException
	{
	}

	public List listFiles(final String remoteDir)
	{
		return new ArrayList();
	}

	public long getFileSize(final String fileName)
	{
		return 0;
	}

	public void deleteFiles(final List filesToDelete)
	{
	}

	public void copyDirectory(final String srcDir, final String srcFile, final String dstDir, final String strFileExt, final CancelCheck cc) throws IOException
	{
		throw new IOException(unavailable);
	}

	public void copyFile(final String srcDir, final String srcFile, final String dstDir, final CancelCheck cc) throws IOException
	{
		throw new IOException(unavailable);
	}

	public boolean exists(final String path) throws IOException
	{
		throw new IOException(unavailable);
	}

	public void deleteRemoteFile(final String remoteFilePath) throws IOException
	{
		throw new IOException(unavailable);
	}
}
