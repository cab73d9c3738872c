package com.ixdaria.vmhost;

/**
 * A value stored in a fixed binary form: written to bytes and read back from a buffer.
 */
public interface BinaryWritable
{
	public byte[] toBytes();

	public int getSerializedSize();

	/**
	 * Reads the value at indexOffset and returns the offset after it.
	 */
	public int fromBytes(byte[] buffer, int indexOffset, int length);
}
