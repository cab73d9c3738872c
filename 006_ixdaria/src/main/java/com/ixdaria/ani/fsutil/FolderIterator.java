/*
 * Iterates the entry names of a folder. It picks a native subclass for the platform, or this base
 * class backed by File.listFiles when a property, the argument or Android forces it. The Java path
 * loads every entry up front and walks the array with an index. next returns bare names, not full
 * paths, and callers that stop early should call close.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.MachineIdentity;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FolderIterator implements Iterator
{
	protected static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.debug"));
	protected static final boolean javaOnly = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly"));
	
	private File[] files;
	private int index;

	protected FolderIterator()
	{
		
	}
	
	/**
	 * With a native library only the load happens here and files stays null, so the base hasNext
	 * reports no entries.
	 */
	protected FolderIterator(String path, boolean needNativeLibrary)
	{
		if (needNativeLibrary)
		{
			NativeLibLoader.loadLibrary();
		}
		else
		{
			// listFiles returns null when the path is not a readable directory, which makes the
			// iterator empty rather than failing.
			files = new File(path).listFiles();
			index = 0;
		}

		if (debug)
			System.out.println("[FolderIterator.init] Using java File.listFiles() which loads all file objects into memory");
	}

	public static FolderIterator open(String path)
	{
		return open(path, false);
	}
	
	public static FolderIterator open(String path, boolean useJava)
	{
		if (javaOnly || useJava || MachineIdentity.isAndroid)
		{
			return new FolderIterator(path, false);
		}

		if (NativeLibLoader.isWindows)
		{
			return new FolderIteratorWin(path);
		}
		else if (NativeLibLoader.isLinux
				|| NativeLibLoader.isSolaris
				|| NativeLibLoader.isFreeBsd
				|| NativeLibLoader.isSunOs)
		{
			return new FolderIteratorNix(path);
		}
		else if (NativeLibLoader.isMac)
		{
			return new FolderIteratorMac(path);
		}

		return new FolderIterator(path, false);
	}

	public boolean hasNext()
	{
		if (files == null) return false;

		if (index < files.length)
		{
			return true;
		}

		return false;
	}

	public Object next()
	{
		// Past the end, or with no listing, this throws NoSuchElementException, as the Iterator
		// contract requires.
		if (files == null || index == files.length)
		{
			throw new NoSuchElementException("[FolderIterator.next] No more elements");
		}

		return files[index++].getName();
	}

	public void remove()
	{
		throw new UnsupportedOperationException("[FolderIterator.remove] not supported");
	}

	/*
	 * You'll need to close the iterator when you break out
	 * of the loop by calling close() with the iterator
	 */
	public void close()
	{
		
	}

	protected void finalize()
	{
		close();
	}
}
