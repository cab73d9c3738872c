package com.ixdaria.encryptedio;

import com.ixdaria.net.HttpsConnector;

/**
 * Posts server requests over HTTPS, directly.
 */
public class HttpsClient extends PlainHttpClient
{
	public HttpsClient(String proxyHost, String proxyPort, int timeout)
	{
		super(new HttpsConnector(proxyHost, proxyPort, timeout));
	}
}
