package com.ixdaria.encryptedio;

/**
 * The account a client logs in with, and the proxy it reaches the server through.
 * A proxy host left null means that kind of proxy is not used.
 */
public class ClientCredentials
{
	private final String loginName;

	private final String password;

	private String host;

	private String port;

	private String httpHost;

	private String httpPort;

	private String httpsHost;

	private String httpsPort;

	private String secureHost;

	private String securePort;

	public ClientCredentials(String loginName, String password)
	{
		this.loginName = loginName;
		this.password = password;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getId()
	{
		return loginName;
	}

	public String getName()
	{
		return loginName;
	}

	public String getLogin()
	{
		return loginName;
	}

	public String getUserName()
	{
		return loginName;
	}

	public String getUsername()
	{
		return loginName;
	}

	public String getPassword()
	{
		return password;
	}

	/** Same as getPassword. */
	public String getUserKey()
	{
		return getPassword();
	}

	public String getLoginPassword()
	{
		return password;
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

	/** Sets the name-only proxy. */
	public void setProxy(String host, String port)
	{
		this.host = host;
		this.port = port;
	}

	/** Sets the HTTP proxy that takes the account's login. */
	public void setHttpProxy(String host, String port)
	{
		this.httpHost = host;
		this.httpPort = port;
	}

	/** Sets the HTTPS proxy that takes the account's login. */
	public void setHttpsProxy(String host, String port)
	{
		this.httpsHost = host;
		this.httpsPort = port;
	}

	/** Sets the key-authenticated secure proxy. */
	public void setSecureProxy(String host, String port)
	{
		this.secureHost = host;
		this.securePort = port;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public String getHttpHost()
	{
		return httpHost;
	}

	public String getHttpPort()
	{
		return httpPort;
	}

	public String getHttpsHost()
	{
		return httpsHost;
	}

	public String getHttpsPort()
	{
		return httpsPort;
	}

	public String getSecureHost()
	{
		return secureHost;
	}

	public String getSecurePort()
	{
		return securePort;
	}
}
