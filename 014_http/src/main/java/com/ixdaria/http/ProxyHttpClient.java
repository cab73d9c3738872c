/*
 * Sends HttpClient requests through an HTTP proxy. connectSocket asks the shared connector for
 * mode "P" with the proxy host, port and credentials, and proxyMode adds proxy headers.
 */
package com.ixdaria.http;

import java.net.SocketException;

public class ProxyHttpClient extends HttpClient {
	
	public ProxyHttpClient(String proxyHost, String proxyPort, int timeout) {
		// An empty proxy user means no Proxy-Authorization header is sent.
		this(proxyHost, proxyPort, "", "", timeout, null, null);
	}
	
	public ProxyHttpClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		
		super(proxyHost, proxyPort, proxyUser, proxyPassword, timeout, user, password);
		
		// Set after super returns; buildRequestHeader reads it on every request.
		proxyMode = true;
	}
	
	@Override
	protected synchronized SocketConnection connectSocket(String ip, String hostname, String port, boolean multipleIPs) throws SocketException {
		
		SocketConnection wsc = connector.connect(ip, hostname, port, proxyHost, proxyPort, proxyUser, proxyPassword, "P", multipleIPs);
		
		configureSocket(wsc.getSocket());
		
		return wsc;
	}
}
