/*
 * Connects through the proxy host and port using connector mode "S4". No proxy credentials are set
 * or passed, while user and password still produce an Authorization header.
 */
package com.ixdaria.http;

import java.net.SocketException;

public class Socks4HttpClient extends HttpClient {
	
	public Socks4HttpClient(String proxyHost, String proxyPort, int timeout, String user, String password) {
		
		super(proxyHost, proxyPort, null, null, timeout, user, password);
	}
	
	@Override
	protected synchronized SocketConnection connectSocket(String ip, String hostname, String port, boolean multipleIPs) throws SocketException {
		
		SocketConnection wsc = connector.connect(ip, hostname, port, proxyHost, proxyPort, "", "", "S4", multipleIPs);
		
		configureSocket(wsc.getSocket());
		
		return wsc;
	}
}
