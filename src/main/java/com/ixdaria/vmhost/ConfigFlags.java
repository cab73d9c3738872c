package com.ixdaria.vmhost;

/**
 * The operating system this program runs on.
 */
class ConfigFlags
{
	static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

	static final boolean isLinux = System.getProperty("os.name", "").startsWith("Linux");
}
