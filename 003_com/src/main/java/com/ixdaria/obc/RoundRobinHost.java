/*
 * Resolves all addresses of a host name and steps through them in a ring, starting at a random
 * one. nextAddress advances until the ring returns to where the round began, then gives null.
 * resetIndex or getCurrentAddress(false) starts a new round.
 */
package com.ixdaria.obc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

public class RoundRobinHost
{
  private static SecureRandom random = new SecureRandom();
  private String hostName;
  private InetAddress[] addresses;
  private int index;
  private int lastIndex;

  public RoundRobinHost(String hostName)
    throws UnknownHostException
  {
    this.hostName = hostName;
    this.addresses = InetAddress.getAllByName(hostName);
    // Math.abs of the remainder keeps the start index within 0 to length-1.
    this.index = Math.abs(random.nextInt() % this.addresses.length);
    this.lastIndex = -1;
  }

  public final String getHostName()
  {
    return this.hostName;
  }

  public final String getCurrentAddress(boolean keepRound)
  {
    if (!keepRound)
    {
      this.lastIndex = -1;
    }
    return this.addresses[this.index].getHostAddress();
  }

  public final void resetIndex()
  {
    this.lastIndex = -1;
  }

  public final String nextAddress()
  {
    // With a single address there is nothing to move to, so null is returned at once.
    if (this.addresses.length == 1) {
      return null;
    }

    // lastIndex records where this round began; e.g. with 3 addresses starting at 1, calls return
    // address 2, then 0, then 1, then null.
    if (this.lastIndex == -1)
      this.lastIndex = this.index;
    else if (this.lastIndex == this.index) {
      return null;
    }

    this.index = ((this.index + 1) % this.addresses.length);

    return this.addresses[this.index].getHostAddress();
  }
}
