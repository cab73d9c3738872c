package com.ixdaria.backup;

public class AppVersion
{
	public static String majorVersion = "5.5";
	public static String minorVersion = "3.0";
	/**
	 * Joined once at class initialisation; later changes to the parts do not update it.
	 */
	public static String version = AppVersion.majorVersion +"."+ AppVersion.minorVersion;
}
