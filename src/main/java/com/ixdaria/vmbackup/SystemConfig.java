package com.ixdaria.vmbackup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings of the running system, read once from the system properties when the class loads.
 */
public class SystemConfig
{
	private static final String osName = System.getProperty("os.name", "");

	public static final boolean IS_WINDOWS = osName.startsWith("Windows");

	public static final boolean IS_NETWARE = osName.startsWith("NetWare");

	public static final boolean IS_64BIT = "64".equals(System.getProperty("sun.arch.data.model"))
		|| System.getProperty("os.arch", "").indexOf("64") != -1;

	/** The native libraries exist only for Windows. */
	public static final boolean NATIVE_SUPPORTED = IS_WINDOWS;

	/** Whether the native library is loaded by name before its first use. */
	public static final boolean LOAD_NATIVE = true;

	public static boolean isWindows()
	{
		return IS_WINDOWS;
	}

	public static boolean is64Bit()
	{
		return IS_64BIT;
	}

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static String getHostName()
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

	/** The server the local applications run on: this machine. */
	public static String getServerName()
	{
		return getHostName();
	}
}
