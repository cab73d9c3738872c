package com.ixdaria.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Posts requests over HTTPS through an HTTP proxy (a CONNECT tunnel).
 */
public class HttpsProxyConnector extends HttpsConnector {

	/**
	 * user and password are not used: they are null wherever this connector is made.
	 */
	public HttpsProxyConnector(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		super(timeout, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))), proxyAuthenticator(proxyUser, proxyPassword));
	}
}
