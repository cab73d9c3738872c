package com.ixdaria.obc;

import com.ixdaria.backup.SystemInfo;

/**
 * The platform flags of com.ixdaria.backup.SystemInfo under the names the obc classes use.
 */
public class AppFlags extends SystemInfo
{
	public final static boolean IS_MAC_OS = isMac;
	public final static String OS_VERSION = osVersion;
	public final static boolean isS390 = osArch.startsWith("s390");
	public final static boolean isWin32 = isWindows;
	public final static boolean isWindowsFileSystem = isWindows;
	/**
	 * Permissions and file info recorded at backup time are applied to restored files even
	 * offline; the system property com.ixdaria.obc.applyMode=true turns it on.
	 */
	public final static boolean applyMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.applyMode"));

	public static final String libraryFileName(String libNameBase)
	{
		return getNativeLibName(libNameBase);
	}
}
