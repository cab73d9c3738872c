package com.ixdaria.obc;

/**
 * Rolling checksum over a sliding window of bytes.
 */
public class RollingChecksum implements ChecksumCalculator, ByteUpdater
{
	/**
	 * This variable is a mask that determines to which element of the array to
	 * apply the latest change on.
	 */
	private final int windowMask;

	/** This variable represents the current window. */
	private byte[] window;

	/** This variable represents the start offset of the current window. */
	private long start;

	/** This variable represents the end offset of the current window. */
	private long end;

	/** Running sum of the bytes in the window. */
	private long sum1;

	/** Running sum of the successive values of sum1. */
	private long sum2;

	/**
	 * Constructs a new <code>RollingChecksum</code>.
	 * @param windowSize size of the window in bytes
	 */
	public RollingChecksum(int windowSize)
	{
		// The window size must be a power of two, because windowMask is used in place of a modulo.
		// With size 8 the mask is 7, and offset 10 maps to slot 2.
		window = new byte[windowSize];

		windowMask = window.length - 1;

		reset();
	}

	/**
	 * Gets the checksum of this object.
	 * @return the checksum
	 */
	final public long checksum()
	{
		long shifted1 = sum1 << 16;
		long shifted2 = sum2 << 16;

		// Keeps only the low 32 bits of each sum, laid out from the top as sum2 high, sum1 high,
		// sum2 low, sum1 low. With sum1 0x00010002 and sum2 0x00030004 the result is
		// 0x0003000100040002.
		return 0xffff000000000000L & (shifted2 << 16) | 0x0000ffff00000000L & shifted1 | 0x00000000ffff0000L & shifted2 | 0x000000000000ffffL & sum1;
	}

	/**
	 * Resets this object.
	 */
	final public void reset()
	{
		start = 0;
		sum2 = 0;
		sum1 = 0;
		// An end of start minus one means the window is empty. The window is full once end minus
		// start reaches window.length minus 1.
		end = -1;
	}

	/**
	 * Updates this object.
	 * @param b byte to update with
	 */
	final public void update(byte b)
	{
		// Still filling, so nothing leaves the window. Bytes are added as signed values from -128
		// to 127.
		if (end - start < window.length - 1)
		{
			sum1 += b;
			sum2 += sum1;
		}
		else
		{
			// The slot of the oldest byte, which is the one leaving the window.
			int i = (int) (start & windowMask);

			sum1 = sum1 - window[i] + b;

			// Windows of 64K or more skip subtracting the outgoing byte's weighted share
			if (window.length >= 64 * 1024)
			{
				sum2 += sum1;
			}
			else
			{
				// Once the window is full, (end - start) + 1 equals the window length, so this
				// removes the outgoing byte at its full weight.
				sum2 = sum2 - ((end - start) + 1) * window[i] + sum1;
			}

			start++;
		}

		end++;

		// Overwrite the byte
		int i = (int) (end & windowMask);

		// When the window is full, this slot is the one the outgoing byte occupied, so the new
		// byte replaces it.
		window[i] = b;
	}

	/**
	 * Updates this object.
	 * @param buf buffer to update with
	 * @param off offset to start from, inclusive
	 * @param len number of bytes to update
	 */
	final public void update(byte[] buf, int off, int len)
	{
		int stop = off + len;

		if (end - start < window.length - 1)
		{
			inner_loop:
			for (int i = off; i < stop && i < buf.length; i++)
			{
				if (end - start >= window.length - 1)
				{
					// The window filled part way through the buffer, so the rest goes through the
					// full-window branch.
					update(buf, i, stop - i);

					break inner_loop;
				}

				sum1 += buf[i];
				sum2 += sum1;
				end++;

				// Overwrite the byte
				int e = (int) (end & windowMask);

				window[e] = buf[i];
			}
		}
		else
		{
			for (int i = off; i < stop && i < buf.length; i++)
			{
				int s = (int) (start & windowMask);

				sum1 = sum1 - window[s] + buf[i];

				// Windows of 64K or more skip subtracting the outgoing byte's weighted share
				if (window.length >= 64 * 1024)
				{
					sum2 += sum1;
				}
				else
				{
					sum2 = sum2 - ((end - start) + 1) * window[s] + sum1;
				}

				start++;
				end++;

				// Overwrite the byte
				int e = (int) (end & windowMask);

				window[e] = buf[i];
			}
		}
	}

	/**
	 * Checks for equality with the given object.
	 * @param o object to check against
	 * @return <code>true</code> if equal; <code>false</code> otherwise
	 */
	final public boolean equals(Object o)
	{
		// Compares only the two sums, not the window bytes or offsets. The argument must be a
		// RollingChecksum.
		return ((RollingChecksum) o).sum1 == sum1 && ((RollingChecksum) o).sum2 == sum2;
	}
}
