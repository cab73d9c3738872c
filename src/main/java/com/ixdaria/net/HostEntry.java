package com.ixdaria.net;

/**
 * A host entry a connector got back from the server: the cookie (name=value) by which the server
 * names the host that answered. Later requests send it back so they reach the same host.
 */
public class HostEntry {

	private final String host;

	/**
	 * Constructor
	 */
	public HostEntry(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public String getAddress() {
		return host;
	}
}
