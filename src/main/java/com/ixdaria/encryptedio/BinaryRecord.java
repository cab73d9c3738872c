package com.ixdaria.encryptedio;

/**
 * A record the tables store as bytes.
 */
public interface BinaryRecord
{
	/** Writes the record at offset (only counts when bytes is null); returns the index after it. */
	int write(byte[] bytes, int offset, int limit);

	int byteLength();

	/** Reads the record that write wrote at offset; returns the index after it. */
	int readBytes(byte[] bytes, int offset, int limit);
}
