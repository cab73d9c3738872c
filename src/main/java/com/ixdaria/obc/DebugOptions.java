package com.ixdaria.obc;

/**
 * Debug switches of the client: on with the same setting as DebugAware.DEBUG.
 */
public class DebugOptions
{
	public static boolean enabled = DebugAware.DEBUG;
}
