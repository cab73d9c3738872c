package com.ixdaria.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Opens sockets to HTTP servers, directly ("N") or through an HTTP proxy ("P"), a SOCKS 4 proxy
 * ("S4") or a SOCKS 5 proxy ("S5"), and pools them. A socket stays listed from connect until it is
 * released; once its response has been read to the end it is idle and handed out again for the
 * same target.
 */
public class SocketConnector {
	
	private final ArrayList sockets = new ArrayList();
	
	private static class PooledSocket {
		
		final String key;
		final Socket socket;
		boolean idle = false;
		
		PooledSocket(String key, Socket socket) {
			
			this.key = key;
			this.socket = socket;
		}
	}
	
	/**
	 * With multipleIPs the chosen address ip is the target; otherwise the host has one address and
	 * hostname is the target, left for the resolver or the SOCKS 5 proxy to resolve. Through an HTTP
	 * proxy the socket goes to the proxy, and the absolute URL of the request names the target.
	 */
	public SocketConnection connect(String ip, String hostname, String port, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String type, boolean multipleIPs) throws SocketException {
		
		String target = multipleIPs ? ip : hostname;
		String key = type + " " + target + ":" + port + " " + proxyHost + ":" + proxyPort + " " + proxyUser;
		
		synchronized (sockets) {
			
			Iterator itr = sockets.iterator();
			while (itr.hasNext()) {
				
				PooledSocket ps = (PooledSocket) itr.next();
				if (ps.idle && ps.key.equals(key)) {
					
					ps.idle = false;
					return new SocketConnection(ps.socket, false);
				}
			}
		}
		
		Socket soc = open(target, port, proxyHost, proxyPort, proxyUser, proxyPassword, type);
		synchronized (sockets) {
			
			sockets.add(new PooledSocket(key, soc));
		}
		return new SocketConnection(soc, true);
	}
	
	/**
	 * Takes the socket out of the pool, and closes it when close is set. A null socket is ignored.
	 */
	public void release(Socket soc, boolean close) {
		
		if (soc == null) {
			
			return;
		}
		
		synchronized (sockets) {
			
			Iterator itr = sockets.iterator();
			while (itr.hasNext()) {
				
				if (((PooledSocket) itr.next()).socket == soc) {
					
					itr.remove();
					break;
				}
			}
		}
		
		if (close) {
			
			try {
				soc.close();
			}
			catch (IOException ioe) {
				
				// ignored
			}
		}
	}
	
	/**
	 * Marks a socket still in the pool idle, so connect hands it out again.
	 */
	void reuse(Socket soc) {
		
		synchronized (sockets) {
			
			Iterator itr = sockets.iterator();
			while (itr.hasNext()) {
				
				PooledSocket ps = (PooledSocket) itr.next();
				if (ps.socket == soc) {
					
					ps.idle = true;
					return;
				}
			}
		}
	}
	
	/**
	 * The connect timeout is the JVM-wide sun.net.client.defaultConnectTimeout that HttpClient sets;
	 * it also bounds the wait for each proxy handshake reply.
	 */
	private static Socket open(String host, String port, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String type) throws SocketException {
		
		int connectTimeout = Integer.getInteger("sun.net.client.defaultConnectTimeout", 0).intValue();
		boolean direct = "N".equals(type);
		Socket soc = new Socket();
		try {
			if (direct) {
				
				soc.connect(new InetSocketAddress(host, Integer.parseInt(port)), connectTimeout);
			}
			else {
				
				soc.connect(new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)), connectTimeout);
				soc.setSoTimeout(connectTimeout);
				if ("S4".equals(type)) {
					
					socks4(soc, host, Integer.parseInt(port));
				}
				else if ("S5".equals(type)) {
					
					socks5(soc, host, Integer.parseInt(port), proxyUser, proxyPassword);
				}
			}
			return soc;
		}
		catch (IOException ioe) {
			
			try {
				soc.close();
			}
			catch (IOException e) {
				
				// ignored
			}
			SocketException se = new SocketException("[SocketConnector.connect] Unable to connect to " + host + ":" + port + (direct ? "" : " via '" + type + "' proxy " + proxyHost + ":" + proxyPort) + ". Error=" + ioe.getMessage());
			se.initCause(ioe);
			throw se;
		}
	}
	
	/**
	 * SOCKS 4 CONNECT: version 4, command 1, port, IPv4 address, empty user id. The proxy replies
	 * with 8 bytes, the second 90 when the connection is granted.
	 */
	private static void socks4(Socket soc, String host, int port) throws IOException {
		
		byte[] address = InetAddress.getByName(host).getAddress();
		if (address.length != 4) {
			
			throw new SocketException("SOCKS 4 needs an IPv4 address, " + host + " has none");
		}
		
		OutputStream out = soc.getOutputStream();
		out.write(new byte[] { 4, 1, (byte) (port >> 8), (byte) port, address[0], address[1], address[2], address[3], 0 });
		out.flush();
		
		byte[] reply = new byte[8];
		new DataInputStream(soc.getInputStream()).readFully(reply);
		if (reply[1] != 90) {
			
			throw new SocketException("SOCKS 4 proxy refused the connection, code " + (reply[1] & 0xff));
		}
	}
	
	/**
	 * SOCKS 5 (RFC 1928) CONNECT, with user name and password authentication (RFC 1929) when a proxy
	 * user is given. An IPv4 or IPv6 literal target is sent as an address, anything else as a name.
	 */
	private static void socks5(Socket soc, String host, int port, String user, String password) throws IOException {
		
		OutputStream out = soc.getOutputStream();
		DataInputStream in = new DataInputStream(soc.getInputStream());
		boolean auth = user != null && user.length() > 0;
		
		out.write(auth ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
		out.flush();
		byte[] reply = new byte[2];
		in.readFully(reply);
		if (reply[1] == 2 && auth) {
			
			byte[] u = user.getBytes("UTF-8");
			byte[] p = (password == null ? "" : password).getBytes("UTF-8");
			byte[] request = new byte[3 + u.length + p.length];
			request[0] = 1;
			request[1] = (byte) u.length;
			System.arraycopy(u, 0, request, 2, u.length);
			request[2 + u.length] = (byte) p.length;
			System.arraycopy(p, 0, request, 3 + u.length, p.length);
			out.write(request);
			out.flush();
			in.readFully(reply);
			if (reply[1] != 0) {
				
				throw new SocketException("SOCKS 5 proxy rejected user '" + user + "'");
			}
		}
		else if (reply[1] != 0) {
			
			throw new SocketException("SOCKS 5 proxy accepts none of the authentication methods offered, reply " + (reply[1] & 0xff));
		}
		
		byte[] address;
		if (HttpClient.isIpAddress(host) || host.indexOf(':') >= 0) {
			
			byte[] ip = InetAddress.getByName(host).getAddress();
			address = new byte[1 + ip.length];
			address[0] = (byte) (ip.length == 4 ? 1 : 4);
			System.arraycopy(ip, 0, address, 1, ip.length);
		}
		else {
			
			byte[] name = host.getBytes("US-ASCII");
			address = new byte[2 + name.length];
			address[0] = 3;
			address[1] = (byte) name.length;
			System.arraycopy(name, 0, address, 2, name.length);
		}
		byte[] request = new byte[3 + address.length + 2];
		request[0] = 5;
		request[1] = 1;
		System.arraycopy(address, 0, request, 3, address.length);
		request[request.length - 2] = (byte) (port >> 8);
		request[request.length - 1] = (byte) port;
		out.write(request);
		out.flush();
		
		// version, reply, reserved, address type, then the bound address and port
		byte[] head = new byte[4];
		in.readFully(head);
		if (head[1] != 0) {
			
			throw new SocketException("SOCKS 5 proxy refused the connection, reply " + (head[1] & 0xff));
		}
		int length = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
		in.readFully(new byte[length + 2]);
	}
}
