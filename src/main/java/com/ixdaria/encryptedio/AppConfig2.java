package com.ixdaria.encryptedio;

import com.ixdaria.backup.PlatformFlags;

/**
 * The platform the client runs on, as the VM, cluster and ShadowProtect code asks for it.
 */
public class AppConfig2
{
	public static final String osName = PlatformFlags.osName;

	public static final String userName = System.getProperty("user.name", "");

	public static final String userHome = System.getProperty("user.home", "");

	public static final boolean isWindows = PlatformFlags.isWindows;

	public static final boolean isLinux = PlatformFlags.isLinux;

	public static final boolean isMac = PlatformFlags.isMac;

	public static final boolean isUnix = PlatformFlags.isUnix;

	public static final boolean is64Bit = PlatformFlags.is64Bit;

	/** Windows 95, 98 or Me. */
	public static final boolean isOldWindows = PlatformFlags.isWindows9x;

	/** Windows NT before 2000 (version 5.0). */
	public static final boolean isLegacyWindows = PlatformFlags.isWindowsNt && majorVersion() < 5;

	/** A Windows that is neither of the 9x nor of the NT line. */
	public static final boolean isUnsupportedWindows = isWindows && !PlatformFlags.isWindows9x && !PlatformFlags.isWindowsNt;

	private static final String spoolDirName = System.getProperty("com.ixdaria.encryptedio.AppConfig2.spoolDir", "spool");

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static String getHostName()
	{
		return PlatformFlags.getHostName();
	}

	/** The cluster is opened through the node it runs on. */
	public static String getClusterHost()
	{
		return getHostName();
	}

	/**
	 * The computer name: COMPUTERNAME on Windows, else the host name up to its first dot.
	 */
	public static String getMachineName()
	{
		String name = isWindows ? System.getenv("COMPUTERNAME") : null;
		if (name == null)
		{
			name = getHostName();
			if (name != null && name.indexOf('.') > 0)
				name = name.substring(0, name.indexOf('.'));
		}
		return name;
	}

	private static int majorVersion()
	{
		try
		{
			return Integer.parseInt(PlatformFlags.osVersion.split("\\.")[0]);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** Name of the spool folder under the working directory. */
	public static String getSpoolDirName()
	{
		return spoolDirName;
	}
}
