package com.ixdaria.obc;

/**
 * The unit type bytes of a delta file and the debug switch its readers and writers share. A delta
 * file is a header unit, then use and append units, then a close unit.
 */
public interface DeltaElement
{
	public static final int HEADER = 0;

	public static final int APPEND = 1;

	public static final int USE = 2;

	public static final int CLOSE = 3;

	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.delta.debug"));
}
