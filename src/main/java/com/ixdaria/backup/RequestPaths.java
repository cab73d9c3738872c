package com.ixdaria.backup;

/**
 * The page extension of server requests, under the name these callers use (see AppConstants).
 */
public class RequestPaths
{
	public static final String EXTENSION = AppConstants.REQUEST_EXT;
}
