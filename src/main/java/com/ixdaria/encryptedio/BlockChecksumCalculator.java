package com.ixdaria.encryptedio;

/**
 * The rolling checksum of a window of blockSize bytes (a power of two): two running sums, of the
 * bytes and of the first sum, each kept to 16 bits and given as (sum2 << 16) | sum1.
 */
public class BlockChecksumCalculator implements ChecksumCalculator
{
	private final byte[] window;

	private final int mask;

	private long count;

	private int sum1;

	private int sum2;

	public BlockChecksumCalculator(int blockSize)
	{
		window = new byte[blockSize];
		mask = blockSize - 1;
		reset();
	}

	public void update(byte[] b, int off, int len)
	{
		for (int i = off; i < off + len; i++)
		{
			roll(b[i]);
		}
	}

	public void roll(byte b)
	{
		int slot = (int) (count & mask);
		if (count >= window.length)
		{
			// the oldest byte leaves: it was added to sum2 once for each byte of the window
			int old = window[slot] & 0xff;
			sum1 -= old;
			sum2 -= window.length * old;
		}
		window[slot] = b;
		sum1 += b & 0xff;
		sum2 += sum1;
		count++;
	}

	public long getValue()
	{
		return ((long) (sum2 & 0xffff) << 16) | (sum1 & 0xffff);
	}

	public void reset()
	{
		count = 0;
		sum1 = 0;
		sum2 = 0;
	}
}
