package com.ixdaria.backup;

/**
 * Debug output of the network classes, switched on by the system properties
 * com.ixdaria.backup.DebugConfig.debug and com.ixdaria.backup.DebugConfig.verbose ("true" in any
 * letter case), read once when the class loads.
 */
public interface DebugConfig
{
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.DebugConfig.debug"));

	public static final boolean DEBUG = debug;

	public static final boolean debugEnabled = debug;

	public static final boolean socketDebug = debug;

	public static final boolean traceExceptions = debug;

	/**
	 * More detail on top of the debug output.
	 */
	public static final boolean verbose = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.DebugConfig.verbose"));

	public static final boolean VERBOSE = verbose;
}
