package com.ixdaria.net;

import com.ixdaria.http.ProxyHttpClient;

/**
 * Posts requests over HTTP through an HTTP proxy.
 */
public class HttpProxyConnector extends HttpConnector {

	public HttpProxyConnector(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		super(new ProxyHttpClient(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
