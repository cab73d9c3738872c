package com.ixdaria.net;

import com.ixdaria.http.Socks4HttpClient;

/**
 * Posts requests over HTTP through a SOCKS 4 proxy, without proxy credentials.
 */
public class AnonymousSocksHttpConnector extends HttpConnector {

	public AnonymousSocksHttpConnector(String proxyHost, String proxyPort, int timeout, String user, String password) {
		super(new Socks4HttpClient(proxyHost, proxyPort, timeout, user, password));
	}
}
