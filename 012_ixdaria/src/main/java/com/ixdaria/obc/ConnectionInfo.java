package com.ixdaria.obc;

/**
 * model class encapsulating connection parameters.
 *
 */
public class ConnectionInfo {
  private String host;

  private String user;

  private String password;

  private String path;

  private boolean secure;

  /**
   * construct an object to hold the connection parameters; the string
   * values are trimmed.
   *
   * @param host  host name
   * @param user  user name
   * @param password the user password
   * @param path the path
   * @param secure  flag to indicate if connection is secure
   */
  public ConnectionInfo(String host, String user, String password, String path,
      boolean secure) {
    this.host = host.trim();
    this.user = user.trim();
    this.password = password.trim();
    this.path = path.trim();
    this.secure = secure;
  }

  public final String getHost() {
    return host;
  }
}
