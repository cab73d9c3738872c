package com.ixdaria.encryptedio;

import com.ixdaria.net.SocksHttpConnector;

/**
 * Posts server requests over HTTP through a SOCKS proxy that takes a login.
 */
public class HttpCredentialClient extends PlainHttpClient
{
	public HttpCredentialClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password)
	{
		super(new SocksHttpConnector(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
