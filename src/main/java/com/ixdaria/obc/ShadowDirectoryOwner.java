package com.ixdaria.obc;

/**
 * The debug switch of the shadow (snapshot) file classes, read from a system property at class load.
 */
public interface ShadowDirectoryOwner
{
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ShadowDirectory.debug"));
}
