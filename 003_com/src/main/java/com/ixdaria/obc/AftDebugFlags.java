/*
 * Debug switch read once from a system property, case-insensitive "true".
 */
package com.ixdaria.obc;

public interface AftDebugFlags
{
	static final String debugProperty = System.getProperty("com.ixdaria.afc.db.aft.debug"); 
	static final boolean debug = "true".equalsIgnoreCase(debugProperty);
}
