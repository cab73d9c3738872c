package com.ixdaria.obc;

import com.ixdaria.backup.PlatformFlags;

/**
 * The platform flags under the name the desktop classes use, with the debug and file permission
 * switches, read from system properties at class load.
 */
public class BuildFlags extends PlatformFlags
{
	/** Neither Windows nor a Unix (NetWare): no chmod, no Unix permissions. */
	public static final boolean isNonUnix = isNetWare;

	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.debug"));

	public static final boolean permissionDisabled = isNonUnix
		|| "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.permission.disabled"));
}
