package com.ixdaria.backup;

/**
 * A released block (type 0). It has no body; its next block offset links it to the next free
 * block of the same unit length.
 */
class FreeBlock extends DataBlock
{
	public static final int DATA_SIZE = 0;

	public static final byte[] EMPTY_DATA = new byte[DATA_SIZE];

	public FreeBlock(BlockFile owner, long blockStart)
	{
		super(owner, blockStart, -1L, -1L, -1L, null);
	}

	public final int readBytes(byte[] buffer, int offset, int length)
	{
		return offset;
	}

	public final int getDataSize()
	{
		return DATA_SIZE;
	}

	public final byte getBlockType()
	{
		return 0;
	}

	protected final void onLoaded()
	{
	}
}
