package com.ixdaria.backup;

/**
 * The debug switch of the backup server discovery (MulticastDiscovery, VendorRequest).
 */
public interface DiscoveryListener
{
	public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.net.discovery.debug");

	/**
	 * On only when the property is "true" in any case; unset means off.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);
}
