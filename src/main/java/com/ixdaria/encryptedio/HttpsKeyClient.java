package com.ixdaria.encryptedio;

import com.ixdaria.net.HttpsProxyConnector;

/**
 * Posts server requests over HTTPS through an HTTP proxy.
 */
public class HttpsKeyClient extends PlainHttpClient
{
	public HttpsKeyClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password)
	{
		super(new HttpsProxyConnector(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
