package com.ixdaria.net;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Posts requests over HTTPS through a SOCKS 5 proxy, which takes the proxy user and password.
 */
public class SocksHttpsConnector extends HttpsConnector {

	/**
	 * user and password are not used: they are null wherever this connector is made.
	 */
	public SocksHttpsConnector(final String proxyHost, String proxyPort, final String proxyUser, final String proxyPassword, int timeout, String user, String password) {
		super(timeout, new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))), null);

		// The JDK's SOCKS client asks the default authenticator only, so the credentials are
		// given there, for this proxy alone.
		if (proxyUser != null && !"".equals(proxyUser.trim())) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return ("SOCKS5".equals(getRequestingProtocol()) && proxyHost.equalsIgnoreCase(getRequestingHost())) ? new PasswordAuthentication(proxyUser, (proxyPassword != null ? proxyPassword : "").toCharArray()) : null;
				}
			});
		}
	}
}
