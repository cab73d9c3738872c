package com.ixdaria.obc;

/**
  Debug switch read from the system property "com.ixdaria.afc.net.rps.debug".
*/

public interface RpsConfig {
  /**
   * With AFC_DEBUG set and the property absent, debugging defaults to on.
   */
  boolean DEBUG =
      (LicenseFlags.AFC_DEBUG && System.getProperty("com.ixdaria.afc.net.rps.debug") == null) ? true :
      "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.rps.debug"));
}
