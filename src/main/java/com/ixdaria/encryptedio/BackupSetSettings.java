package com.ixdaria.encryptedio;

/**
 * The account a backup runs under: the backup server's host and port, the login, the account ID
 * the server knows the user by, and whether the server lets the user's deltas be merged.
 */
public class BackupSetSettings
{
	private String host;
	private String port;
	private String loginName;
	private String password;
	private String account;
	private final boolean deltaMergeAllowed;

	/**
	 * The settings of a fetched profile, whose account is set by setAccount.
	 */
	protected BackupSetSettings()
	{
		this.deltaMergeAllowed = false;
	}

	public BackupSetSettings(String host, String port, String loginName, String password, String account,
		boolean deltaMergeAllowed)
	{
		this.host = host;
		this.port = port;
		this.loginName = loginName;
		this.password = password;
		this.account = account;
		this.deltaMergeAllowed = deltaMergeAllowed;
	}

	protected void setAccount(String host, String port, String loginName, String password, String account)
	{
		this.host = host;
		this.port = port;
		this.loginName = loginName;
		this.password = password;
		this.account = account;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getUsername()
	{
		return getLoginName();
	}

	public String getUserName()
	{
		return getLoginName();
	}

	public String getPassword()
	{
		return password;
	}

	public String getLoginPassword()
	{
		return getPassword();
	}

	/**
	 * The password as it travels in a request's query: URL encoded in UTF-8.
	 */
	public String getEncodedPassword()
	{
		try
		{
			return password == null ? null : java.net.URLEncoder.encode(password, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return password;
		}
	}

	public String getAccount()
	{
		return account;
	}

	public boolean isDeltaMergeAllowed()
	{
		return deltaMergeAllowed;
	}
}
