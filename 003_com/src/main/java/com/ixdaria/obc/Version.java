package com.ixdaria.obc;

/** Class for version constants */
public class Version
{
	public static String clientVersion = "5.5";
	public static String serverVersion = "7.4";
	public static String fullVersion = clientVersion + "." + serverVersion;
}
