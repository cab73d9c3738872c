/*
 * Reads three HTTP logging switches from system properties once, when the interface is loaded;
 * turning on debug also turns on the other two.
 */
package com.ixdaria.obc;

public interface HttpDebugFlags
{
    public static final boolean httpDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.debug"));
    public static final boolean httpInfo = httpDebug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.info"));
    public static final boolean httpIpAliasDebug = httpDebug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.ipalias.debug"));
    
}
