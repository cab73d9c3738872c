/*
 * Client connection with defaults for timeout and credentials. connect opens a socket pack through
 * the inherited connector and registers the socket before returning the pack.
 */
package com.ixdaria.obc;

import java.net.SocketException;

public class RemoteConnection extends BaseConnection
{
  public RemoteConnection(String host, String port)
  {
    // Uses a timeout of 300000 and no user or password.
    this(host, port, 300000, null, null);
  }

  public RemoteConnection(String host, String port, int timeout, String user, String password)
  {
    super(host, port, null, null, timeout, user, password);
  }

  protected final synchronized SocketPack connect(String host, String port, String path)
    throws SocketException
  {
    // The proxy host and user are passed through, along with two empty strings and the tag S4.
    SocketPack socketPack = this.connector.openSocket(host, port, path, this.proxyHost, this.proxyUser, "", "", "S4");

    setSocket(socketPack.getSocket());

    return socketPack;
  }
}
