package com.ixdaria.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The platform this client runs on, read once from the system properties when the class loads.
 */
public class PlatformFlags
{
	public static final String osName = System.getProperty("os.name", "");

	public static final String osVersion = System.getProperty("os.version", "");

	public static final String javaVersion = System.getProperty("java.version", "");

	public static final boolean isWindows = osName.startsWith("Windows");

	public static final boolean isWindowsFamily = isWindows;

	public static final boolean isWindows9x = isWindows && (osName.indexOf("95") != -1 || osName.indexOf("98") != -1 || osName.indexOf("Me") != -1);

	/**
	 * Every Windows but 95, 98 and Me is of the NT line and has the Unicode file calls.
	 */
	public static final boolean isWindowsNt = isWindows && !isWindows9x;

	public static final boolean isWindowsUnicode = isWindowsNt;

	public static final boolean isWindows2000 = osName.equals("Windows 2000");

	public static final boolean isWindowsXp = osName.equals("Windows XP");

	public static final boolean isWindows2003 = osName.equals("Windows 2003");

	public static final boolean isWindowsVista = osName.equals("Windows Vista");

	public static final boolean isWindows2008 = osName.equals("Windows 2008") || osName.equals("Windows Server 2008");

	public static final boolean isLinux = osName.startsWith("Linux");

	public static final boolean isMacOsX = osName.startsWith("Mac OS X");

	public static final boolean isMacOsX102 = isMacOsX && osVersion.startsWith("10.2");

	public static final boolean isMacOsX103 = isMacOsX && osVersion.startsWith("10.3");

	public static final boolean isMacOsX104 = isMacOsX && osVersion.startsWith("10.4");

	public static final String osArch = System.getProperty("os.arch", "");

	public static final String lineSeparator = System.getProperty("line.separator", "\n");

	public static final boolean IS_WINDOWS = isWindows;

	public static final boolean windows = isWindows;

	public static final boolean windowsPlatform = isWindows;

	public static final boolean isWin32 = isWindows;

	public static final boolean isNT = isWindowsNt;

	/**
	 * Windows from Vista (NT 6.0) on.
	 */
	public static final boolean isVistaOrLater = isWindowsNt && versionAtLeast(6, 0);

	public static final boolean isWindowsServer = isWindows && (osName.indexOf("Server") != -1 || osName.indexOf("2003") != -1);

	public static final boolean isWindows2008OrLater = isWindowsServer && versionAtLeast(6, 0);

	public static final boolean isWindows2008R2OrLater = isWindowsServer && versionAtLeast(6, 1);

	public static final boolean isMac = osName.startsWith("Mac");

	public static final boolean isMacOs = isMac;

	public static final boolean macOs = isMac;

	public static final boolean linux = isLinux;

	public static final boolean isSolaris = osName.startsWith("SunOS") || osName.startsWith("Solaris");

	public static final boolean isNetWare = osName.startsWith("NetWare");

	public static final boolean isNetware = isNetWare;

	/** On NetWare a read error of a child process's stream is dropped instead of passed on. */
	public static final boolean ignoreStreamErrors = isNetWare;

	public static final boolean isOs2 = osName.startsWith("OS/2");

	/**
	 * Any other system than Windows, Mac, NetWare and OS/2 is taken to be a Unix.
	 */
	public static final boolean isUnix = !isWindows && !isMac && !isNetWare && !isOs2;

	public static final boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model")) || osArch.indexOf("64") != -1;

	public static final boolean IS_64BIT = is64Bit;

	/**
	 * ShadowProtect runs on 32-bit Windows on Intel; the other flags name the machines it does not.
	 */
	public static final boolean isShadowProtectSupported = isWindows;

	public static final boolean isShadowProtectX64 = is64Bit;

	public static final boolean isShadowProtectArm = osArch.startsWith("arm") || osArch.startsWith("aarch");

	public static final boolean isShadowProtectSparc = osArch.startsWith("sparc");

	public static final boolean isShadowProtectPpc = osArch.startsWith("ppc") || osArch.startsWith("power");

	/**
	 * Windows and Mac file names do not tell case apart.
	 */
	public static final boolean caseInsensitive = isWindows || isMac;

	/**
	 * Windows paths start at a volume root such as "C:\".
	 */
	public static final boolean usesVolumeRoots = isWindows;

	/**
	 * NTFS keeps a security descriptor (owner and ACL) for each file.
	 */
	public static final boolean hasSecurityDescriptor = isWindowsNt;

	/**
	 * The native parts (Windows DLLs) exist for Windows only.
	 */
	public static final boolean isNativeAvailable = isWindows;

	public static final boolean nativeSupported = isWindows;

	public static final boolean altNativeSupported = false;

	public static final boolean nativeDisabled = false;

	public static final boolean nixDisabled = false;

	public static final boolean windowsUtilEnabled = isWindows;

	public static final boolean shadowCopySupported = isWindowsNt && versionAtLeast(5, 1);

	public static final boolean windowsPipeSupported = isWindowsNt;

	public static final boolean impersonationSupported = isWindowsNt;

	public static final boolean impersonationDisabled = false;

	public static final boolean showMyComputer = isWindows;

	public static final boolean skipUnsupported = false;

	public static final boolean isLocalBackupDisabled = false;

	/**
	 * Copies of database files replace what an earlier run left at the target.
	 */
	public static final boolean OVERWRITE = true;

	public static final boolean useSmallIndex = false;

	public static final boolean periodicGc = false;

	public static final boolean gcEnabled = false;

	public static final boolean DEBUG = false;

	public static final boolean debugDefault = false;

	public static final boolean enabled = false;

	public static final boolean isLoggingEnabled = false;

	public static final boolean silent = false;

	public static final boolean quiet = false;

	public static final boolean skipUserValidation = false;

	/**
	 * Licence checks: each stays in force, so the caller asks the session whether the feature
	 * is allowed.
	 */
	public static final boolean requiresActivation = true;

	public static final boolean requireActivation = true;

	public static final boolean requireLogin = true;

	public static final boolean royaltyCheck = true;

	public static final boolean IS_NAS = true;

	public static final boolean isNas = IS_NAS;

	public static final String getOsName()
	{
		return osName;
	}

	/**
	 * Compares os.version ("major.minor...") with the given version.
	 */
	private static boolean versionAtLeast(int major, int minor)
	{
		String[] parts = osVersion.split("\\.");
		try
		{
			int ma = Integer.parseInt(parts[0]);
			int mi = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return ma > major || (ma == major && mi >= minor);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static final String getHostName()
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

	/** The native library's name for this platform; see SystemInfo.getNativeLibName. */
	public static final String getLibraryName(String libNameBase)
	{
		return SystemInfo.getNativeLibName(libNameBase);
	}

	/**
	 * Whether the scheduler service started this process (it runs the jobs as the system
	 * account); see SystemEnvironment.isSchedulerProcess.
	 */
	public static final boolean isSchedulerProcess()
	{
		return com.ixdaria.obc.SystemEnvironment.isSchedulerProcess();
	}

	public static final boolean isSchedulerService()
	{
		return isSchedulerProcess();
	}

	public static final boolean isSchedulerMode()
	{
		return isSchedulerProcess();
	}

	public static final boolean isScheduledRun()
	{
		return isSchedulerProcess();
	}
}
