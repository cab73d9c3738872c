package com.ixdaria.obc;

import java.io.DataOutputStream;
import java.io.File;

/**
 * The in-file delta block size of a backup set (-1 for automatic), and the stream the new
 * checksums of a file go to while its delta is built.
 */
public class BlockSizeSetting
{
	/** The automatic block size stays between 1 KB and 1 MB, the sizes a set can be given. */
	private static final int MIN_AUTO_BLOCK_SIZE = 1024;
	private static final int MAX_AUTO_BLOCK_SIZE = 1048576;

	private final int blockSize;
	private final DataOutputStream out;

	public BlockSizeSetting(int blockSize)
	{
		this(blockSize, null);
	}

	public BlockSizeSetting(int blockSize, DataOutputStream out)
	{
		this.blockSize = blockSize;
		this.out = out;
	}

	public final int getBlockSize()
	{
		return blockSize;
	}

	public final DataOutputStream getOutputStream()
	{
		return out;
	}

	/**
	 * The set's block size, or when automatic the power of two nearest above the square root of
	 * the length, so a file has about as many blocks as bytes in a block.
	 */
	public final int getBlockSizeForLength(long length)
	{
		if (blockSize > 0)
			return blockSize;
		int size = MIN_AUTO_BLOCK_SIZE;
		long root = (long) Math.sqrt((double) length);
		while (size < root && size < MAX_AUTO_BLOCK_SIZE)
			size <<= 1;
		return size;
	}

	public final int getBlockSizeFor(File file)
	{
		return getBlockSizeForLength(file.length());
	}
}
