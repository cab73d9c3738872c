package com.ixdaria.backup;

import java.net.SocketException;

/**
 ** Handles the communication to a remote server across a SOCKS4 proxy.
 **/
public class Socks4Connection
  extends SocksConnectionBase
{
  /**
   ** Creates a socks4 socket connection with a timeout of 300000
   ** milliseconds.
   **
   ** @param  socksHost          the host name of the Socks proxy used.
   ** @param  socksPort          the connection port used to connect to
   **                            the given Socks proxy host.
   */
  public Socks4Connection(String socksHost, String socksPort)
  {
    // 300000 ms is a five-minute timeout, with no proxy credentials.
    this(socksHost, socksPort, 300000, null, null);
  }

  /**
   ** Creates a socketed connection to a remote host across a
   ** configured proxy.
   **
   ** @param  socksHost          the proxy host name to tunnel the
   **                            connection through.
   ** @param  socksPort          the proxy host port to tunnel the
   **                            connection through.
   ** @param  noData             the timeout in milliseconds.
   ** @param  principal          the user name with which the proxy can
   **                            be logged on.
   ** @param  secret             the password that must present to the
   **                            proxy to be logged on.
   */
  public Socks4Connection(String socksHost, String socksPort, int noData, String principal, String secret)
  {
    super(socksHost, socksPort, null, null, noData, principal, secret);
  }

  /**
   ** Opens a socket across the socks4 connection.
   **
   ** @param  proxy             passed on to the socket factory.
   ** @param  proxyIp           passed on to the socket factory.
   ** @param  localHost         passed on to the socket factory.
   **
   ** @throws SocketException   if the socket cannot be created.
   */
  protected final synchronized SocketPack createSocks4Connection
    (String proxy
    ,String proxyIp
    ,String localHost
    ) throws SocketException
  {

    // Passes empty strings for the user name and password, whatever principal and secret were
    // given to the constructor.
    SocketPack sp = socketFactory.createSocket(proxy, proxyIp, localHost, socksHost, socksPort, "", "", "S4");

    // remember the connected socket
    setSocket(sp.getSocket());

    // return the socks4 compatible socket acquired
    return sp;
  }
}
