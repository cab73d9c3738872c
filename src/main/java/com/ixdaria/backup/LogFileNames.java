package com.ixdaria.backup;

/**
 * The page extension of server requests, under the name these callers use (see AppConstants).
 */
public class LogFileNames
{
	public static final String INFIX = AppConstants.REQUEST_EXT;
	public static final String NAME_PART = AppConstants.REQUEST_EXT;
}
