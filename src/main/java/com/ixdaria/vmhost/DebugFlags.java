package com.ixdaria.vmhost;

/**
 * Debug output of the VM host classes: on when the property com.ixdaria.afc.vmware.debug is
 * "true", in any case.
 */
interface DebugFlags
{
	static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.debug"));
}
