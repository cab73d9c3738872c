/*
 * Server connection that always sets keepAlive. Each session is opened through the session factory
 * with the stored idle timeout, proxy, lbGuid, backup type and a fixed "P" argument, and the new
 * session id is recorded. The short constructor uses an idle timeout of 300000 and null proxy and
 * lbGuid.
 */
package com.ixdaria.obc;

import java.net.SocketException;

public class TimeoutServerConnection extends BaseServerConnection
{
	public TimeoutServerConnection(String host, String user, String password, String backupType)
	{
		this(host, user, password, backupType, 300000, null, null);
	}

	public TimeoutServerConnection(String host, String user, String password, String backupType, int serverIdleTimeout, String proxyHost, String lbGuid)
	{
		super(host, user, password, backupType, serverIdleTimeout, proxyHost, lbGuid);
		this.keepAlive = true;
	}

	protected final synchronized ServerSession newConnection(String server, String user, String password) throws SocketException
	{
		ServerSession connection = sessionFactory.openSession(server, user, password, this.serverIdleTimeout, this.proxyHost, this.lbGuid, this.backupType, "P");
		
		setSessionId(connection.getSessionId());

		return connection;
	}
}
