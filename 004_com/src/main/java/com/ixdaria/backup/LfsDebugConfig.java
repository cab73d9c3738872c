/*
 * The flag follows the system property when it is set, compared with "true" ignoring case, and the
 * platform debug default otherwise.
 */
package com.ixdaria.backup;

public interface LfsDebugConfig {
    boolean lfsDebug = PlatformFlags.debugDefault && System.getProperty("com.ixdaria.afc.io.lfs.debug") == null
                        ? true
                        : "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.io.lfs.debug"));
}
