/*
 * HTTPS variant of BaseConnection: every constructor funnels into the seven-argument one, the
 * public ones passing an empty proxy host, port "0" and null credentials, while requestSession
 * opens a socket through the inherited connector and stores it with setSocket before returning the
 * pack. Scheme and default port come from the two overrides.
 */
package com.ixdaria.obc;

import java.net.SocketException;

public class HttpsConnection2 extends BaseConnection
{

	public HttpsConnection2()
	{
		// Defaults to null request and response strings and a timeout of 300000.
		this(null, null, 300000);
	}
	
	public HttpsConnection2(String request, String response, int timeout) 
	{
		this("", "0", null, null, timeout, request, response);
	}
	
	protected HttpsConnection2(String inProxyHost, String inProxyPort, String inProxyUser, String inProxyPasswd, int timeout, String request, String response)
	{
		super(inProxyHost, inProxyPort, inProxyUser, inProxyPasswd, timeout, request, response);
	}
	
	protected SocketPack requestSession(String host, String port, String hostName)
		throws SocketException
	{
		SocketPack socketPack = connector.openSocket(host, port, hostName, "", "", "", "", "NS");
		setSocket(socketPack.getSocket());
		return socketPack;
	}
	
	protected String getScheme()
	{
		return "https://";
	}

	protected String getDefaultPort()
	{
		return "443";
	}

}
