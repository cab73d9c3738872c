/*
 * Reads three JVM system properties once, at class load: two boolean switches and a library path.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkConfig {
  public static final boolean traceFlag = "true".equalsIgnoreCase(System
      .getProperty(""));

  public static final boolean debugFlag = "true".equalsIgnoreCase(System
      .getProperty(""));

  public static final String libraryPathProperty = System.getProperty("");

}
