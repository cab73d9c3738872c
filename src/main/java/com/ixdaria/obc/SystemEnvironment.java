package com.ixdaria.obc;

import java.awt.GraphicsEnvironment;

/**
 * The system the client runs on (see OsInfo and Platform), under the names the backup jobs and
 * screens of this package read it.
 */
public class SystemEnvironment extends OsInfo
{
	/** No display: jobs run without their screens, as the scheduler runs them. */
	public static final boolean IS_HEADLESS = GraphicsEnvironment.isHeadless();

	public static final boolean IS_WINDOWS_95 = IS_WIN95;
	public static final boolean IS_WINDOWS_98 = IS_WIN98;
	public static final boolean IS_WINDOWS_ME = IS_WINME;
	public static final boolean IS_WINDOWS_9X = IS_WIN9X;
	public static final boolean IS_WINDOWS_2000 = IS_WIN2000;
	public static final boolean IS_WINDOWS_XP = IS_WINXP;
	public static final boolean IS_WINDOWS_2003 = IS_WIN2003;
	public static final boolean IS_WINDOWS_VISTA = IS_WINVISTA;
	public static final boolean IS_WINDOWS_2008 = IS_WIN2008;
	public static final boolean IS_WINDOWS_2008_R2 = IS_WIN2008 && OS_NAME.indexOf("R2") != -1;
	public static final boolean IS_WINDOWS_7 = IS_WINDOWS && OS_NAME.indexOf("Windows 7") != -1;
	public static final boolean IS_WINDOWS_NT_OR_LATER = IS_WINDOWS_NON9X;
	public static final boolean IS_WINDOWS_2000_OR_LATER = IS_WINDOWS_NON9X_NON_NT;
	public static final boolean IS_WINDOWS_XP_OR_LATER = IS_WINDOWS_MODERN;
	public static final boolean IS_NETWORK_NETWARE = IS_NETWARE;

	public static final String kI_OS_DESCRIPTION = OS_DESCRIPTION;

	/** The native helpers are not used where no native library is made for the system. */
	public static final boolean NATIVE_DISABLED = ObcFlags.unsupported;

	public static String getOsVersion()
	{
		return OS_VERSION;
	}

	public static String getJavaVersion()
	{
		return JAVA_VERSION;
	}

	public static String getMachineName()
	{
		return getComputerName();
	}

	public static boolean isSystemAccount()
	{
		return isRunningAsSystem();
	}

	/** The scheduler service runs the jobs as the system account. */
	public static boolean isSchedulerProcess()
	{
		return isRunningAsSystem();
	}
}
