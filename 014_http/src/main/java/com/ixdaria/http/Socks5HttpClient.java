/*
 * Connects through the proxy host and port using connector mode "S5" and the proxy credentials.
 * proxyMode stays false, so requests carry no proxy headers.
 */
package com.ixdaria.http;

import java.net.SocketException;

public class Socks5HttpClient extends HttpClient {
	
	public Socks5HttpClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		
		super(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password);
	}
	
	@Override
	protected synchronized SocketConnection connectSocket(String ip, String hostname, String port, boolean multipleIPs) throws SocketException {
		
		SocketConnection wsc = connector.connect(ip, hostname, port, proxyHost, proxyPort, proxyUser, proxyPassword, "S5", multipleIPs);
		
		configureSocket(wsc.getSocket());
		
		return wsc;
	}
}
