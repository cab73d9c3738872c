/*
 * Holds one client socket together with the host, port, proxy settings and connection type used to
 * open it. It also tracks an availability flag, a reusable flag and the last activity time. The
 * constructor opens the socket at once through createSocket, which picks direct, HTTP proxy or
 * SOCKS connections, with or without SSL, from the connection type code. Any connection error is
 * rethrown as a ConnectionFailedException. A pack counts as expired after 60 seconds without
 * touch.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.SSLSocket;

import java.net.Socket;

/**
 * <b>SocketPack</b> hold all the socket related information
 *
 */
public class SocketPack
{
  private Socket socket;

  private String hostIp;
  private String hostName;
  private String port;

  /**
   * Starts false; setting it true also clears reusable.
   */
  private boolean available;

  /**
   * Last activity time in milliseconds, set at construction or by touch and checked by isExpired.
   */
  private long lastActiveTime;

  private String connectionType;

  private String proxyHost;
  private String proxyPort;
  private String proxyUser;
  private String proxyPassword;

  /**
   * Starts true and is cleared whenever the pack is marked available.
   */
  private boolean reusable;
  
  public SocketPack(String connectionType, String sHostIP, String sHostname, String sPort,
      String sProxyHost, String sProxyPort, String sProxyUser, String sProxyPwd)
  {
    // Uses the current time as the initial activity time.
    this(connectionType, sHostIP, sHostname, sPort, sProxyHost, sProxyPort, sProxyUser, sProxyPwd,
        System.currentTimeMillis());
  }

  public SocketPack(String connectionType, String sHostIP, String sHostname, String sPort,
      String sProxyHost, String sProxyPort, String sProxyUser, String sProxyPwd, long lastAccessTime)
  {
    this.lastActiveTime = lastAccessTime;

    this.hostIp = sHostIP;
    this.hostName = sHostname;
    this.port = sPort;
    proxyHost = sProxyHost;
    proxyPort = sProxyPort;
    proxyUser = sProxyUser;
    proxyPassword = sProxyPwd;

    this.connectionType = connectionType;

    this.available = false;
    this.reusable = true;
    // Connecting happens inside the constructor, so a failed connection throws
    // ConnectionFailedException and no pack is created.
    this.socket = createSocket();
  }

  /**
   * Get availability of the socket
   * @return boolean
   */
  public final boolean isAvailable()
  {
    if (DebugConfig.socketDebug)
    {
      String message =
        DateUtil.getTimestampPrefix() + Thread.currentThread().getName() + "[SocketPack.isAvailable]"
            + " bAvailable=" + (available ? "true" : "false");
      System.out.println(message);
    }

    return available;
  }

  /**
   * Set availability of the socket
   * @param b the availability-boolean
   */
  public final void setAvailable(boolean b)
  {
    this.available = b;

    if (DebugConfig.socketDebug)
    {
      String message =
        DateUtil.getTimestampPrefix() + Thread.currentThread().getName() + "[SocketPack.setAvailable]"
            + " bAvailable=" + (this.available ? "true" : "false");
      System.out.println(message);
    }

    // Marking a pack available also marks it not reusable; marking it unavailable leaves the
    // reusable flag as it was.
    if (b)
    {
      setReusable(false);
    }
  }

  public final String getHostIp()
  {
    return hostIp;
  }

  public final String getHostName()
  {
    return hostName;
  }

  public final String getPort()
  {
    return port;
  }

  public final String getProxyHost()
  {
    return proxyHost;
  }

  public final String getProxyPort()
  {
    return proxyPort;
  }

  public final java.net.Socket getSocket()
  {
    return socket;
  }

  /**
   * Sets the last activated time of the socket
   */
  public final void touch()
  {
    lastActiveTime = System.currentTimeMillis();
  }

  public final String getConnectionType()
  {
    return connectionType;
  }

  public final boolean isReusable()
  {
    return reusable;
  }

  public final void setReusable(boolean reusable)
  {
    this.reusable = reusable;
  }

  /**
   * Connects to a socket with information contained in this class
   * @return Socket
   */
  public final java.net.Socket createSocket()
  {
    if (DebugConfig.socketDebug)
    {
      String message =
        DateUtil.getTimestampPrefix() + Thread.currentThread().getName()
            + "[SockPack.getNewSocket]Get New " + connectionType + " socket";
      System.out.println(message);
    }

    Socket socket = null;
    try
    {
      // Type codes are matched ignoring case. A code matching none of the branches returns null
      // without raising an error.
      if (connectionType.equalsIgnoreCase("N"))
      {
        // direct connection
        socket =
          new Socket(hostIp, Integer.parseInt(port));
      }
      else if (connectionType.equalsIgnoreCase("NS"))
      {
        // direct connection over SSL
        socket =
          SSLSocket.getInstance().getSSLSocket(hostIp, Integer.parseInt(port), hostName);
      }
      else if (connectionType.equalsIgnoreCase("P"))
      {
        // connection via http proxy machine
        socket =
          new Socket(proxyHost, Integer.parseInt(proxyPort));
      }
      else if (connectionType.equalsIgnoreCase("PS"))
      {
        // connection via http proxy machine over SSL
        socket =
          SSLSocket.getInstance().getSSLSocketThruProxy(hostIp, Integer.parseInt(port),
              proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName);
      }
      else if (connectionType.equalsIgnoreCase("S4"))
      {
        // connection via socks 4 proxy machine
        socket =
          IXProtocol.getSocketThruSocks(hostIp, Integer.parseInt(port),
              proxyHost, Integer.parseInt(proxyPort), "", "");
      }
      else if (connectionType.equalsIgnoreCase("S4S"))
      {
        // connection via socks 4 proxy machine over SSL
        socket =
          SSLSocket.getInstance().getSSLSocketThruSocks(hostIp, Integer.parseInt(port),
              proxyHost, Integer.parseInt(proxyPort), "", "", hostName);
      }
      else if (connectionType.equalsIgnoreCase("S5"))
      {
        // connection via socks 5 proxy machine
        socket =
          IXProtocol.getSocketThruSocks(hostIp, Integer.parseInt(port),
              proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);
      }
      else if (connectionType.equalsIgnoreCase("S5S"))
      {
        // connection via socks 5 proxy machine over SSL
        socket =
          SSLSocket.getInstance().getSSLSocketThruSocks(hostIp, Integer.parseInt(port),
              proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword, hostName);
      }
    }
    catch (Exception ex)
    {
      // A bad port number from Integer.parseInt is also caught and wrapped. The proxy password is
      // masked in the message.
      String message =
        "[Http.SocketPack.getNewSocket] Unable to connect to" + " sHostname='" + hostName + "'"
            + " sHostIP='" + hostIp + "'" + " port='" + port + "'" + " type='" + connectionType
            + "'" + " sProxyHost='" + proxyHost + "'" + " sProxyPort='" + proxyPort + "'"
            + " sProxyUser='" + proxyUser + "'" + " sProxyPwd='" + "********" + "'";
      ConnectionFailedException wrapped = new ConnectionFailedException(message, ex);
      if (DebugConfig.traceExceptions)
      {
        wrapped.printStackTrace();
      }
      // createSocket declares no checked exceptions, so ConnectionFailedException must be
      // unchecked and passes straight to the caller.
      throw wrapped;
    }
    return socket;
  }

  /**
   * Checks if the socket information is expired
   * @return boolean
   */
  private final boolean isExpired()
  {
    // Expired once more than 60,000 ms have passed since the last activity. For example, with
    // lastActiveTime at 1,000,000 ms, the pack is expired when the clock reads 1,060,001 ms or
    // later.
    return ((lastActiveTime + (60000)) < System.currentTimeMillis());
  }

  static final boolean isSocketExpired(SocketPack sockPack)
  {
    // Static access to the private expiry check.
    return sockPack.isExpired();
  }
}
