package com.ixdaria.encryptedio;

import com.ixdaria.net.AnonymousSocksHttpConnector;

/**
 * Posts server requests over HTTP through a SOCKS proxy without a login.
 */
public class HttpNameClient extends PlainHttpClient
{
	public HttpNameClient(String proxyHost, String proxyPort, int timeout, String user, String password)
	{
		super(new AnonymousSocksHttpConnector(proxyHost, proxyPort, timeout, user, password));
	}
}
