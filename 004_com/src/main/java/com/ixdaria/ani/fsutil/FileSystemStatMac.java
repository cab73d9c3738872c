/*
 * Reports Mac disk space through two native methods that return byte counts directly, after a
 * synchronized one-time load of the native library on first construction. Only PowerPC and i386
 * are accepted; on other architectures the constructor throws.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

import java.io.File;

/**
 * Concrete class for Mac native calls
 */
class FileSystemStatMac extends FileSystemStat
{
	private static boolean bLoaded = false;

	public FileSystemStatMac()
	{
		super();
		init();
	}

	private static final synchronized void init()
	{
		if (bLoaded) return;

		if (!(SystemInfo.isPpc || SystemInfo.isI386))
		{
			String sErrDesc = "[FileSystemStatMac.init] " + SystemInfo.osArch + " not supported";
			throw new RuntimeException(sErrDesc);
		}

		new NativeLibLoader();
		
		bLoaded = true;
	}

	private native long getFreeSpaceN(String sPath);

	/**
	 * @see com.ixdaria.ani.fsutil.FileSystemStat#getFreeSpace(java.lang.String)
	 */
	public final long getFreeSpace(String sPath)
	{
		long lFreeSpace = FileSystemStat.PATH_NOT_EXIST_SIZE;
		// A missing path short-circuits to PATH_NOT_EXIST_SIZE, so the native call only sees
		// existing paths.
		if ((new File(sPath)).exists())
		{
			if (DEBUG)
				System.out.println("[FileSystemStatMac.getFreeSpace][Start] sPath=" + sPath);
			
			lFreeSpace = getFreeSpaceN(sPath);
			
		}	
		return lFreeSpace;
	}
	
	private native long getTotalSpaceN(String sPath);

	/**
	 * @see com.ixdaria.ani.fsutil.FileSystemStat#getTotalSpace(java.lang.String)
	 */
	public final long getTotalSpace(String sPath)
	{
		long lTotalSpace = FileSystemStat.PATH_NOT_EXIST_SIZE;
		if ((new File(sPath)).exists())
		{
			if (DEBUG)
				System.out.println("[FileSystemStatMac.getTotalSpace][Start] sPath=" + sPath);

			// The native result is returned as it is, with no debug output of the value.
			lTotalSpace = getTotalSpaceN(sPath);
			
		}	
		return lTotalSpace;
	}

}
