package com.ixdaria.encryptedio;

import com.ixdaria.net.AnonymousSocksHttpsConnector;

/**
 * Posts server requests over HTTPS through a SOCKS proxy without a login.
 */
public class HttpsNameClient extends PlainHttpClient
{
	public HttpsNameClient(String proxyHost, String proxyPort, int timeout, String user, String password)
	{
		super(new AnonymousSocksHttpsConnector(proxyHost, proxyPort, timeout, user, password));
	}
}
