package com.ixdaria.obc;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.SSLSocket;

import java.net.Socket;

/**
 * Class for creating socket for user to pick and use
 */
public class SocketPack
{
	private Socket socket;    			// Socket handle
	private String hostIp; 		  	// IP address of host
	private String hostName;    		// Name of host
	private String port;          	// Host port
	private boolean available;   			// Socket is free
	private long lastUsedTime;  			// Time (millisecs) of last use
	private String connectionType;  		// Connection type
	private String proxyHost;      	// Proxy host address
	private String proxyPort;      	// Proxy host port
	private String proxyUser;      	// Proxy login user
	private String proxyPassword;  	// Proxy login password
	private boolean ready;					// set to false once the socket is made available

	/**
	 * Constructor for creating socket stamped with the current time
	 */
	public SocketPack(
		String connectionType,
		String hostIp,
		String hostName,
		String port,
		String proxyHost,
		String proxyPort,
		String proxyUser,
		String proxyPassword)
	{
	    // Stamps the pack with the current time as its last use.
	    this(connectionType, hostIp, hostName, port,
	         proxyHost, proxyPort, proxyUser, proxyPassword,
	         System.currentTimeMillis());
	}

	public SocketPack(
		String connectionType,
		String hostIp,
		String hostName,
		String port,
		String proxyHost,
		String proxyPort,
		String proxyUser,
		String proxyPassword,
		long timestamp)
	{
		this.lastUsedTime = timestamp;
		this.hostIp = hostIp;
		this.hostName = hostName;
		this.port = port;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.connectionType = connectionType;
		// A new pack starts in use and ready. Making it available clears ready.
		this.available = false;
		this.ready = true;
		// Must stay the last step, because createSocket reads every field assigned above and the
		// socket is opened here in the constructor.
		this.socket = createSocket();
	}
	/**
	 * Check socket is available
	 */
	public final boolean isAvailable()
	{
		if (HttpDebugFlags.httpDebug)
			System.out.println(DateUtil.getTimestamp()
				+ Thread.currentThread().getName() +
				"[SocketPack.isAvailable] bAvailable=" +
				(available? "true": "false"));
		return this.available;
	}

	/**
	 * Set this socket available
	 */
	public final void setAvailable(boolean bAvailable)
	{
		this.available = bAvailable;
		if (HttpDebugFlags.httpDebug)
			System.out.println(DateUtil.getTimestamp()
				+ Thread.currentThread().getName() +
				"[SocketPack.setAvailable] bAvailable=" +
				(available? "true": "false"));
		// Only becoming available clears ready; setAvailable(false) leaves ready as it is.
		if (bAvailable)
			setReady(false);
		return;
	}

	/**
	 * Get the Host IP address
	 * @return String - Host IP address
	 */
	public final String getHostIp()
	{
	    return hostIp;
	}

	/**
	 * Get the Host Name
	 * @return String - Host Name
	 */
	public final String getHostName()
	{
	    return hostName;
	}

	/**
	 * Get the Host Port
	 * @return String - Port
	 */
	public final String getPort()
	{
	    return port;
	}

	/**
	 * Get the Proxy Host
	 * @return String - Proxy host address
	 */
	public final String getProxyHost()
	{
	    return proxyHost;
	}

	/**
	 * Get the Proxy Port
	 * @return String - Proxy host port
	 */
	public final String getProxyPort()
	{
	    return proxyPort;
	}

	/**
	 * Get socket object
	 * @return Socket
	 */
	public final Socket getSocket()
	{
		return this.socket;
	}

	/**
	 * Refresh socket use timestamp to current system time
	 */
	public final void refreshTimestamp()
	{
		this.lastUsedTime = System.currentTimeMillis();
	}

	/**
	 * Get connection type
	 */
	public final String getConnectionType()
	{
		return connectionType;
	}

	/**
	 * Get ready
	 */
	public final boolean isReady()
	{
		return ready;
	}

	/**
	 * Set ready
	 */
	public final void setReady(boolean ready)
	{
		this.ready = ready;
	}

	/**
	 * Get new socket for connecting to host
	 * @return New socket
	 */
	public final Socket createSocket()
	{
		Socket rc = null;
		if (HttpDebugFlags.httpDebug)
			System.out.println(DateUtil.getTimestamp() +
				Thread.currentThread().getName() +
				"[SockPack.getNewSocket]Get New " +
				connectionType + " socket");
		try
		{
	    // The type code is matched case-insensitively; a code matching none of the branches leaves
	    // the socket null. A null type throws inside the try and is reported like a failed
	    // connection.
	    if (connectionType.equalsIgnoreCase("N"))
	    {
	    	// Normal
				rc = new Socket(hostIp, Integer.parseInt(port));
	    }
	    else if (connectionType.equalsIgnoreCase("NS"))
	    {
	    	// SSL
				rc = SSLSocket.getInstance().getSSLSocket(hostIp, Integer.parseInt(port), hostName);
	    }
	    else if (connectionType.equalsIgnoreCase("P"))
	    {
	    	// Proxy
				rc = new Socket(proxyHost, Integer.parseInt(proxyPort));
	    }
	    else if (connectionType.equalsIgnoreCase("PS"))
	    {
	    	// Proxy SSL
				rc = SSLSocket.getInstance().getSSLSocketThruProxy(hostIp, Integer.parseInt(port),
	                proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName);
	    }
	    else if (connectionType.equalsIgnoreCase("S4"))
	    {
	    	// Socks 4
				rc = IXProtocol.getSocketThruSocks(hostIp, Integer.parseInt(port),
	                 proxyHost, Integer.parseInt(proxyPort), "", "");
	    }
	    else if (connectionType.equalsIgnoreCase("S4S"))
	    {
	    	// Socks 4 SSL/TLS
				rc = SSLSocket.getInstance().getSSLSocketThruSocks(hostIp, Integer.parseInt(port),
	                 proxyHost, Integer.parseInt(proxyPort), "", "", hostName);
	    }
	    else if (connectionType.equalsIgnoreCase("S5"))
	    {
	    	// Socks 5
				rc = IXProtocol.getSocketThruSocks(hostIp, Integer.parseInt(port),
	                 proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);
	    }
	    else if (connectionType.equalsIgnoreCase("S5S"))
	    {
	    	// Socks 5 SSL/TLS
				rc = SSLSocket.getInstance().getSSLSocketThruSocks(hostIp, Integer.parseInt(port),
	                 proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName);
			}
		}
		catch (Exception e)
		{
			// Any failure lands here, including a port that is not a number, and becomes a
			// SocketConnectException. The proxy password is always masked as "****".
			SocketConnectException ece = new SocketConnectException(new StringBuffer()
				.append("[Http.SocketPack.getNewSocket] ")
				.append("Unable to connect to sHostname='")
				.append(hostName)
				.append("'")
				.append(" sHostIP='").append(hostIp).append("'")
				.append(" port='").append(port).append("'")
				.append(" type='").append(connectionType).append("'")
				.append(" sProxyHost='").append(proxyHost).append("'")
				.append(" sProxyPort='").append(proxyPort).append("'")
				.append(" sProxyUser='").append(proxyUser).append("'")
				.append(" sProxyPwd='").append("****").append("'")
				.toString(), e);
			if (HttpDebugFlags.httpInfo)
				ece.printStackTrace();
			// Rethrown without being declared by this method
			throw rethrow(ece);
		}
		// Null when the connection type matched no branch.
		return rc;
	}

	private final boolean isExpired()
	{
		// Expired only when more than 60000 ms have passed since last use. With lastUsedTime 1000,
		// it is stale once the clock passes 61000; at exactly 61000 it is not.
		return (60000L + lastUsedTime
		        < System.currentTimeMillis())? true: false;
	}

	/**
	 * Check if this socket has been expired
	 * @param sockPack socket to check
	 * @return True if time since last used exceed timeout value
	 */
	final static boolean isStale(SocketPack sockPack)
	{
	    // Stale means the same as expired: more than 60000 ms since the last refreshTimestamp or
	    // construction.
	    return sockPack.isExpired();
	}

	/**
	 * The unchecked cast to T is erased, so any Throwable, checked or not, leaves here without a
	 * throws clause. The RuntimeException return type lets callers write "throw rethrow(e)" so the
	 * compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
