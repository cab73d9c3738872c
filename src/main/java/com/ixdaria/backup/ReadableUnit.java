package com.ixdaria.backup;

/**
 * Marks the classes whose debug output is switched on by the system property
 * com.ixdaria.backup.ReadableUnit.debug ("true" in any letter case).
 */
public interface ReadableUnit
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.ReadableUnit.debug"));
}
