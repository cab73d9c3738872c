package com.ixdaria.backup;

import java.net.SocketException;

/**
 * Implementation of BaseConnection class that opens its socket session with the "S5" type.
 */
public class ServerConnection extends BaseConnection
{
	public ServerConnection(String host, String id, String cipher, String platform)
	{
		// Default timeout of 300000, with no proxy and no basic authentication.
		this(host, id, cipher, platform, 300000, null, null);
	}

	public ServerConnection(String host, String id, String cipher, String platform, int timeout, String proxy, String basicAuthentication)
	{
		super(host, id, cipher, platform, timeout, proxy, basicAuthentication);
	}

	/**
	 * Creates a socket connection with the remote server.
	 * 
	 * @param host
	 * @param id
	 * @param cipher
	 * @throws SocketException
	 */
	protected final synchronized SocketPack createSession(String host, String id, String cipher) throws SocketException
	{

		// Opens the socket with the "S5" session type. Synchronized so that concurrent callers
		// cannot interleave opening and storing the socket.
		SocketPack socketPack = socketFactory.openSocket(host, id, cipher, this.platform, this.timeout, this.proxy,
				this.basicAuthentication, "S5");

		// The new socket replaces any socket stored before.
		setSocket(socketPack.getSocket());

		return socketPack;

	}


}
