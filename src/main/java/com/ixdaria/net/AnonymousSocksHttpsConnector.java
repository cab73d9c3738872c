package com.ixdaria.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Posts requests over HTTPS through a SOCKS proxy, without proxy credentials.
 */
public class AnonymousSocksHttpsConnector extends HttpsConnector {

	/**
	 * user and password are not used: they are null wherever this connector is made.
	 */
	public AnonymousSocksHttpsConnector(String proxyHost, String proxyPort, int timeout, String user, String password) {
		super(timeout, new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))), null);
	}
}
