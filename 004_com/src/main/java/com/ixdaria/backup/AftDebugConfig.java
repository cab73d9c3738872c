/*
 * Exposes a debug flag, read once when the interface is loaded, that is on only when the system
 * property equals "true" in any letter case.
 */
package com.ixdaria.backup;

public interface AftDebugConfig
{
	public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.db.aft.debug");
	public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);	
}
