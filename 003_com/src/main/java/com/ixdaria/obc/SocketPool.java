/*
 * Pools SocketPack entries so that a connection can reuse an idle entry whose type and endpoint
 * match the request. getSocket scans the list while holding the pool's lock; it skips entries that
 * are in use, closes and drops stale ones, and on a match refreshes the entry's timestamp and
 * marks it in use. With no match it creates a new SocketPack and adds it to the list. The static
 * doRemoveSocket and doUpdateSocketAvailability helpers let other classes in the package drop a
 * socket or change its availability by socket identity. Debug output goes to standard output only
 * when the HttpDebugFlags switches are on.
 */
package com.ixdaria.obc;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps a list of sockets that can be reused for connections of the same type.
 */
public class SocketPool
{
	/**
	 * Shared list of entries; every access to it happens inside a method synchronized on this
	 * pool.
	 */
	private ArrayList sockets = new ArrayList();


	// c-tor
	public SocketPool()
	{
		super();
	}


	/**
	 * If the pool does not currently contain a socket with the requested type of connection a new socket is returned.
	 */
	public final synchronized SocketPack getSocket(String hostIp, String proxyHost, String port, String hostName, String proxyPort, String proxyUser, String proxyPassword, String type)
	{
		// An explicit iterator is used so stale entries can be removed during the scan with
		// it.remove.
		Iterator it = sockets.iterator();
		SocketPack sp = null;

		while(it.hasNext())
		{
			sp = (SocketPack)it.next();
			boolean available = sp.isAvailable();
			boolean timedOut = SocketPack.isStale(sp);
			Socket s = sp.getSocket();

			// Entries in use are skipped and left open; only idle entries are ever reused or
			// closed here.
			if (!available)
			{
				if(HttpDebugFlags.httpDebug)
				{
					String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
													   .append(Thread.currentThread().getName())  
													   .append("[SocketList.getSocket] Socket in use, ")
													   .append(s.toString()).toString();
					System.out.println(toPrint);
				}

				continue;
			}
			else
			{
				// An idle but stale entry has its socket closed and is removed, so it can never be
				// handed out again.
				if(timedOut)
				{
					if(HttpDebugFlags.httpDebug)
					{
						String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
														   .append(Thread.currentThread().getName())  
														   .append("[SocketList.getSocket] Socket timed out, ")
														   .append(s.toString()).toString();
						System.out.println(toPrint);
					}

					closeSocket(s);
					it.remove();
					continue;
				}
				else
				{
					// check if it is the same as the socket requested.
					boolean isSocketMatch = false;
					boolean isProxyMatch = false;
					String thisHostIp = sp.getHostIp();
					String thisHostName = sp.getHostName();
					String thisPort = sp.getPort();
					String thisType = sp.getConnectionType();
					
					if (thisType.equalsIgnoreCase(type))
					{
						if (	thisType.equalsIgnoreCase("N") || 
								thisType.equalsIgnoreCase("NS")
							)
						{
							if (	thisHostIp.equalsIgnoreCase(hostIp) &&
									thisPort.equalsIgnoreCase(port)
								)
							{
								isSocketMatch = true;
							}
						}

						if (	thisType.equalsIgnoreCase("P") || 
								thisType.equalsIgnoreCase("PS") ||
								thisType.equalsIgnoreCase("S4") || 
								thisType.equalsIgnoreCase("S4S") ||
								thisType.equalsIgnoreCase("S5") || 
								thisType.equalsIgnoreCase("S5S")
							)
						{
							if (	thisHostName.equalsIgnoreCase(hostName) &&
									thisPort.equalsIgnoreCase(port) &&
									sp.getProxyHost().equalsIgnoreCase(proxyHost) &&
									sp.getProxyPort().equalsIgnoreCase(proxyPort)
								)
							{
								isProxyMatch = true;
							}
						}
					}
					
					if(isSocketMatch || isProxyMatch)
					{
						if(HttpDebugFlags.httpDebug)
						{
							String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
															   .append(Thread.currentThread().getName())  
															   .append("[SocketList.getSocket] Type '")
															   .append(type)
															   .append("' socket found. Socket=")
															   .append(s.toString()).toString();
							System.out.println(toPrint);
						}

						// The entry is marked in use while the lock is still held, so a concurrent
						// caller cannot receive the same entry.
						sp.refreshTimestamp();
						sp.setAvailable(false);
						return sp;
					}
				}
			}
		}

		// create a new socket
		return getNewSocket(hostIp, proxyHost, port, hostName, proxyPort, proxyUser, proxyPassword, type);
	}


	/**
	 * getSocket with the host, its port and name first, then the proxy.
	 */
	public final SocketPack openSocket(String hostIp, String port, String hostName, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String type)
	{
		// This method takes proxyHost after hostName and reorders the arguments into getSocket's
		// order; mixing up the two orders silently swaps host name and proxy host.
		return getSocket(hostIp, proxyHost, port, hostName, proxyPort, proxyUser, proxyPassword, type);
	}


	/**
	 * Creates a new SocketPack and adds it to the list.
	 */
	private final synchronized SocketPack getNewSocket(String hostIp, String proxyHost, String port, String hostName, String proxyPort, String proxyUser, String proxyPassword, String type)
	{
		if(HttpDebugFlags.httpInfo)
		{
			String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
											   .append(Thread.currentThread().getName())  
											   .append("[SocketList.getNewSocket] Get New ")
											   .append(type)
											   .append(" socket").toString();
			System.out.println(toPrint);
		}

		Socket s = null;
		SocketPack socketPack = new SocketPack(	type,
												hostIp,
												hostName,
												port,
												proxyHost,
												proxyPort,
												proxyUser,
												proxyPassword);
		// This method is reached from getSocket while the lock is already held, which works
		// because Java monitors are reentrant.
		addSocket(socketPack);
		return socketPack;
	}


	/**
	 * Add a new socket to the list.
	 */
	private final synchronized void addSocket(SocketPack sp)
	{
		if(HttpDebugFlags.httpDebug)
		{
			String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
											   .append(Thread.currentThread().getName())  
											   .append("[SocketList.addNewSocket]")
											   .append("add new ")
											   .append(sp.getConnectionType())
											   .append(" socket ")
											   .append(sp.getSocket().toString()).toString();
			System.out.println(toPrint);
		}

		sockets.add(sp);
	}


	/**
	 * Update the availability status of a socket.
	 * Removes and closes a socket if an error occurs while checking it.
	 */
	private final synchronized void updateSocketAvailability(Socket s, boolean available)
	{
		if(s==null)
		{
			return;
		}

		Iterator it = sockets.iterator();
		SocketPack sp = null;

		while(it.hasNext())
		{
			sp = (SocketPack)it.next();
			Socket thisSocket = sp.getSocket();

			try
			{
				// Entries match on object identity plus the local port, and only the first
				// matching entry is updated.
				if(thisSocket == s && s.getLocalPort() == thisSocket.getLocalPort())
				{
					sp.setAvailable(available);
					break;
				}
			}
			catch(Exception ex)
			{
				// If reading the port or setting availability throws, that entry is removed and
				// its socket closed, and the scan continues.
				if(HttpDebugFlags.httpInfo)
				{
					String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
													   .append(Thread.currentThread().getName())  
													   .append("[Err][SocketList.updateSocketAvailability] Error=")
													   .append(ex.getMessage()).toString();
					System.out.println(toPrint);
				}
				it.remove();
				closeSocket(thisSocket);
			}
		}
	}


	/**
	 * Removes the first entry holding the given socket, closing it if requested.
	 */
	private final synchronized void removeSocket(Socket socket, boolean close)
	{
		// A null socket is ignored.
		if(socket==null)
		{
			return;
		}

		try
		{
			Iterator it = sockets.iterator();
			Socket thisSocket;
			SocketPack sp;

			while(it.hasNext())
			{
				sp = (SocketPack)it.next();
				thisSocket = sp.getSocket();
				// Only the first matching entry is removed; the close flag decides whether the
				// socket is also closed or only forgotten by the pool.
				if(thisSocket == socket && socket.getLocalPort() == thisSocket.getLocalPort())
				{
					if(HttpDebugFlags.httpDebug)
					{
						String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
														   .append(Thread.currentThread().getName())  
														   .append("[Socketlist.removeSocket] Removed Socket: ")
														   .append(socket).toString();
						System.out.println(toPrint);
					}
					if(close)
					{
						closeSocket(socket);
					}
					it.remove();
					break;
				}
			}
		}
		catch(Exception ex)
		{
			// Errors during removal are swallowed and reported only when HTTP debugging is on.
			if(HttpDebugFlags.httpDebug)
			{
				String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
												   .append(Thread.currentThread().getName())  
												   .append("[Err][Socketlist.removeSocket] Error=")
												   .append(ex.getMessage()).toString();
				System.out.println(toPrint);
			}
		}
	}


	/**
	 * Closes the given socket, ignoring errors on close.
	 */
	private final synchronized void closeSocket(Socket socket)
	{
		// Unlike removal and availability updates, closing rejects a null socket by throwing
		// NullPointerException.
		if(socket == null)
		{
			throw new NullPointerException("[http][closeSocket]Socket is null.");
		}
		else
		{
			try
			{
				socket.close();
			}
			catch(Exception ex)
			{
				if(HttpDebugFlags.httpDebug)
				{
					String toPrint = new StringBuffer().append(DateUtil.getTimestamp())
													   .append(Thread.currentThread().getName())  
													   .append("[Err][Socketlist.closeSocket] Socket=")
													   .append(socket).toString();
					System.out.println(toPrint);
				}
			}
		}
	}


	/**
	 * Static entry point that lets other classes call the private, synchronized removal.
	 */
	static final void doRemoveSocket(SocketPool pool, Socket socket, boolean close)
	{
		pool.removeSocket(socket, close);
	}


	/**
	 * Static entry point for handing a socket back, or marking it busy, through the private
	 * synchronized update.
	 */
	static final void doUpdateSocketAvailability(SocketPool pool, Socket socket, boolean available)
	{
		pool.updateSocketAvailability(socket, available);
	}
}
