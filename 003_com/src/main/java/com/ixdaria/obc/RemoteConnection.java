package com.ixdaria.obc;

import java.net.SocketException;

public class RemoteConnection extends BaseConnection
{
  /**
   * Uses a default timeout of 300000 and no user or password.
   */
  public RemoteConnection(String paramHost, String paramPort)
  {
    this(paramHost, paramPort, 300000, null, null);
  }

  public RemoteConnection(String paramHost, String paramPort, int paramTimeout, String paramUser, String paramPassword)
  {
    super(paramHost, paramPort, null, null, paramTimeout, paramUser, paramPassword);
  }

  /**
   * Synchronized so concurrent connects cannot interleave with setSocket. The socket is stored
   * before the pack is returned.
   */
  protected final synchronized SocketPack connect(String paramHost, String paramPort, String paramPath)
    throws SocketException
  {
    SocketPack localSocketPack = this.connector.openSocket(paramHost, paramPort, paramPath, this.proxyHost, this.proxyUser, "", "", "S4");

    setSocket(localSocketPack.getSocket());

    return localSocketPack;
  }
}
