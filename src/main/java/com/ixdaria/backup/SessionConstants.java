package com.ixdaria.backup;

/**
 * The page extension of server requests, under the name these callers use (see AppConstants).
 */
public class SessionConstants
{
	public static final String EXTENSION = AppConstants.REQUEST_EXT;

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
