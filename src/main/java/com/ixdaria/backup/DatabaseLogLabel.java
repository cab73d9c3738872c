package com.ixdaria.backup;

/**
 * Where the server settings may be fetched without a login: as in FunctionAreaLoader, on Windows
 * and on Mac.
 */
public class DatabaseLogLabel extends SystemFlags
{
	public static final boolean ALLOW_ANONYMOUS = IS_WINDOWS;

	public static final boolean ALLOW_OFFLINE = IS_MAC;
}
