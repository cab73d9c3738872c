/*
 * Replaces the host part of a host[:port] string with its resolved IP address, keeping any suffix
 * from the last colon on.
 */
package com.ixdaria.obc;

import java.net.InetAddress;

public class HostAddressResolver
{
  public static final String resolveHost(String address)
  {
    if ((address == null) || ("".equals(address))) {
      return address;
    }
    String host = address;
    String portSuffix = "";
    int colonIndex = host.lastIndexOf(":");
    if (colonIndex != -1)
    {
      // Example: "srv:8080" splits into host "srv" and suffix ":8080", so the result is the
      // resolved address followed by ":8080".
      portSuffix = host.substring(colonIndex);
      host = host.substring(0, colonIndex);
    }
    try
    {
      InetAddress inetAddress = InetAddress.getByName(host);
      address = new StringBuffer().append(inetAddress.getHostAddress()).append(portSuffix).toString();
    }
    catch (Exception e) {}
    return address;
  }
}
