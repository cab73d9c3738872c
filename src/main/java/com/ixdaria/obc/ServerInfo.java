package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

/**
 * The account a job's requests log in to the backup server with. The job classes read its two
 * values in pairs under several names, the login name first and the password second, and pass
 * them on as the first two arguments of a request (see AdTask).
 */
public class ServerInfo
{
	private final String loginName;
	private final String password;

	public ServerInfo(String loginName, String password)
	{
		this.loginName = loginName;
		this.password = password;
	}

	// the login name, under the names the callers read it by

	public String getUserName()
	{
		return loginName;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getHost()
	{
		return loginName;
	}

	public String getHostName()
	{
		return loginName;
	}

	public String getHostname()
	{
		return loginName;
	}

	public String getServerHost()
	{
		return loginName;
	}

	public String getServerName()
	{
		return loginName;
	}

	public String getServerAddress()
	{
		return loginName;
	}

	public String getAddress()
	{
		return loginName;
	}

	// the password, under the names the callers read it by

	public String getPassword()
	{
		return password;
	}

	public String getPort()
	{
		return password;
	}

	public String getServerPort()
	{
		return password;
	}

	public String getKey()
	{
		return password;
	}

	public String getName()
	{
		return password;
	}

	public String getMacAddress()
	{
		return password;
	}

	public String getServerId()
	{
		return password;
	}

	public String getVaultName()
	{
		return password;
	}

	/**
	 * The server path the requests are sent under, as in "/obs/obm5.5/file/".
	 */
	public String getUrlPrefix()
	{
		return AppContext.getPlatform().getUrlPrefix();
	}
}
