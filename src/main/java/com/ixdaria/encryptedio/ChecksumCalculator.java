package com.ixdaria.encryptedio;

/**
 * A weak checksum of a block of data that can roll: the window moves one byte on.
 */
public interface ChecksumCalculator
{
	public void update(byte[] b, int off, int len);

	/** Adds the byte to the window; once the window is full, its oldest byte leaves it. */
	public void roll(byte b);

	public long getValue();

	public void reset();
}
