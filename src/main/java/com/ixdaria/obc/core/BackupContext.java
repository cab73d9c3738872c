package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.encryptedio.BaseNixUtil;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.encryptedio.DecodingInputStream;
import com.ixdaria.encryptedio.ServerEndpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The context a backup, restore or listing runs in: the installation directory and the user's home
 * of the client, with the login and settings kept there. The context made last is the current one.
 */
public class BackupContext extends AppContext implements Cloneable
{
	public static final boolean IS_MAC = PlatformFlags.isMacOsX;

	public static final boolean isMacOS = IS_MAC;

	public static final boolean IS_MAC_FORK_OS = isMacForkOs;

	public static final boolean useNativeFork = isMacForkOs;

	/** Whether a restore also updates links that are already there and the same; it leaves them. */
	public static final boolean updateExistingLinks = false;

	public static final boolean macEnabled = isMacForkOs;

	public static final boolean ignoreCase = IGNORE_PATH_CASE;

	public static final boolean caseInsensitive = IGNORE_PATH_CASE;

	public static final boolean debugEnabled = DEBUG;

	/** On Windows a drive root is kept in the local copy folder as "C_" for "C:\". */
	public static final boolean useEncodedDriveNames = IS_WINDOWS;

	private static BackupContext current;

	/**
	 * Whether files' data and resource forks are sized apart: only for a paid account, on a Mac
	 * with forks. Set from the profile last fetched.
	 */
	public static boolean isPrGridLicense = false;

	/** Whether the client runs inside another program's window rather than on its own. */
	public static boolean embedded = false;

	/** The file systems of the local copy destinations, all backup sets' alike. */
	public static final FileStoreManager fileStoreManager = FileStoreManager.create("com.ixdaria.obc.core.bset.file.LocalBackupSessionFactory");

	public static final FileStoreManager fileCache = fileStoreManager;

	/** The same file systems, as the decrypt listing of the encryptedio tools opens their indexes. */
	public static final FileStoreManager<com.ixdaria.encryptedio.BfsException> indexFileManager = fileStoreManager;

	/** The local copy destinations' file systems as a deletion of backed-up files creates and closes them: VmMetaFile indexes. */
	public static final FileStoreManager<com.ixdaria.encryptedio.DeleteSetupException> fileFactory = FileStoreManager.create("com.ixdaria.obc.core.bset.file.DeleteFileStoreManager");

	/** The local copy destinations' file systems opened as VmMetaFile indexes, for the vmhost decrypt listing. */
	public static final FileStoreManager<com.ixdaria.vmhost.BfsException> metaFiles = FileStoreManager.create("com.ixdaria.obc.core.bset.file.VmMetaFileManager");

	/**
	 * The user's profile as last fetched from the server; null before the first fetch.
	 */
	private CdpUtil userProfile;

	/**
	 * The backup server set for this context; null takes the one of config.sys.
	 */
	private ServerEndpoint serverEndpoint;

	public BackupContext(String appHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		this(appHome, null);
	}

	public BackupContext(String appHome, String settingHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome, settingHome);
		current = this;
		// The profile saved by the last login or profile fetch, until the server sends a new one.
		File profile = getProfileFile();
		if (profile.isFile())
		{
			InputStream in = new DecodingInputStream(new FileInputStream(profile));
			try
			{
				setProfile(new CdpUtil(this, in));
			}
			finally
			{
				in.close();
			}
		}
	}

	public static BackupContext getInstance()
	{
		return current;
	}

	public static BackupContext getCurrent()
	{
		return current;
	}

	public static BackupContext getDefault()
	{
		return current;
	}

	public static ObcRes getMessages()
	{
		return getRes();
	}

	public static ObcRes getMessageResource()
	{
		return getRes();
	}

	public static ObcRes getMessageBundle()
	{
		return getRes();
	}

	/** Whether files are read without a buffer of the reading stream's own; they are buffered. */
	public boolean getReadOption()
	{
		return false;
	}

	/** The messages of the current language, as the dispatcher reads them. */
	public static com.ixdaria.backup.LocaleUtil getLocaleUtil()
	{
		return getRes();
	}

	public String getMessage(String key)
	{
		return getRes().getMessage(key);
	}

	/**
	 * The installation directory, the first constructor argument.
	 */
	public File getRootDir()
	{
		return getCanonicalDir();
	}

	public File getAppDirectory()
	{
		return getCanonicalDir();
	}

	public File getWorkingDir()
	{
		return getTempDir();
	}

	/** The working folder as a path prefix: a file name added to it names a file in it. */
	public String getWorkDir()
	{
		return getTempDir().getPath() + File.separator;
	}

	/**
	 * The user's home of the client; its name tells this user's pipes and files from another's.
	 */
	public File getUserHome()
	{
		return getDataDir();
	}

	public File getUserDir()
	{
		return getDataDir();
	}

	public File getConfigDir()
	{
		return getDataDir();
	}

	public File getJobDir()
	{
		return getDataDir();
	}

	public File getSessionDir()
	{
		return getDataDir();
	}

	public File getSettingFile()
	{
		return getDataDir();
	}

	public File getInstanceFile()
	{
		return getDataDir();
	}

	public File getProfileFile()
	{
		return getProfileSysFile();
	}

	public File getUserProfileFile()
	{
		return getProfileSysFile();
	}

	public File getBackupSetListFile()
	{
		return getBsListFile();
	}

	public File getIpcDir()
	{
		return getIpcRoot();
	}

	public File getWbadminDir()
	{
		return getIpcRoot();
	}

	/**
	 * The client's own files and running jobs; the context keeps them itself.
	 */
	public BackupContext getClientManager()
	{
		return this;
	}

	/** The client's configuration file, in the user's setting home. */
	public File getConfigFile()
	{
		return getProfileFile();
	}

	/** Whether a job of the backup set keeps its running file fresh in the set's ipc folder. */
	public boolean isBackupRunning(String backupSetId)
	{
		return new File(new File(getIpcRoot(), backupSetId), "running").exists();
	}

	/** Whether jobs take the restore privilege: on Windows, where files keep their owners. */
	public boolean isRestorePrivilegeEnabled()
	{
		return IS_WINDOWS;
	}

	public boolean isAccessCheckEnabled()
	{
		return isRestorePrivilegeEnabled();
	}

	/**
	 * The login and proxies kept in config.sys.
	 */
	public ClientCredentials getCredentials()
	{
		ConfigurationFile config = getConfigStore();
		ClientCredentials credentials = new ClientCredentials(config.getId(), config.getPassword());
		credentials.setHttpProxy(config.getHttpProxyHost(), config.getHttpProxyPort());
		credentials.setHttpsProxy(config.getHttpsProxyHost(), config.getHttpsProxyPort());
		return credentials;
	}

	public ClientCredentials getClientCredentials()
	{
		return getCredentials();
	}

	/**
	 * The login of config.sys that a backup job sends to the server.
	 */
	public ClientCredentials getUserAccount()
	{
		ConfigurationFile config = getConfigStore();
		return new ClientCredentials(config.getId(), config.getPassword());
	}

	/** The user the job runs for: the login of config.sys. */
	public ClientCredentials getUser()
	{
		return getUserAccount();
	}

	/**
	 * The login of config.sys that the job's log messages go to the server with.
	 */
	public ClientCredentials getUserCredentials()
	{
		ConfigurationFile config = getConfigStore();
		return new ClientCredentials(config.getId(), config.getPassword());
	}

	/**
	 * Whether the job's plain progress messages stay out of its log: only when config.sys says
	 * LOG_SUPPRESSED=Y.
	 */
	public boolean isLogSuppressed()
	{
		return "Y".equalsIgnoreCase(getConfigStore().getSetting("LOG_SUPPRESSED"));
	}

	/**
	 * The paths of the server's requests for this product.
	 */
	public AppConstants getServerConfig()
	{
		return getPlatform();
	}

	/** This product's names and message keys. */
	public static AppConstants getProductInfo()
	{
		return getPlatform();
	}

	/**
	 * The login of config.sys that the job's requests send to the server.
	 */
	public com.ixdaria.obc.ServerInfo getServerInfo()
	{
		ConfigurationFile config = getConfigStore();
		return new com.ixdaria.obc.ServerInfo(config.getId(), config.getPassword());
	}

	/**
	 * The options of this run's session; the time stamps of its log carry the time.
	 */
	public SessionOptions getSessionOptions()
	{
		return new SessionOptions(true);
	}

	/**
	 * The backup server set by setServerEndpoint, else the one of config.sys: PROTOCOL, and HOST as
	 * "host" or "host:port" (PORT, or the protocol's port, when the host names none). Null when no
	 * host is set.
	 */
	public ServerEndpoint getPrimaryEndpoint()
	{
		if (serverEndpoint != null)
		{
			return serverEndpoint;
		}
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
		return new ServerEndpoint(config.getId(), config.getPassword(), protocol, host, port);
	}

	/**
	 * Sets the backup server of this context; null goes back to the one of config.sys.
	 */
	public void setServerEndpoint(ServerEndpoint endpoint)
	{
		serverEndpoint = endpoint;
	}

	public ServerEndpoint getServerEndpoint()
	{
		return getPrimaryEndpoint();
	}

	/**
	 * The client keeps one server, so the alternate is the primary one.
	 */
	public ServerEndpoint getAlternateEndpoint()
	{
		return getPrimaryEndpoint();
	}

	/**
	 * The Mac file helper (finder info, resource forks); null on other platforms.
	 */
	public MacUtil getAttributeComparator()
	{
		return MacUtil.IS_SUPPORTED ? new MacUtil() : null;
	}

	/**
	 * The Unix file helper of this system; null where there is none.
	 */
	public BaseNixUtil getNixUtil()
	{
		return BaseNixUtil.isNixSupported() ? BaseNixUtil.getInstance() : null;
	}

	/**
	 * The Windows helper (shares, pipes, privileges); null on other platforms.
	 */
	public ProgressHandler getProgressHandler()
	{
		return ProgressHandler.supported ? new ProgressHandler() : null;
	}

	public ProgressHandler getAccessMonitor()
	{
		return getProgressHandler();
	}

	/**
	 * Where the user's backup set settings (the profile) are kept.
	 */
	public File getIndexFile()
	{
		return getProfileFile();
	}

	/**
	 * The "ID=name" list of the user's backup sets.
	 */
	public File getBackupSetMappingFile()
	{
		return getBsListFile();
	}

	public CdpUtil getUserProfile()
	{
		return userProfile;
	}

	public CdpUtil getProfile()
	{
		return userProfile;
	}

	/** The backup server's version, as the profile gives it; "" before the profile is fetched. */
	public String getVersion()
	{
		return getUserProfile() == null ? "" : getUserProfile().getServerVersion();
	}

	/** The user's backup sets are those of the profile. */
	public CdpUtil getBackupSetManager()
	{
		return getUserProfile();
	}

	public CdpUtil getProfileAccount()
	{
		return userProfile;
	}

	public CdpUtil getCdpUtil()
	{
		return userProfile;
	}

	/**
	 * The user's settings are those of the profile last fetched from the server.
	 */
	public CdpUtil getSettings()
	{
		return userProfile;
	}

	/**
	 * The database and application backups run for a paid account only; false before the profile
	 * is fetched.
	 */
	public boolean isPaidEdition()
	{
		return userProfile != null && userProfile.isPaidEdition();
	}

	public boolean isAddOnEnabled()
	{
		return isPaidEdition();
	}

	/** The application and system backups run only for a paid account, as the database ones. */
	public boolean isLicensed()
	{
		return isPaidEdition();
	}

	public boolean isModuleLicensed()
	{
		return isPaidEdition();
	}

	public boolean isActivated()
	{
		return isPaidEdition();
	}

	/** What a backup run of this product does: upload, local copy, and the key of its start message. */
	public AppConstants getRunType()
	{
		return getProductInfo();
	}

	public static AppConstants getBackupStartInfo()
	{
		return getProductInfo();
	}

	/** The account's licence of the add-on modules, given by the profile last fetched. */
	public CdpUtil getLicense()
	{
		return userProfile;
	}

	/** The account's settings of its backup sets, those of the profile last fetched. */
	public CdpUtil getBackupSetSettings()
	{
		return userProfile;
	}

	/**
	 * Whether the context holds the user's profile, fetched from the server.
	 */
	public boolean isAvailable()
	{
		return userProfile != null;
	}

	/**
	 * The user's settings of the backup sets (the profile), saved with the backup's index.
	 */
	public CdpUtil getUserConfig()
	{
		return userProfile;
	}

	public void setProfile(CdpUtil profile)
	{
		userProfile = profile;
		isPrGridLicense = IS_MAC_FORK_OS && profile != null && profile.isPaidEdition();
	}

	/**
	 * Takes the profile the server sent; one that carries a login error (e.g. PASSWORD_INCORRECT)
	 * is refused.
	 */
	public void updateProfile(CdpUtil profile) throws BackupException
	{
		if (!"".equals(profile.getError()))
		{
			throw new BackupException(profile.getError());
		}
		setProfile(profile);
	}

	/**
	 * The client runs in some form of an applet, as the system properties tell.
	 */
	public boolean isApplet()
	{
		return com.ixdaria.backup.SystemInfo.isApplet;
	}

	/**
	 * Whether the user may delete the backed-up files of a set from here; the backup server still
	 * refuses a delete the account may not make.
	 */
	public boolean isDeleteAllowed()
	{
		return true;
	}

	/**
	 * A set is picked by its name or ID.
	 */
	public boolean isBackupSetSelectable()
	{
		return true;
	}

	/**
	 * The server path the requests of a file backup are sent under, as in "/obs/obm5.5/file/".
	 */
	public String getBaseUrl()
	{
		return getPlatform().getFilePath();
	}

	public String getSecondaryBaseUrl() { return getBaseUrl(); }
	public String getUrlPrefix() { return getBaseUrl(); }
	public String getCopyUrlPrefix() { return getBaseUrl(); }
	public String getBasePath() { return getBaseUrl(); }
	public String getHomePath() { return getBaseUrl(); }
	public String getBackupPath() { return getBaseUrl(); }
	public String getLogPath() { return getBaseUrl(); }
	public String getLogPrefix() { return getBaseUrl(); }
	public String getFileLogPrefix() { return getBaseUrl(); }
	public String getLogInfoPrefix() { return getBaseUrl(); }
	public String getLogErrorPrefix() { return getBaseUrl(); }
	public String getDeletedFilePrefix() { return getBaseUrl(); }
	public String getBackupLogDir() { return getBaseUrl(); }
	public String getInfoLogDir() { return getBaseUrl(); }
	public String getLogInfoDir() { return getBaseUrl(); }
	public String getErrorLogDir() { return getBaseUrl(); }
	public String getWarnLogDir() { return getBaseUrl(); }
	public String getNewFileDir() { return getBaseUrl(); }
	public String getUpdatedFileDir() { return getBaseUrl(); }
	public String getUpdatedFileLogDir() { return getBaseUrl(); }
	public String getDeletedFileDir() { return getBaseUrl(); }
	public String getMovedFileDir() { return getBaseUrl(); }
	public String getFileListDir() { return getBaseUrl(); }
	public String getCdpRootDir() { return getBaseUrl(); }
	public String getRemoteBasePath() { return getBaseUrl(); }

	// the scheduler of this user's home

	private static final com.ixdaria.backup.SchedulerSettings schedulerSettings = new com.ixdaria.backup.SchedulerSettings();

	public static com.ixdaria.backup.SchedulerSettings getSchedulerSettings()
	{
		return schedulerSettings;
	}

	/**
	 * The scheduler of a user keeps its log and the backup sets' ipc files in the user's home.
	 */
	public File getSchedulerDir()
	{
		return getDataDir();
	}

	/**
	 * The setting home the scheduler's backup processes are given.
	 */
	public File getOutputDir()
	{
		return getDataDir();
	}

	public com.ixdaria.backup.JvmMemorySettings getJvmMemorySettings()
	{
		return new com.ixdaria.backup.JvmMemorySettings(getCanonicalDir());
	}

	/**
	 * A copy of this context, for a job that keeps its own; the settings it holds are shared.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}
}
