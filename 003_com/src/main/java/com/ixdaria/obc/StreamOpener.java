/*
 * Opens input streams on the remote host and root taken from the context's RemoteFileEntry at
 * construction; openNamedStream also passes a name. Each call builds a new request with the
 * server's current connection info.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.InputStream;

public class StreamOpener {

	protected BackupContext connection;
	private String host;
	private String root;

	public StreamOpener(BackupContext conn) {
		connection = conn;
		RemoteFileEntry rfe = conn.getRemoteFileEntry();
		host = rfe.getHost();
		root = rfe.getRoot();
	}

	public final InputStream openStream(String s) throws IOException {
		return new GetNextAdInfoTask(connection, host, root, s, connection.getServerInfo().getConnectionInfo()).getInputStream();
	}

	public final InputStream openNamedStream(String s, String name) throws IOException {
		return new AdImageRequest(connection, host, root, s, name, connection.getServerInfo().getConnectionInfo()).getInputStream();
	}
}
