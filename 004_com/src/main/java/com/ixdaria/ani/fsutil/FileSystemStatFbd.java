/*
 * Reports free and total space on FreeBSD and OpenBSD x86/x64 by asking a native method for a
 * FileSysStatUnix record and multiplying its block counts by its fragment size. The native library
 * is loaded on the first construction only, guarded by the static bLoaded flag inside a
 * synchronized init. A path that does not exist yields PATH_NOT_EXIST_SIZE without any native
 * call.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

import java.io.File;

/**
 * Concrete class for FreeBSD and OpenBSD native calls
 */
class FileSystemStatFbd extends FileSystemStat
{
	private static boolean bLoaded = false;

	public FileSystemStatFbd()
	{
		super();
		init();
	}

	private static final synchronized void init()
	{
		if (bLoaded) return;

		// Checked before loading, so on any other architecture every construction throws and
		// bLoaded stays false.
		if (!(SystemInfo.isX86 || SystemInfo.isX64))
		{
			String sErrDesc = "[FileSystemStatFbd.init] " + SystemInfo.osArch + " not supported";
			throw new RuntimeException(sErrDesc);
		}

		new NativeLibLoader();
		
		bLoaded = true;
	}

	/**
	 * Queries the native file system statistics for the given path
	 */
	private native FileSysStatUnix getFileSysStat(String sPath);

	/**
	 * @see com.ixdaria.ani.fsutil.FileSystemStat#getFreeSpace(java.lang.String)
	 */
	public final long getFreeSpace(String sPath)
	{
		long lFreeSpace = FileSystemStat.PATH_NOT_EXIST_SIZE;
		if ((new File(sPath)).exists())
		{
			if (DEBUG)
				System.out.println("[BSDFileSystemStat.getFreeSpace][Start] sPath=" + sPath);
			
			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[BSDFileSystemStat.getFreeSpace][End] lbFree=" + fsu.getlbFree());
				System.out.print(" lbAvail=" + fsu.getlbAvail());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			// Available blocks times fragment size, e.g. 1000 blocks of 4096 bytes gives 4,096,000
			// bytes.
			lFreeSpace = fsu.getlbAvail() * fsu.getlfrSize();
			
		}	
		return lFreeSpace;
	}
	
	/**
	 * @see com.ixdaria.ani.fsutil.FileSystemStat#getTotalSpace(java.lang.String)
	 */
	public final long getTotalSpace(String sPath)
	{
		long lTotalSpace = FileSystemStat.PATH_NOT_EXIST_SIZE;
		if ((new File(sPath)).exists())
		{
			if (DEBUG)
				System.out.println("[BSDFileSystemStat.getTotalSpace][Start] sPath=" + sPath);
			
			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[BSDFileSystemStat.getTotalSpace][End] lblocks=" + fsu.getlblocks());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			// Uses the same fragment size as getFreeSpace, so both figures share units.
			lTotalSpace = fsu.getlblocks() * fsu.getlfrSize();
			
		}	
		return lTotalSpace;
	}

}
