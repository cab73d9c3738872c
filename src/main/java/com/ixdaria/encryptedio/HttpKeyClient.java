package com.ixdaria.encryptedio;

import com.ixdaria.net.HttpProxyConnector;

/**
 * Posts server requests over HTTP through an HTTP proxy.
 */
public class HttpKeyClient extends PlainHttpClient
{
	public HttpKeyClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password)
	{
		super(new HttpProxyConnector(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
