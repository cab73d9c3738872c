package com.ixdaria.encryptedio;

/**
 * Where a stored block of a BlockRandomAccessFile lies in the file, and its stored length.
 */
class BlockInfo
{
	final BlockRandomAccessFile file;

	final long offset;

	final int length;

	BlockInfo(BlockRandomAccessFile file, long offset, int length)
	{
		this.file = file;
		this.offset = offset;
		this.length = length;
	}
}
