package com.ixdaria.obc;

/**
 * Flags of the system the client runs on.
 */
public class ObcFlags
{
	/** No native file system library is made for this system, so files are listed in Java. */
	public static final boolean unsupported = !(OsInfo.IS_WINDOWS || OsInfo.IS_MAC || OsInfo.IS_LINUX
		|| OsInfo.IS_FREEBSD || OsInfo.IS_OPENBSD || OsInfo.IS_SOLARIS);
}
