package com.ixdaria.http;

import java.net.Socket;

/**
 * A socket handed out by the SocketConnector, and whether it was opened for this request or taken
 * from the pool.
 */
public class SocketConnection {
	
	private final Socket socket;
	private final boolean newSocket;
	
	SocketConnection(Socket socket, boolean newSocket) {
		
		this.socket = socket;
		this.newSocket = newSocket;
	}
	
	public Socket getSocket() {
		
		return socket;
	}
	
	/**
	 * False for a pooled socket, which the server may have closed while it was idle.
	 */
	public boolean isNewSocket() {
		
		return newSocket;
	}
}
