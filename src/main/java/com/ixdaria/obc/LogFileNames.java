package com.ixdaria.obc;

/**
 * The page extension of the log requests (see LogConstants).
 */
public class LogFileNames
{
	public static final String tag = LogConstants.EXTENSION;
}
