/*
 * Holds one constant: whether the obx.net.AutoDiscovery.Debug system property is "true".
 */
package com.ixdaria.obc;

public interface AutoDiscovery3
{

	final public static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("obx.net.AutoDiscovery.Debug"));

}
