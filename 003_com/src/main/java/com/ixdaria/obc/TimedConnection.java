package com.ixdaria.obc;

import java.net.SocketException;

public class TimedConnection extends BaseConnection {
  /**
   * Constructor with a connection timeout of five minutes.
   *
   * @param userName User name to use as login to host
   * @param password User password
   * @param accessId Access id
   * @param skey     Secret key
   */
  public TimedConnection(String userName, String password, String accessId, String skey) {
    // 5 * 60 * 1000 = 300000 ms; no host name or IP is given.
    this(userName, password, accessId, skey, 5 * 60 * 1000, null, null);
  }

  /**
   * Constructor.
   *
   * @param userName User name to use as login to host
   * @param password User password
   * @param accessId Access id
   * @param skey     Secret key
   * @param timeout  Connection timeout (in milliseconds)
   * @param hostName Host name
   * @param hostIp   Host IP address
   */
  public TimedConnection(String userName, String password, String accessId, String skey, int timeout, String hostName, String hostIp) {
    super(userName, password, accessId, skey, timeout, hostName, hostIp);
    // This is set after the base constructor returns, so code run inside that constructor still
    // sees the default.
    timedMode = true;
  }

  /**
   * Connect to the remote server (timed mode).
   *
   * @return Server response object
   */
  protected final synchronized SocketPack createConnection(String userName, String password, String accessId) throws SocketException {
    // Timed connections pass "P" to the socket factory. The socket is stored before the pack is
    // returned.
    SocketPack socketPack = socketFactory.connect(userName, password, accessId, secretKey, timeout, hostName, hostIp, "P");
    setSocket(socketPack.getSocket());
    return socketPack;
  }
}
