package com.ixdaria.backup;

/**
 * The page extension of server requests, under the name these callers use (see AppConstants).
 */
public class LogNameConstants
{
	public static final String NAME_PART = AppConstants.REQUEST_EXT;
}
