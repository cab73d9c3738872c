/*
 * Reports free and total space on Linux by calling a native method that returns a FileSysStatUnix
 * record and multiplying its block counts by its fragment size. The native library is loaded on
 * the first construction only, guarded by the static bLoaded flag in a synchronized init. A path
 * that does not exist returns PATH_NOT_EXIST_SIZE without calling native code.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

import java.io.File;

/**
 * Concrete class for Linux native calls
 */
class FileSystemStatLin extends FileSystemStat
{
	private static boolean bLoaded = false;

	public FileSystemStatLin()
	{
		super();
		init();
	}

	private static final synchronized void init()
	{
		if (bLoaded) return;

		// 64-bit PowerPC is rejected, while 32-bit PowerPC, ARM, x86 and x64 pass; any other
		// architecture throws before the library is loaded, leaving bLoaded false so the next
		// construction checks again.
		if (SystemInfo.isPpc)
		{
			if (SystemInfo.isPpc64)
			{
				String sErrDesc = "[FileSystemStatLin.init] " + SystemInfo.osArch + " not supported";
				throw new RuntimeException(sErrDesc);
			}
		}
		else if (!(SystemInfo.isArm || SystemInfo.isPpc || SystemInfo.isX86 || SystemInfo.isX64))
		{
			String sErrDesc = "[FileSystemStatLin.init] " + SystemInfo.osArch + " not supported";
			throw new RuntimeException(sErrDesc);
		}

		new NativeLibLoader();
		
		bLoaded = true;
	}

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
			{
				System.out.println("[FileSystemStatLin.getFreeSpace][Start] sPath=" + sPath);
			}

			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[FileSystemStatLin.getFreeSpace][End] lbFree=" + fsu.getlbFree());
				System.out.print(" lbAvail=" + fsu.getlbAvail());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			// Available blocks times fragment size, e.g. 2,000 blocks of 1024 bytes gives
			// 2,048,000 bytes.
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
			{
				System.out.println("[FileSystemStatLin.getTotalSpace][Start] sPath=" + sPath);
			}

			FileSysStatUnix fsu = getFileSysStat(sPath);
			
			if (DEBUG)
			{
				System.out.print("[FileSystemStatLin.getTotalSpace][End] lblocks=" + fsu.getlblocks());
				System.out.print(" lfrSize=" + fsu.getlfrSize());
				System.out.println(" lbSize=" + fsu.getlbSize());
			}
			
			lTotalSpace = fsu.getlblocks() * fsu.getlfrSize();
			
		}	
		return lTotalSpace;
	}

}
