package com.ixdaria.obc;

/**
 * A checksum kept over a window of bytes: fed a block at a time, read, and started again.
 */
public interface ChecksumCalculator
{
	public long checksum();

	public void reset();

	public void update(byte[] buf, int off, int len);
}
