package com.ixdaria.obc.core;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.encryptedio.ClientCredentials;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The context a backup, restore or listing runs in: the installation directory and the user's home
 * of the client, with the login and settings kept there. The context made last is the current one.
 */
public class BackupContext extends AppContext
{
	public static final boolean IS_MAC = PlatformFlags.isMacOsX;

	public static final boolean isMacOS = IS_MAC;

	public static final boolean IS_MAC_FORK_OS = isMacForkOs;

	public static final boolean useNativeFork = isMacForkOs;

	public static final boolean macEnabled = isMacForkOs;

	public static final boolean ignoreCase = IGNORE_PATH_CASE;

	public static final boolean caseInsensitive = IGNORE_PATH_CASE;

	public static final boolean debugEnabled = DEBUG;

	private static BackupContext current;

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
}
