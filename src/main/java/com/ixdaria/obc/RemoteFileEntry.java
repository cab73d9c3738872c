package com.ixdaria.obc;

import com.ixdaria.backup.ConfigurationFile;

import java.io.File;

/**
 * The user's config.sys as the client's screens and jobs read it: the login, the backup server,
 * the proxies and each backup set's encryption (ConfigurationFile).
 * <p>
 * The jobs read the login in pairs, under several names, the login name first and the password
 * second, and pass them on as the first two arguments of a request (see AdTask); the names that
 * are no setting of the file give one of the two by their place in such a pair.
 */
public class RemoteFileEntry extends ConfigurationFile
{
	public RemoteFileEntry(File file)
	{
		super(file);
	}

	public File getStoreFile()
	{
		return getFile();
	}

	// the login name

	public String getUserName() { return getId(); }
	public String getUsername() { return getId(); }
	public String getLoginName() { return getId(); }
	public String getOwnerName() { return getId(); }
	public String getServerHost() { return getId(); }
	public String getSourceType() { return getId(); }
	public String getIndexName() { return getId(); }
	public String getDataKey() { return getId(); }
	public String getType() { return getId(); }
	public String getFileListUrl() { return getId(); }
	public String getCloudFile() { return getId(); }
	public String getMachineName() { return getId(); }
	public String getClientId() { return getId(); }

	public void setLoginName(String loginName)
	{
		setId(loginName);
	}

	// the password

	public String getKey() { return getPassword(); }
	public String getAuthKey() { return getPassword(); }
	public String getLoginKey() { return getPassword(); }
	public String getServerKey() { return getPassword(); }
	public String getAccountId() { return getPassword(); }
	public String getOwnerDomain() { return getPassword(); }
	public String getHostId() { return getPassword(); }
	public String getAgentType() { return getPassword(); }
	public String getIndexPath() { return getPassword(); }
	public String getAlertKey() { return getPassword(); }
	public String getServer() { return getPassword(); }
	public String getSource() { return getPassword(); }
	public String getRemoteFullPath() { return getPassword(); }
	public String getMachineId() { return getPassword(); }
	public String getDomainName() { return getPassword(); }
	public String getMacAddress() { return getPassword(); }

	/**
	 * The server keeps the password it was last given; a new one from the server replaces it.
	 */
	public void setAccountId(String accountId)
	{
		setPassword(accountId);
	}

	/** A new backup set is encrypted with the login password unless the user gives a key. */
	public String getDefaultEncryptionKey()
	{
		return getPassword();
	}

	public String getDefaultKey() { return getDefaultEncryptionKey(); }

	// the backup server

	public String getHostName() { return getHost(); }
	public String getHostAddress() { return getHost(); }

	// the proxies: SOCKS4, and SOCKS5 with its login

	public String getSocksProxyHost() { return getSock4Host(); }
	public String getSocksProxyPort() { return getSock4Port(); }
	public void setSocksProxyHost(String host) { setSock4Host(host); }
	public void setSocksProxyPort(String port) { setSock4Port(port); }
	public void setSocksAuthProxyHost(String host) { setSock5Host(host); }
	public void setSocksAuthProxyPort(String port) { setSock5Port(port); }
	public String getProxyUser() { return getProxyUsername(); }
	public void setProxyUser(String user) { setProxyUsername(user); }

	// the encryption of the backup sets

	/**
	 * The encryption of the backup set; null when config.sys keeps none for it.
	 */
	public EncryptionSettings getEncryptionSettings(String backupSetId)
	{
		return EncryptionSettings.valueOf(getBackupSet(backupSetId));
	}

	/**
	 * Keeps the encryption of the backup set; null removes it.
	 */
	public void setEncryptionSettings(String backupSetId, EncryptionSettings settings)
	{
		setBackupSetConfig(backupSetId, settings);
	}
}
