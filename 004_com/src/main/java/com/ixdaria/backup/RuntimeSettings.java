/*
 * Holds constants read once when the interface is initialised. These are the platform file
 * separator, the OS name (empty when unset) and a fixed code array. It also holds debug switches,
 * each on only when its system property equals "true", ignoring case.
 */
package com.ixdaria.backup;

import java.io.File;

public interface RuntimeSettings {
    String fileSeparator = File.separator;
    String osName = System.getProperty("os.name", "");
    String[] typeCodes = {"T", "C", "F", "CD", "D", "I"};

    boolean clusterServer = "true".equalsIgnoreCase(System.getProperty("cluster.server"));
    boolean appendDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.bfs.append.debug"));
    boolean slowResponseDebug = "true".equalsIgnoreCase(System.getProperty("slowResponse.debug"));
    boolean loadBalancerAppendErrorDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.lb.append.error.debug"));
    boolean speedDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.rps.speed.debug"));
    boolean bfsDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));
    boolean bfsFlushDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.flush.debug"));
    boolean keepIndexDebug = "true".equalsIgnoreCase(System.getProperty("keepIndex.debug"));
}
