/*
 * Reports free and total disk space in bytes for a path through a platform-specific subclass that
 * getInstance picks, with a fallback subclass that returns a fixed size on every call. Two system
 * properties are read once at class load. One turns on debug output in the subclasses through
 * DEBUG. The other forces the fallback whatever the platform.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.SystemInfo;

/**
 * Root class for getting free and total disk space.
 */
public abstract class FileSystemStat
{
	protected static final long PATH_NOT_EXIST_SIZE = 0;
	/**
	 * Fallback size reported when the platform has no implementation: 2 * 1024^4 =
	 * 2,199,023,255,552 bytes.
	 */
	protected static final long UNSUPPORTED_SIZE = 2L * 1024 * 1024 * 1024 * 1024; // 2 TiB
	// debug property to enable debug
	private static final String FILESYSTEMSTAT_DEBUG_PROPERTY =
		"com.ixdaria.ani.fsutil.FileSystemStat.debug";
	protected static final boolean DEBUG = // default to off
		"true".equalsIgnoreCase(System.getProperty(FILESYSTEMSTAT_DEBUG_PROPERTY));
	
	private static final String FORCE_UNSUPPORTED_FSSTAT_PROPERTY =
		"com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS";
	/**
	 * Read only once during class initialization, so setting the property later has no effect.
	 */
	private static final boolean FORCE_UNSUPPORTED_FSSTAT =
	        "true".equalsIgnoreCase(System.getProperty(FORCE_UNSUPPORTED_FSSTAT_PROPERTY));

	/**
	 * Factory method returning the implementation for the current platform
	 */
	public static final FileSystemStat getInstance()
	{
		// The checks run in order and the first match wins, so the force property and the applet
		// check override platform detection; a subclass constructor can throw from its init, and
		// that exception reaches the caller unchanged.
		if (FORCE_UNSUPPORTED_FSSTAT)
			return new UnsupportedOSFileSystemStat();
		
		if (SystemInfo.isApplet)
			return new UnsupportedOSFileSystemStat();
		if (SystemInfo.isLinux)
			return new FileSystemStatLin();
		if (SystemInfo.isWindows)
			return new FileSystemStatWin();
		if (SystemInfo.isFreeBsd || SystemInfo.isOpenBsd)
			return new FileSystemStatFbd();
		if (SystemInfo.isSunOs || SystemInfo.isSolaris)
			return new FileSystemStatSos();
		if (SystemInfo.isMac)
			return new FileSystemStatMac();
		return new UnsupportedOSFileSystemStat();
	}

	/**
	 * @return available disk space in bytes
	 */
	public abstract long getFreeSpace(String sPath);
	
	public abstract long getTotalSpace(String sPath);

	/**
	 * Prints free space and then total space for args[0]; with no argument the index exception is
	 * caught below, and its message and stack trace are printed.
	 */
	public static final void main(String[] args)
	{
		try
		{
			FileSystemStat fss = FileSystemStat.getInstance();
			long lFreeSpace = fss.getFreeSpace(args[0]);
			System.out.println("Free space for " + args[0] + " = " + lFreeSpace);
			long lTotalSpace = fss.getTotalSpace(args[0]);
			System.out.println("Total space for " + args[0] + " = " + lTotalSpace);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A default class for unsupported OS
	 */
	public static class UnsupportedOSFileSystemStat extends FileSystemStat
	{
		/**
		 * @see com.ixdaria.ani.fsutil.FileSystemStat#getFreeSpace(java.lang.String)
		 */
		public final long getFreeSpace(String sPath)
		{
			return FileSystemStat.UNSUPPORTED_SIZE;
		}
		
		/**
		 * @see com.ixdaria.ani.fsutil.FileSystemStat#getTotalSpace(java.lang.String)
		 */
		public final long getTotalSpace(String sPath)
		{
			return FileSystemStat.UNSUPPORTED_SIZE;
		}
	}
}
