package com.ixdaria.obcs;

/**
 * Debug output of the scheduler: on when the property com.ixdaria.obcs.sch.GenericScheduler.debug is "true" in any case.
 */
public class DebugOptions
{
	public static boolean enabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.GenericScheduler.debug"));
}
