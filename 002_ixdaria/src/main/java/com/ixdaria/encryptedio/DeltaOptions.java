/*
 * Carries a delta run's block size and output stream. A block size of -1 means none was chosen:
 * setBlockSize stores -1 for -1 and for any size missing from validBlockSizes, getBlockSize then
 * reports 4096, and blockSizeForLength picks a size by length.
 */
package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.File;

public class DeltaOptions implements DeltaConstants
{
	private int blockSize;
	private DataOutputStream output;

	public DeltaOptions()
	{
		this(-1);
	}

	public DeltaOptions(int blockSize)
	{
		this(blockSize, (DataOutputStream) null);
	}

	public DeltaOptions(int blockSize, DataOutputStream output)
	{
		setBlockSize(blockSize);

		this.output = output;
	}

	public final void setBlockSize(int blockSize)
	{
		try
		{
			if (blockSize == -1)
			{
				this.blockSize = -1;
			}
			else
			{
				validateBlockSize(blockSize);
				this.blockSize = blockSize;
			}
		}
		catch (InvalidBlockSizeException e)
		{
			this.blockSize = -1;
		}
	}

	public final int getBlockSize()
	{
		// Unset reports 4096, so callers always get a positive block size.
		return (this.blockSize == -1) ? 4096 : this.blockSize;
	}

	public final int blockSizeForFile(File file)
	{
		return blockSizeForLength(file.length());
	}

	public final DataOutputStream getOutput()
	{
		return output;
	}

	public final int blockSizeForLength(long length)
	{
		if (this.blockSize != -1)
		{
			return this.blockSize;
		}

		// Above 8 GiB gives 16384, above 2 GiB 8192, else 4096; e.g. a 3 GiB file gets 8192.
		if (length > 8589934592L)
		{
			return 16384;
		}
		else if (length > 2147483648L)
		{
			return 8192;
		}
		else
		{
			return 4096;
		}
	}

	public final void validateBlockSize(int blockSize) throws InvalidBlockSizeException
	{
		for (int iIdx = 0; iIdx < validBlockSizes.length; iIdx++)
		{
			if (validBlockSizes[iIdx] == blockSize)
			{
				// Also stores the size on success; -1 is in the table and passes.
				this.blockSize = blockSize;

				return;
			}
		}

		throw new InvalidBlockSizeException(blockSize);
	}
}
