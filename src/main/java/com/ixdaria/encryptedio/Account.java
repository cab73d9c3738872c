package com.ixdaria.encryptedio;

/**
 * An account of a test upload configuration (an &lt;account&gt; element of ServerConfig's file):
 * its login, password, backup set (bsetid) and the folder whose files it uploads (src).
 */
public class Account
{
	private final String loginName;

	private final String password;

	private final String backupSetId;

	private final String dataPath;

	public Account(String loginName, String password, String backupSetId, String dataPath)
	{
		this.loginName = loginName;
		this.password = password;
		this.backupSetId = backupSetId;
		this.dataPath = dataPath;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * The backup set (bsetid) the account's blocks are uploaded to.
	 */
	public String getPort()
	{
		return backupSetId;
	}

	public String getDataPath()
	{
		return dataPath;
	}
}
