package com.ixdaria.obc;

import java.net.InetAddress;

/**
 * Facts about the machine that the platform flags (Platform, LicenseFlags) read at run time.
 */
public class ObcBase
{
	/**
	 * Windows names the computer in COMPUTERNAME; elsewhere the local host name is used.
	 */
	public static String getComputerName()
	{
		String name = System.getenv("COMPUTERNAME");
		if (name != null) return name;
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String getOsVersion()
	{
		return System.getProperty("os.version");
	}
}
