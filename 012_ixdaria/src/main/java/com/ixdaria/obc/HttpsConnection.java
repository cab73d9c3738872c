/*
 * HTTPS form of the base connection, supplying the URL scheme and default port 443 and sending
 * commands through the inherited request client. The two-argument constructor uses 300000 as the
 * timeout. Each request records the handshake number from the reply on this connection.
 */
package com.ixdaria.obc;

import java.net.SocketException;

public class HttpsConnection extends HttpConnectionBase {

	public HttpsConnection(String encryptKey, String sessionKey) {
		this(encryptKey, sessionKey, 300000);
	}

	public HttpsConnection(String encryptKey, String sessionKey, int timeout) {
		super(encryptKey, sessionKey, timeout);
	}

	protected final String getProtocol() {
		return "https://";
	}

	protected final String getDefaultPort() {
		return "443";
	}

	protected final Response request(String strServerNO, String strCommand, String strSessionkeyOverride) throws SocketException {
		// The two empty strings and "S4S" are passed to sendRequest as given.
		Response response = requestClient.sendRequest(strServerNO, strCommand, strSessionkeyOverride, encryptKey, sessionKey, "", "", "S4S");
		setHandshakeNo(response.getHandshakeNo()); /* set handshake no */

		return response;
	}

}
