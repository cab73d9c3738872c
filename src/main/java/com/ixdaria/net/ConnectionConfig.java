package com.ixdaria.net;

import java.util.Map;

/**
 * The RDR connection config: the server address and the proxy to reach it through. The values
 * are read from the connection settings map under the keys the client stores them with; a
 * missing key gives null.
 */
public class ConnectionConfig {

	private final Map values;

	/**
	 * Constructor
	 * @param values - HOST (host[:port]), PROTOCOL, http.proxyHost/Port, https.proxyHost/Port,
	 * SOCK4_HOST/PORT, SOCK5_HOST/PORT, PROXY_USERNAME, PROXY_PASSWORD
	 */
	public ConnectionConfig(Map values) {
		this.values = values;
	}

	public String getProtocol() {
		return get("PROTOCOL");
	}

	public String getHost() {
		return get("HOST");
	}

	public String getHttpProxyHost() {
		return get("http.proxyHost");
	}

	public String getHttpProxyPort() {
		return get("http.proxyPort");
	}

	public String getHttpsProxyHost() {
		return get("https.proxyHost");
	}

	public String getHttpsProxyPort() {
		return get("https.proxyPort");
	}

	/**
	 * SOCKS proxy that takes the proxy user name and password (SOCKS5).
	 */
	public String getSocksProxyHost() {
		return get("SOCK5_HOST");
	}

	public String getSocksProxyPort() {
		return get("SOCK5_PORT");
	}

	/**
	 * SOCKS proxy without authentication (SOCKS4).
	 */
	public String getAnonymousSocksProxyHost() {
		return get("SOCK4_HOST");
	}

	public String getAnonymousSocksProxyPort() {
		return get("SOCK4_PORT");
	}

	public String getProxyUsername() {
		return get("PROXY_USERNAME");
	}

	public String getProxyPassword() {
		return get("PROXY_PASSWORD");
	}

	private String get(String key) {
		return (String) values.get(key);
	}
}
