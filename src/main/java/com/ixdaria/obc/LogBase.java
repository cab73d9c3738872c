package com.ixdaria.obc;

/**
 * The page extension of the file list requests (see LogConstants).
 */
public class LogBase
{
	public static final String PREFIX = LogConstants.EXTENSION;
}
