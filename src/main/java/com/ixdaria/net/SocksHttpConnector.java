package com.ixdaria.net;

import com.ixdaria.http.Socks5HttpClient;

/**
 * Posts requests over HTTP through a SOCKS 5 proxy, which takes the proxy user and password.
 */
public class SocksHttpConnector extends HttpConnector {

	public SocksHttpConnector(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		super(new Socks5HttpClient(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password));
	}
}
