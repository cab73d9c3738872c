/*
 * Connection that opens its socket through the socket factory with the "S5" type and the stored
 * timeout, password, domain and user.
 */
package com.ixdaria.obc;

import java.net.SocketException;

public class ProxyClient extends BaseConnection{
	public ProxyClient(String proxyAddr, String addr, String id, String phrase){
		// Uses a timeout of 300000 and null domain and user.
		this(proxyAddr, addr, id, phrase, 300000, null, null);
	}
	
	public ProxyClient(String proxyAddr, String addr, String id, String phrase, int timeout, String domain, String uid){
		super(proxyAddr, addr, id, phrase, timeout, domain, uid);
	}
  
	/**
	 * Synchronized, so concurrent opens on one client run one at a time. The socket is bound
	 * before the pack is returned.
	 */
	protected final synchronized SocketPack openConnection(String proxyAddr, String addr, String id) throws SocketException{
		SocketPack socketPack = this.socketFactory.openSocket(proxyAddr, addr, id, this.timeoutMillis, this.proxyPassword, this.domainName, this.userName, "S5");
		
		bindSocket(socketPack.getSocket());
		
		return socketPack;
	}
}
