package com.ixdaria.obc;

/**
 * default access manager -- created without a policy and enabled
 *
 */
public class DefaultAccessManager extends AccessManager {
  public DefaultAccessManager() {
    super(null, true);
  }
}
