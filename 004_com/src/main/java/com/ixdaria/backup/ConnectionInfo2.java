/*
 * Holds six proxy-related strings. The no-argument constructor sets each one to an empty string
 * rather than null. The copy constructor reads the fields of another instance, so a null argument
 * throws NullPointerException.
 */
package com.ixdaria.backup;

class ConnectionInfo2
{
  String proxyHost;
  String proxyDomain;
  String proxyAuth;
  String proxyName;
  String proxyVersion;
  String proxyId;

  public ConnectionInfo2()
  {
    this.proxyHost = "";
    this.proxyDomain = "";
    this.proxyAuth = "";
    this.proxyName = "";
    this.proxyVersion = "";
    this.proxyId = "";
  }

  public ConnectionInfo2(ConnectionInfo2 other)
  {
    this(other.proxyHost, other.proxyDomain, other.proxyAuth, other.proxyName, other.proxyVersion, other.proxyId);
  }

  public ConnectionInfo2(String proxyHost, String proxyDomain, String proxyAuth, String proxyName, String proxyVersion, String proxyId)
  {
    this.proxyHost = proxyHost;
    this.proxyDomain = proxyDomain;
    this.proxyAuth = proxyAuth;
    this.proxyName = proxyName;
    this.proxyVersion = proxyVersion;
    this.proxyId = proxyId;
  }
}
