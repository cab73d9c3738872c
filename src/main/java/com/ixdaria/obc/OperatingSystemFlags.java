package com.ixdaria.obc;

/**
 * The operating system the client runs on, as the host description reads it. Unix covers Linux
 * and the commercial Unix systems; the BSD systems are told apart.
 */
public class OperatingSystemFlags
{
	public static final boolean IS_WINDOWS = LicenseFlags.IS_WINDOWS;

	public static final boolean IS_MAC = LicenseFlags.IS_MAC;

	public static final boolean IS_LINUX = LicenseFlags.IS_LINUX;

	public static final boolean IS_FREEBSD = LicenseFlags.IS_FREEBSD;

	public static final boolean IS_SUNOS = LicenseFlags.IS_SUNOS;

	public static final boolean IS_UNIX = IS_LINUX || LicenseFlags.IS_UNIX;

	public static final boolean IS_BSD = IS_FREEBSD || LicenseFlags.IS_OPENBSD || LicenseFlags.IS_NETBSD;

	/**
	 * The client runs inside the UBS environment (the "ubs" property or the embedded JVM's
	 * settings).
	 */
	public static final boolean IS_UBS = LicenseFlags.IS_UBS_ENV;
}
