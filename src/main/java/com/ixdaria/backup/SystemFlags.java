package com.ixdaria.backup;

import com.ixdaria.encryptedio.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings of the running system, read once from the system properties when the class loads.
 */
public class SystemFlags
{
	private static final String osName = System.getProperty("os.name", "");

	public static final boolean IS_WINDOWS = osName.startsWith("Windows");

	/** The name of the system the client runs on, as a job's start message shows it. */
	public static final String productName = osName;
	public static final boolean isWindows = IS_WINDOWS;

	public static final boolean IS_MAC = osName.startsWith("Mac");
	public static final boolean isMac = IS_MAC;

	public static final boolean isLinux = osName.startsWith("Linux");

	public static final boolean isSunOS = osName.startsWith("SunOS") || osName.startsWith("Solaris");

	/**
	 * Any other system than Windows and Mac is taken to be a Unix.
	 */
	public static final boolean isUnix = !IS_WINDOWS && !IS_MAC;

	/**
	 * True on a 64-bit Java (sun.arch.data.model, else the os.arch name).
	 */
	public static final boolean IS_64BIT_JVM = "64".equals(System.getProperty("sun.arch.data.model"))
		|| System.getProperty("os.arch", "").indexOf("64") != -1;
	public static final boolean IS_64BIT = IS_64BIT_JVM;

	/**
	 * True when the platform encoding is UTF-8: the Asian and Thai locales then use utf-8 in
	 * place of their native charsets.
	 */
	public static final boolean utf8Mode = "UTF-8".equalsIgnoreCase(System.getProperty("file.encoding", ""));

	/**
	 * The desktop client takes the Windows look and feel only on Windows.
	 */
	public static final boolean useWindowsLookAndFeel = IS_WINDOWS;

	/**
	 * On Windows a link is told from a plain folder by its native canonical path.
	 */
	public static final boolean checkNativeLink = IS_WINDOWS;

	public static boolean debug = "true".equalsIgnoreCase(System.getProperty("debug"));

	/**
	 * Volume shadow copies exist on Windows XP and later.
	 */
	public static final boolean SHADOW_COPY_AVAILABLE = PlatformFlags.shadowCopySupported;

	/**
	 * NetWare and OS/2: neither Windows, a Mac nor a Unix.
	 */
	public static final boolean IS_OTHER_PLATFORM = PlatformFlags.isNetWare || PlatformFlags.isOs2;

	public static final boolean IS_NAS = PlatformFlags.IS_NAS;

	public static final String PRODUCT_NAME = AppConfig.PRODUCT_NAME;

	/**
	 * Whether the account lets the desktop change its options (bandwidth limit, thread counts),
	 * and whether the account is managed by its provider, who then keeps them; no account of this
	 * client offers them.
	 */
	public static boolean accountOptionEnabled = false;

	public static boolean accountManaged = false;

	/**
	 * Whether the desktop offers the extra backups (at login, logout, idle time, shutdown).
	 */
	public static final boolean extraBackupSupported = !com.ixdaria.obc.FeatureFlags.isExtraBackupHidden();

	public static boolean isDebug()
	{
		return debug;
	}

	public static String getPlatformName()
	{
		return osName;
	}

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
