package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * The client's connection to its backup server: the account, the server and the proxy, as kept in
 * config.sys of its context (the running one where none is set), and the encryption settings of
 * each backup set.
 */
public class BackupSetConnection
{
	private ObcConfig owner;

	public void setOwner(ObcConfig owner)
	{
		this.owner = owner;
	}

	/** The settings of config.sys of the context. */
	protected ConfigurationFile getSettings()
	{
		return ((owner != null) ? owner : AppContext.getInstance()).getConfigStore();
	}

	public File getFile()
	{
		return getSettings().getFile();
	}

	public void save() throws IOException
	{
		getSettings().save();
	}

	public String getLogin()
	{
		return getSettings().getId();
	}

	public String getLoginName()
	{
		return getLogin();
	}

	public String getUserName()
	{
		return getLogin();
	}

	public String getUsername()
	{
		return getLogin();
	}

	public String getUser()
	{
		return getLogin();
	}

	public String getAccount()
	{
		return getLogin();
	}

	public String getOwner()
	{
		return getLogin();
	}

	public String getVendor()
	{
		return getLogin();
	}

	public String getPassword()
	{
		return getSettings().getPassword();
	}

	public void setPassword(String password)
	{
		getSettings().setPassword(password);
	}

	public String getLanguage()
	{
		return getSettings().getLanguage();
	}

	/** The server as "host" or "host:port". */
	public String getHost()
	{
		return getSettings().getHost();
	}

	public String getServerHost()
	{
		return getHost();
	}

	public String getServerName()
	{
		return getHost();
	}

	public String getUrl()
	{
		return getHost();
	}

	/** The port of "host:port", or "" where the host names none. */
	public String getPort()
	{
		String host = getHost();
		int idx = (host == null) ? -1 : host.lastIndexOf(':');
		return (idx == -1) ? "" : host.substring(idx + 1);
	}

	/** The HTTP proxy that takes a user name and password; null where none is set. */
	public String getAuthProxyHost()
	{
		return isEmpty(getProxyUser()) ? null : toValue(getSettings().getHttpProxyHost());
	}

	public String getAuthProxyPort()
	{
		return getSettings().getHttpProxyPort();
	}

	/** The HTTP proxy without a user name; null where none is set. */
	public String getProxyHost()
	{
		return isEmpty(getProxyUser()) ? toValue(getSettings().getHttpProxyHost()) : null;
	}

	public String getProxyPort()
	{
		return getSettings().getHttpProxyPort();
	}

	public String getProxyUser()
	{
		return getSettings().getProxyUsername();
	}

	public String getProxyPassword()
	{
		return getSettings().getProxyPassword();
	}

	/** The SOCKS 5 proxy, which takes the proxy user name and password; null where none is set. */
	public String getHttpTunnelHost()
	{
		return toValue(getSettings().getSock5Host());
	}

	public String getHttpTunnelPort()
	{
		return getSettings().getSock5Port();
	}

	/** The HTTPS proxy; null where none is set. */
	public String getHttpsTunnelHost()
	{
		return toValue(getSettings().getHttpsProxyHost());
	}

	public String getHttpsTunnelPort()
	{
		return getSettings().getHttpsProxyPort();
	}

	/** Keeps the encryption settings of a backup set in config.sys (saved with save()). */
	public void setCrypto(String backupSetId, Crypto crypto)
	{
		getSettings().setBackupSetConfig(backupSetId, (crypto == null) ? null
			: new CryptoSettings(crypto.getPassword(), crypto.getAlgorithm(), crypto.getMode(), crypto.getPadding(), crypto.getKeySize()));
	}

	/** The encryption settings of a backup set kept in config.sys, or null. */
	public Crypto getCrypto(String backupSetId)
	{
		CryptoSettings settings = getSettings().getBackupSet(backupSetId);
		if (settings == null)
			return null;
		return new Crypto(settings.getPassword(), settings.getAlgorithm(), settings.getMode(), settings.getPadding(), settings.getKeySize());
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	private static String toValue(String value)
	{
		return isEmpty(value) ? null : value;
	}
}
