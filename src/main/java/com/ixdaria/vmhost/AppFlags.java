package com.ixdaria.vmhost;

/**
 * Settings of the running system, read once when the class loads.
 */
public class AppFlags
{
	public static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

	/** Set when Java may use less than 128 MB, so buffers are kept smaller. */
	public static final boolean LOW_MEMORY = Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;

	/** The explorers sort folder entries the alternate way; the switch is the engine's. */
	public static final boolean USE_ALTERNATE_SORT = com.ixdaria.encryptedio.AppConfig.USE_ALTERNATE_SORT;
}
