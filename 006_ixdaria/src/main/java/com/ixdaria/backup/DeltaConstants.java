/*
 * A debug switch, read once from a system property and on only for a case-insensitive "true", plus
 * the block sizes that are accepted.
 */
package com.ixdaria.backup;

public interface DeltaConstants
{
	static final String debugProperty = System.getProperty("com.ixdaria.afc.delta.debug");

	static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	/**
	 * -1 means the default size; every other entry is a power of two.
	 */
	static final int validBlockSizes[] = { -1, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576 };
}
