/*
 * BlockDB switches, each read once from a system property when the interface loads and true only
 * for the text "true" in any case. Debug also turns on enabled, verbose, info and change, while
 * performance depends only on its own property. The interface also holds the ASCII digit bytes and
 * a magic byte sequence.
 */
package com.ixdaria.obc;

public interface DebugFlags
{
	static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.debug");
	static final boolean debug = "true".equalsIgnoreCase(debugProperty);
	static final boolean enabled = debug;
	static final boolean verbose = debug;

	static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.info");
	static final boolean info = debug || "true".equalsIgnoreCase(infoProperty);

	static final String changeProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.change");
	static final boolean change = debug || "true".equalsIgnoreCase(changeProperty);

	static final String performanceProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.performance");
	static final boolean performance = "true".equalsIgnoreCase(performanceProperty);
	
	public static final byte[] digits = new byte[] { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9' };
	public static final int	       digitCount = digits.length;

	static final byte[] magicBytes = "IxdariaBDB".getBytes();
}
