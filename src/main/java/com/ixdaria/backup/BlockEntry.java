package com.ixdaria.backup;

/**
 * A named entry of a TaggedDataBlock.
 */
public interface BlockEntry
{
	String getName();

	byte[] getBytes();

	/** The bytes the entry takes when written. */
	int getSize();
}
