package com.ixdaria.obc;

import java.net.SocketException;

/**
 * a connection created with an interval parameter.
 *
 */
public class TimedConnection extends BaseConnection {
  /**
   * construct a connection with a default interval of 300000 milliseconds.
   *
   * @param host  the host name
   * @param user  the user name
   * @param password  the password for the user
   * @param product  the product name
   */
  public TimedConnection(String host, String user, String password,
      String product) {
    this(host, user, password, product, 300000, null, null);
  }

  /**
   * construct a connection with a specific interval.
   *
   * @param host  the host name
   * @param user  the user name
   * @param password  the password for the user
   * @param product  the product name
   * @param interval the interval in milliseconds
   * @param server the server
   * @param version  the version
   */
  public TimedConnection(String host, String user, String password,
      String product, int interval, String server, String version) {
    super(host, user, password, product, interval, server, version);

    this.timed = true;
  }

  protected final synchronized Response createConnection(String host,
      String user, String password) throws SocketException {
    Response response = null;

    response = this.client.connect(host, user, password, this.product,
                             this.interval, this.server, this.version, "P");

    setSessionId(response.getSessionId());

    return response;
  }

}
