package com.ixdaria.encryptedio;

import com.ixdaria.backup.PlatformFlags;

/**
 * The operating system, as the drive and MAC address code asks for it; the flags are AppConfig's.
 */
public class Config
{
	public static final boolean isWindows = AppConfig.isWindows;

	public static final boolean isMac = AppConfig.isMac;

	public static final boolean isLinux = AppConfig.isLinux;

	public static final boolean isNetWare = AppConfig.isNetWare;

	public static final boolean isSolaris = AppConfig.isSolaris;

	/** SunOS 5.11. */
	public static final boolean isOpenSolaris = isSolaris && PlatformFlags.osVersion.startsWith("5.11");
}
