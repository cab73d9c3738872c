package com.ixdaria.obc;

/**
 * Shared debug switch of the log and file classes, on with -Dcom.ixdaria.afc.debug=true.
 */
public interface DebugAware
{
	public final static boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug"));
}
