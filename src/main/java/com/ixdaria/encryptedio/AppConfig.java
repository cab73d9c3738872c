package com.ixdaria.encryptedio;

import com.ixdaria.backup.PlatformFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The platform the client runs on and the switches it was started with. The platform facts are
 * those of PlatformFlags, under the names the callers use. A switch is on when the system
 * property com.ixdaria.encryptedio.AppConfig.&lt;name&gt; is "true".
 */
public class AppConfig
{
	private static final String SWITCH = "com.ixdaria.encryptedio.AppConfig.";

	public static final String osName = PlatformFlags.osName;
	public static final String OS_NAME = osName;
	public static final String osArch = PlatformFlags.osArch;

	public static final boolean isWindows = PlatformFlags.isWindows;
	public static final boolean IS_WINDOWS = isWindows;
	public static final boolean IS_WINDOWS_95 = isWindows && osName.indexOf("95") != -1;
	public static final boolean IS_WINDOWS_98 = isWindows && osName.indexOf("98") != -1;
	public static final boolean IS_WINDOWS_ME = isWindows && osName.indexOf("Me") != -1;
	public static final boolean IS_WIN_9X_ME = PlatformFlags.isWindows9x;
	public static final boolean IS_WINDOWS_NT = PlatformFlags.isWindowsNt;
	public static final boolean IS_WINDOWS_2000 = PlatformFlags.isWindows2000;
	public static final boolean isWin2000 = IS_WINDOWS_2000;
	public static final boolean isWinXP = PlatformFlags.isWindowsXp;
	public static final boolean isWin2003 = PlatformFlags.isWindows2003;
	// The systems whose ntbackup backs up the system state.
	public static final boolean SYSTEM_STATE_OS_PRIMARY = IS_WINDOWS_2000;
	public static final boolean SYSTEM_STATE_OS_SECONDARY = isWinXP;
	public static final boolean SYSTEM_STATE_OS_TERTIARY = isWin2003;
	public static final boolean IS_VISTA = PlatformFlags.isVistaOrLater;
	public static final boolean IS_WIN_2008 = PlatformFlags.isWindows2008OrLater;
	public static final boolean IS_WIN_7 = isWindows && osName.indexOf("7") != -1;
	public static final boolean isLinux = PlatformFlags.isLinux;
	public static final boolean IS_LINUX = isLinux;
	public static final boolean isMac = PlatformFlags.isMac;
	public static final boolean IS_MAC = isMac;
	public static final boolean isMacOs = isMac;
	public static final boolean isSolaris = PlatformFlags.isSolaris;
	public static final boolean isFreeBsd = osName.startsWith("FreeBSD");
	public static final boolean isNetWare = PlatformFlags.isNetWare;
	public static final boolean isOs400 = osName.startsWith("OS/400");
	public static final boolean isUnix = PlatformFlags.isUnix;

	public static final boolean is64Bit = PlatformFlags.is64Bit;
	public static final boolean is64BitJvm = is64Bit;
	public static final boolean IS_VISTA_64 = IS_VISTA && is64Bit;
	public static final boolean isX86 = osArch.endsWith("86");
	public static final boolean isAmd64 = osArch.equals("amd64") || osArch.equals("x86_64");
	public static final boolean isArm = osArch.startsWith("arm") || osArch.equals("aarch64");
	public static final boolean isArm64 = osArch.equals("aarch64") || osArch.equals("arm64");
	public static final boolean isPpc = osArch.startsWith("ppc");
	public static final boolean isSparc = osArch.startsWith("sparc");

	/** Paths compare without case (Windows, Mac). */
	public static final boolean caseInsensitive = PlatformFlags.caseInsensitive;
	public static final boolean ignoreCase = caseInsensitive;
	public static final boolean IGNORE_PATH_CASE = caseInsensitive;
	public static final boolean windowsPaths = isWindows;

	public static final boolean SHADOW_COPY_SUPPORTED = PlatformFlags.shadowCopySupported;
	public static final boolean isShadowCopySupported = SHADOW_COPY_SUPPORTED;
	/** Mac files carry a resource fork. */
	public static final boolean RESOURCE_FORK_SUPPORTED = isMac;
	public static final boolean SUPPORT_FILE_LINK = !isWindows || IS_VISTA;
	public static final boolean SUPPORT_DIR_LINK = SUPPORT_FILE_LINK;
	public static final boolean SUPPORT_FILE_OBJECT_LINK = SUPPORT_FILE_LINK;
	public static final boolean hyperVInstalled = IS_WIN_2008 && new File(System.getenv("SystemRoot") == null ? "C:\\Windows" : System.getenv("SystemRoot"), "System32\\vmms.exe").exists();
	public static final boolean hyperVR2Installed = hyperVInstalled && PlatformFlags.isWindows2008R2OrLater;

	public static final boolean IS_NAS = PlatformFlags.IS_NAS;
	public static final boolean IS_DESKTOP = !PlatformFlags.isWindowsServer;
	public static final boolean IS_STORAGE_APPLIANCE = on("storageAppliance");
	public static final boolean IS_EMBEDDED = on("embedded");
	public static final boolean isHosted = on("hosted");

	public static final String productName = "Backup Client";
	public static final String PRODUCT_NAME = productName;
	public static final String APP_NAME = productName;

	public static final boolean DEBUG = on("debug");
	public static final boolean debugBlocks = on("debugBlocks");
	public static final boolean resourceMode = on("resourceMode");
	public static final boolean isResourceMode = resourceMode;
	public static final boolean compactMode = on("compactMode");
	public static final boolean nativeEnabled = !on("noNative");
	public static final boolean noNetwork = on("noNetwork");
	public static final boolean noVssMode = on("noVss");
	public static final boolean noNtBackupMode = on("noNtBackup");
	public static final boolean noWbadminMode = on("noWbadmin");
	public static final boolean keepLinkTime = on("keepLinkTime");
	public static final boolean keepLinkTimeFallback = on("keepLinkTimeFallback");
	public static final boolean skipFolders = on("skipFolders");
	public static final boolean COMPARE_PERMISSION_LENGTH = on("comparePermissionLength");
	public static final boolean lotusWorkingDirEnabled = on("lotusWorkingDir");
	public static final boolean standaloneSystemStateRequired = on("standaloneSystemState");
	public static final boolean systemStateAsSystemBackup = on("systemStateAsSystemBackup");
	public static final boolean systemStateRestricted = on("systemStateRestricted");
	public static final boolean hideFileOptions = on("hideFileOptions");
	public static final boolean hidePermissionOption = on("hidePermissionOption");
	public static final boolean useMyComputerView = isWindows && !on("noMyComputerView");
	public static final boolean useDisabledIcon = on("useDisabledIcon");
	public static final boolean customDisabledIcons = on("customDisabledIcons");
	public static final boolean reverseSort = on("reverseSort");
	public static final boolean USE_ALTERNATE_SORT = on("alternateSort");
	public static final boolean IGNORE_CASE = caseInsensitive;
	/** The ipc folders are left without the chmod 777 that lets every user reach them. */
	public static final boolean SKIP_CHMOD = on("skipChmod");
	public static final boolean RESOURCE_MODE = resourceMode;
	public static final boolean NO_FILE_RESTORE_OPTIONS = hideFileOptions;
	public static final boolean SYSTEM_STATE_AS_WINDOWS_BACKUP = systemStateAsSystemBackup;
	/** Tools run their job in the calling thread instead of a new one. */
	public static final boolean RUN_IN_CURRENT_THREAD = on("runInCurrentThread");
	/** A display is there for the desktop windows. */
	public static final boolean DESKTOP_MODE = !java.awt.GraphicsEnvironment.isHeadless();
	/** File permissions are kept as Windows security descriptors. */
	public static final boolean HAS_SECURITY_DESCRIPTOR = isWindows && !IS_WIN_9X_ME;
	/** Mac file info is compared without its resource fork part. */
	public static final boolean USES_ALTERNATIVE_INFO = on("alternativeInfo");
	public static final boolean isWindowsXP = isWinXP;
	public static final boolean IS_WINDOWS_VISTA = IS_VISTA;
	public static final boolean IS_WINDOWS_2008 = IS_WIN_2008;
	public static final boolean IS_WINDOWS_7 = IS_WIN_7;
	public static final boolean IS_MAC_OS = isMac;
	/** Lotus Notes and Domino sets on platforms other than Windows. */
	public static final boolean IS_LOTUS_SUPPORTED = isLinux || isSolaris || osName.startsWith("AIX");
	public static final boolean IS_MYSQL_UNSUPPORTED = isOs400;
	/** The scheduler's switch that leaves -Xrs off the child JVM command (see SystemConstants). */
	public static final boolean DISABLE_XRS = com.ixdaria.backup.SystemConstants.noXrs;
	/** Whether the scheduler's 32-bit runtime is the "jvm32" folder rather than "jre32". */
	public static final boolean USE_JVM32 = on("useJvm32");

	private static String version;

	private static boolean on(String name)
	{
		return "true".equalsIgnoreCase(System.getProperty(SWITCH + name));
	}

	/** Whether this process runs backups for the scheduler. */
	public static boolean isSchedulerMode()
	{
		return on("scheduler");
	}

	public static boolean isScheduler()
	{
		return isSchedulerMode();
	}

	public static boolean isSchedulerEnabled()
	{
		return isSchedulerMode();
	}

	/**
	 * The first line of version.txt in the folder the client runs in, or "" without one.
	 */
	public static synchronized String getVersion()
	{
		if (version == null)
		{
			version = "";
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(new File(System.getProperty("user.dir"), "version.txt")));
				try
				{
					String line = in.readLine();
					version = line == null ? "" : line.trim();
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return version;
	}

	public static String getBuildNumber()
	{
		return getVersion();
	}

	public static String getBuild()
	{
		return getVersion();
	}

	public static String getBuildInfo()
	{
		return getVersion();
	}

	/** os.name and os.arch, e.g. "Linux amd64". */
	public static String getPlatformName()
	{
		return osName + " " + osArch;
	}

	public static int getProcessorCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public static int getCpuCount()
	{
		return getProcessorCount();
	}

	/**
	 * @return the name of this machine, or null when it cannot be found
	 */
	public static String getHostName()
	{
		return PlatformFlags.getHostName();
	}

	/**
	 * The default MAPI profile is the one of this machine, named after it.
	 */
	public static String getDefaultProfile()
	{
		return getHostName();
	}

	/**
	 * @return the address of this machine, or null when it cannot be found
	 */
	public static String getClientAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
