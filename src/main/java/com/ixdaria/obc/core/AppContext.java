package com.ixdaria.obc.core;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.PlatformFlags;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The running client: its installation and data paths with their settings (ObcConfig), the shared
 * messages and the platform. The context made last is the one getInstance returns.
 */
public class AppContext extends ObcConfig
{
	public static final boolean IS_WINDOWS = PlatformFlags.isWindows;

	public static final boolean isMac = PlatformFlags.isMacOsX;

	// Windows and Mac file systems take names that differ only in case for one file.
	public static final boolean IGNORE_PATH_CASE = PlatformFlags.isWindows || PlatformFlags.isMacOsX;

	// Only Mac files carry a resource fork.
	public static final boolean isMacForkOs = PlatformFlags.isMacOsX;

	public static final boolean forkSupported = isMacForkOs;

	private static AppContext current;

	public AppContext(String path)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		this(path, null);
	}

	public AppContext(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path, dataPath);
		// The server and account of the connection come from config.sys.
		com.ixdaria.backup.ConnectionInfo connection = new com.ixdaria.backup.ConnectionInfo(null, null, null, null, null, null);
		connection.setOwner(this);
		setConnection(connection);
		current = this;
	}

	/** The account's profile of this session (null until it is fetched). */
	public com.ixdaria.backup.BackupSetOptions getOptions()
	{
		return getSessionInfo();
	}

	public com.ixdaria.backup.BackupSetOptions getBackupSetOptions()
	{
		return getSessionInfo();
	}

	public com.ixdaria.backup.BackupSetConnection getBackupSetConnection()
	{
		return getConnection();
	}

	/**
	 * True where file reads go unthrottled (the plain and checksum streams of a backup set); the
	 * client sets no limit on its own reads.
	 */
	public boolean getStreamConfig()
	{
		return true;
	}

	public static AppContext getInstance()
	{
		return current;
	}

	public static AppContext getDefault()
	{
		return current;
	}

	/** Null where the native library can't be loaded (any system but Windows). */
	public com.ixdaria.afc.util.WindowsUtil getWindowsUtil()
	{
		return com.ixdaria.obc.AppInfo.getWindowsUtil();
	}

	public static ObcRes getObcRes()
	{
		return getRes();
	}

	/**
	 * The product the client is, with what it offers (local copies) and needs (chmod of the lock
	 * folder, the drive root check).
	 */
	public static com.ixdaria.backup.AppConstants getEdition()
	{
		return getPlatform();
	}

	/**
	 * Key of the message that starts a backup log.
	 */
	public String getMessageKey()
	{
		return getEdition().getStartMessageKey();
	}

	public static ObcRes getResources()
	{
		return getRes();
	}

	public static ObcRes getResource()
	{
		return getRes();
	}

	public File getBaseDir()
	{
		return getCanonicalDir();
	}

	public File getInstallDir()
	{
		return getCanonicalDir();
	}

	/**
	 * The file the backup sets' session ids and names are listed in for the helper processes.
	 */
	public File getBsetListFile()
	{
		return getBsListFile();
	}

	/**
	 * The Mac file helper; null on other platforms.
	 */
	public com.ixdaria.afc.util.MacUtil getMacUtil()
	{
		return com.ixdaria.afc.util.MacUtil.IS_SUPPORTED ? new com.ixdaria.afc.util.MacUtil() : null;
	}

	/**
	 * The Unix file helper of this system; null where there is none.
	 */
	public com.ixdaria.encryptedio.BaseNixUtil getNixUtil()
	{
		return com.ixdaria.encryptedio.BaseNixUtil.isNixSupported() ? com.ixdaria.encryptedio.BaseNixUtil.getInstance() : null;
	}

	/** Whether jobs take the restore privilege: on Windows, where files keep their owners. */
	public boolean isRestorePrivilegeEnabled()
	{
		return IS_WINDOWS;
	}

	public File getDefaultTempDir()
	{
		return getTempDir();
	}

	/**
	 * Where the helper processes and this client leave their files for each other.
	 */
	public File getIpcRoot()
	{
		return new File(getTempDir(), "ipc");
	}

	public File getShadowCopyRoot()
	{
		return getIpcRoot();
	}

	public String getLanguage()
	{
		return getConfigStore().getLanguage();
	}

	/**
	 * The settings of config.sys.
	 */
	public ConfigurationFile getConfiguration()
	{
		return getConfigStore();
	}

	public ConfigurationFile getConfigurationFile()
	{
		return getConfigStore();
	}

	/**
	 * The paths of the server's requests for this product.
	 */
	public static com.ixdaria.backup.AppConstants getConfig()
	{
		return getPlatform();
	}

	public ServerPaths getServletPaths()
	{
		return new ServerPaths();
	}

	public ServerPaths getServerSettings()
	{
		return getServletPaths();
	}

	/**
	 * The path the request of a copied file is sent under, and those of the copy roots.
	 */
	public String getUriRoot()
	{
		return getConfig().getDefaultPrefix();
	}

	public String getCopyRootPath()
	{
		return getUriRoot();
	}

	public String getTempCopyRootPath()
	{
		return getUriRoot();
	}

	/**
	 * The backup server of config.sys: PROTOCOL, HOST (as "host" or "host:port") and PORT, or the
	 * protocol's port where none is set. Null when no host is set.
	 */
	public com.ixdaria.net.ServerAddress getServerAddress()
	{
		ConfigurationFile config = getConfigStore();
		String host = config.getHost();
		if (host == null || "".equals(host))
		{
			return null;
		}
		String protocol = config.getProtocol() != null ? config.getProtocol().toLowerCase() : "http";
		String port = config.getSetting("PORT");
		int colon = host.lastIndexOf(':');
		if (colon > 0)
		{
			port = host.substring(colon + 1);
			host = host.substring(0, colon);
		}
		if (port == null || "".equals(port))
		{
			port = "https".equals(protocol) ? "443" : "80";
		}
		return new com.ixdaria.net.ServerAddress(protocol, host, port);
	}

	/**
	 * Whether a scheduled backup stops when it can't log on as the backup set's Windows user:
	 * config.sys STOP_ON_IMPERSONATION_FAILURE=Y.
	 */
	public boolean isStopOnImpersonationFailure()
	{
		return "Y".equalsIgnoreCase(getConfigStore().getSetting("STOP_ON_IMPERSONATION_FAILURE"));
	}
}
