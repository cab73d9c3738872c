/*
 * Picks a platform-specific implementation that reports total and free space for a path. It falls
 * back to the unsupported-OS implementation when a property forces it, on Android, or on an
 * unrecognized platform.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.backup.MachineIdentity;

/**
 * <b>File System Statistics Utilities Interface - Java Version</b>
 */

public abstract class FileSystemStat
{
	protected static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.debug"));
	private static final boolean unsupportedOS = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS"));

	/**
	 * Subclasses that pass true trigger the one-time native load, which throws RuntimeException on
	 * unsupported platforms.
	 */
	protected FileSystemStat(boolean needNativeLibrary)
	{
		if(needNativeLibrary) {
			NativeLibLoader.loadLibrary(); // Make sure the native library is loaded
		}
	}
	
	public static FileSystemStat getInstance()
	{
		if (unsupportedOS) return new FileSystemStat$UnsupportedOSFileSystemStat();
		
		if (MachineIdentity.isAndroid) return new FileSystemStat$UnsupportedOSFileSystemStat();
		
		if (NativeLibLoader.isWindows) 	return new FileSystemStatWin();
		if (NativeLibLoader.isLinux)		return new FileSystemStatLin();
		// Solaris and FreeBSD share one implementation and are tested before SunOs, so a machine
		// matching both flags gets FileSystemStatFbd.
		if (NativeLibLoader.isSolaris || NativeLibLoader.isFreeBsd) {
			return new FileSystemStatFbd();
		}
		if (NativeLibLoader.isSunOs)     return new FileSystemStatSos();
		if (NativeLibLoader.isMac) return new FileSystemStatMac();
		
		return new FileSystemStat$UnsupportedOSFileSystemStat();
	}
	
	public abstract long getTotalSpace(String path);
	public abstract long getFreeSpace(String path);
}
