package com.ixdaria.net;

/**
 * The server addresses of a user and the config used to connect to them.
 */
public class ConnectionSettings {

	private final ServerAddress masterAddress;

	private final ServerAddress subAdminAddress;

	private final ConnectionConfig connectionConfig;

	/**
	 * Constructor
	 */
	public ConnectionSettings(ServerAddress masterAddress, ServerAddress subAdminAddress, ConnectionConfig connectionConfig) {
		this.masterAddress = masterAddress;
		this.subAdminAddress = subAdminAddress;
		this.connectionConfig = connectionConfig;
	}

	public ServerAddress getMasterAddress() {
		return masterAddress;
	}

	public ServerAddress getSubAdminAddress() {
		return subAdminAddress;
	}

	public ConnectionConfig getConnectionConfig() {
		return connectionConfig;
	}

	/**
	 * Get the server address a connection config names. HOST is host[:port]; without a port the
	 * address takes 80 or 443 from the protocol.
	 */
	public static ServerAddress getServerAddress(ConnectionConfig config) {
		String host = config.getHost();
		String port = null;
		int i = (host != null) ? host.lastIndexOf(':') : -1;
		if (i >= 0) {
			port = host.substring(i + 1);
			host = host.substring(0, i);
		}
		return new ServerAddress(config.getProtocol(), host, port);
	}
}
