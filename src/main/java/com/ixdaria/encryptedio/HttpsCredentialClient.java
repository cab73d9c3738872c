package com.ixdaria.encryptedio;

import com.ixdaria.net.SocksHttpsConnector;

/**
 * Posts server requests over HTTPS through a SOCKS proxy that takes a login.
 */
public class HttpsCredentialClient extends PlainHttpClient
{
	public HttpsCredentialClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password)
	{
		super(new SocksHttpsConnector(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
