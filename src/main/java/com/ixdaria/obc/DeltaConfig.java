package com.ixdaria.obc;

/**
 * What the delta classes share: debugEnabled turns on their debug output, with the client's
 * debug property as elsewhere.
 */
public interface DeltaConfig
{
	public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));
}
