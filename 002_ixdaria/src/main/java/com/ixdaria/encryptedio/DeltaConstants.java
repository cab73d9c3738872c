package com.ixdaria.encryptedio;

/**
 * Every size in validBlockSizes is a power of two, which the ring and alignment masks in
 * DeltaBuilder depend on.
 */
public interface DeltaConstants
{
	/**
	 * The property is read once when the interface is loaded, so later changes have no effect.
	 */
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.delta.debug");
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty); // "true".equalsIgnoreCase()
																																											// to
																																											// avoid
																																											// nullpointer
																																											// exception

	// block size is in IEC standard or JEDEC standard -- 1kb = 1024, 2048, 4096, 8192 etc.
	public static final int validBlockSizes[] = {
                                      -1,	// No fixed block size (which means 4KB will be used)
                                      1024, // 1k
                                      2048, // 2k
                                      4096, // 4k
                                      8192, // 8k
                                      16384, // 16k
                                      32768, // 32k
                                      65536, // 64k
                                      131072, // 128k
                                      262144, // 256k
                                      524288, // 512k
                                      1024 * 1024	// 1MB
	};
}
