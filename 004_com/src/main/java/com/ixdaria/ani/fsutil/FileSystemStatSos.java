/*
 * Reports free and total space on Solaris from a native FileSysStatUnix record, multiplying block
 * counts by fragment size. Unlike the other Unix classes, init checks no architecture. It loads
 * the native library once, guarded by the static bLoaded flag under the class lock. A path that
 * does not exist returns PATH_NOT_EXIST_SIZE.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

/**
 * Concrete class for Solaris native calls
 */
class FileSystemStatSos extends FileSystemStat
{
	private static final String LIBRARY_NAME_X32 = "SunFileSysStat32";
	private static final String LIBRARY_NAME_X64 = "SunFileSysStat64";
	
	private static boolean bLoaded = false;

	public FileSystemStatSos()
	{
		super();
		init();
	}

	private static final synchronized void init()
	{
		// The flag check and the load share the class lock, so concurrent first constructions load
		// the library only once.
		if (bLoaded) return;
		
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
				System.out.println("[FileSystemStatSun.getFreeSpace][Start] sPath=" + sPath);
			
			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[FileSystemStatSun.getFreeSpace][End] lbFree=" + fsu.getlbFree());
				System.out.print(" lbAvail=" + fsu.getlbAvail());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			// lbAvail is used rather than lbFree, e.g. 500 available blocks of 8192 bytes gives
			// 4,096,000 bytes.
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
				System.out.println("[FileSystemStatSun.getTotalSpace][Start] sPath=" + sPath);
			
			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[FileSystemStatSun.getTotalSpace][End] lblocks=" + fsu.getlblocks());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			// Total block count times the same fragment size used for free space.
			lTotalSpace = fsu.getlblocks() * fsu.getlfrSize();
			
		}	
		return lTotalSpace;
	}

}
