/*
 * Holds the block size and the output stream for delta generation. A stored -1 means "not set":
 * getBlockSize then reports 4096, and blockSizeFor picks a size from the file length.
 */
package com.ixdaria.backup;

import java.io.DataOutputStream;
import java.io.File;

public class DeltaOptions implements DeltaConstants
{
	/** The block size for the delta compression. */
	private int blockSize;

	/** The stream for writing delta operations generated. */
	private DataOutputStream output;

	public DeltaOptions()
	{
		this(-1);
	}

	public DeltaOptions(final int blockSize)
	{
		this(blockSize, null);
	}

	public DeltaOptions(final int blockSize, final DataOutputStream output)
	{
		this.setBlockSize(blockSize);

		// The two shorter constructors leave this null.
		this.output = output;
	}

	public final void setBlockSize(final int blockSize)
	{
		try
		{

			if (blockSize == -1)
				this.blockSize = -1;
			else
			{
				this.validateBlockSize(blockSize);
				this.blockSize = blockSize;
			}
		}
		catch (InvalidBlockSizeException ibse)
		{
			// An invalid size is swallowed and falls back to the default rather than failing.
			this.blockSize = -1;
		}
	}

	public final int getBlockSize()
	{
		// DeltaBuilder masks offsets with this value minus one, which works because 4096 and every
		// accepted size is a power of two.
		return this.blockSize == -1 ? 4096 : this.blockSize;
	}

	public final int blockSizeFor(final File file)
	{
		return this.blockSizeFor(file.length());
	}

	public final DataOutputStream getOutput()
	{
		return this.output;
	}

	public final int blockSizeFor(final long fileSize)
	{
		// For example, with no size set, a 3 GiB file exceeds 2147483648 and gets 8192, while
		// anything above 8589934592 gets 16384.
		if (this.blockSize != -1)
			return this.blockSize;
		else if (fileSize > 8589934592L)
			return 16384;
		else if (fileSize > 2147483648L)
			return 8192;
		else
			return 4096;
	}

	public final void validateBlockSize(final int blockSize) throws InvalidBlockSizeException
	{
		for (int i = 0; i < validBlockSizes.length; i++)
		{
			if (validBlockSizes[i] == blockSize)
			{
				// This also stores the size, so a direct call changes these options.
				this.blockSize = blockSize;
				return;
			}
		}

		throw new InvalidBlockSizeException(blockSize);
	}
}
