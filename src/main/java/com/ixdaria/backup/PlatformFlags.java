package com.ixdaria.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The platform this client runs on, read once from the system properties when the class loads.
 */
public class PlatformFlags
{
	public static final String osName = System.getProperty("os.name", "");

	public static final String osVersion = System.getProperty("os.version", "");

	public static final String javaVersion = System.getProperty("java.version", "");

	public static final boolean isWindows = osName.startsWith("Windows");

	public static final boolean isWindowsFamily = isWindows;

	public static final boolean isWindows9x = isWindows && (osName.indexOf("95") != -1 || osName.indexOf("98") != -1 || osName.indexOf("Me") != -1);

	/**
	 * Every Windows but 95, 98 and Me is of the NT line and has the Unicode file calls.
	 */
	public static final boolean isWindowsNt = isWindows && !isWindows9x;

	public static final boolean isWindowsUnicode = isWindowsNt;

	public static final boolean isWindows2000 = osName.equals("Windows 2000");

	public static final boolean isWindowsXp = osName.equals("Windows XP");

	public static final boolean isWindows2003 = osName.equals("Windows 2003");

	public static final boolean isWindowsVista = osName.equals("Windows Vista");

	public static final boolean isWindows2008 = osName.equals("Windows 2008") || osName.equals("Windows Server 2008");

	public static final boolean isLinux = osName.startsWith("Linux");

	public static final boolean isMacOsX = osName.startsWith("Mac OS X");

	public static final boolean isMacOsX102 = isMacOsX && osVersion.startsWith("10.2");

	public static final boolean isMacOsX103 = isMacOsX && osVersion.startsWith("10.3");

	public static final boolean isMacOsX104 = isMacOsX && osVersion.startsWith("10.4");

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static final String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
