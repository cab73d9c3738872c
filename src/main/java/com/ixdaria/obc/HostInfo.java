package com.ixdaria.obc;

/**
 * Where a home's backup server is: protocol, host name and port, each as text.
 */
public class HostInfo
{
	private String protocol;
	private String hostname;
	private String port;

	public HostInfo(String protocol, String hostname, String port)
	{
		this.protocol = protocol;
		this.hostname = hostname;
		this.port = port;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}
}
