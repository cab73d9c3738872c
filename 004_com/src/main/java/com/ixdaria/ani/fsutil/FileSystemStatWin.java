/*
 * Reports Windows disk space by passing the volume name straight to native methods that return
 * byte counts. Unlike the Unix classes, it makes no existence check, so the native result is
 * returned for any input.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

/**
 * Concrete class for Windows native calls
 */
class FileSystemStatWin extends FileSystemStat
{
	private static boolean bLoaded = false;

	public FileSystemStatWin()
	{
		super();
		init();
	}

	private static final synchronized void init()
	{
		// This check runs before the bLoaded test, so it repeats on every construction; on a
		// non-Windows platform it raises UnsatisfiedLinkError.
		if (!SystemInfo.isWindows)
		{
			throw new UnsatisfiedLinkError("[FileSystemStatWin] Not Windows");
		}

		if (bLoaded) return;

		new NativeLibLoader();
		
		bLoaded = true;
	}

	private native long getFreeSpaceN(String sVolName);

	public final long getFreeSpace(String sVolName)
	{
		if (DEBUG)
			System.out.println("[FileSystemStatWin.getFreeSpace][Start] sPath=" + sVolName);
		
		long lFreeSpace = getFreeSpaceN(sVolName);
		
		if (DEBUG)
			System.out.println("[FileSystemStatWin.getFreeSpace][End] lFreeSpace=" + lFreeSpace);

		return lFreeSpace;
	}
	
	private native long getTotalSpaceN(String sVolName);

	public final long getTotalSpace(String sVolName)
	{
		if (DEBUG)
			System.out.println("[FileSystemStatWin.getTotalSpace][Start] sPath=" + sVolName);
		
		long lTotalSpace = getTotalSpaceN(sVolName);
		
		if (DEBUG)
			System.out.println("[FileSystemStatWin.getTotalSpace][End] lTotalSpace=" + lTotalSpace);

		return lTotalSpace;
	}

}
