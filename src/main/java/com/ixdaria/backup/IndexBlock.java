package com.ixdaria.backup;

import java.io.EOFException;

/**
 * A block of 32768 entries of an AftIndexFile, 8 bytes each: the next offset and the data offset
 * as ints. Block n lies in the file after the 16-byte header and the hash table, at
 * n * 262144 bytes.
 */
class IndexBlock
{
	static final int ENTRY_COUNT = 32768;

	static final int ENTRY_SIZE = 8;

	private final AftIndexFile owner;

	private final int number;

	private byte[] data;

	IndexBlock(AftIndexFile owner, int number)
	{
		this.owner = owner;
		this.number = number;
		this.data = new byte[ENTRY_COUNT * ENTRY_SIZE];
	}

	/**
	 * With load, the block is read from the owner's open file.
	 */
	IndexBlock(AftIndexFile owner, int number, boolean load) throws EOFException
	{
		this(owner, number);
		if (load)
		{
			BlockRandomAccessFile file = AftIndexFile.getRandomAccessFile(owner);
			file.seek(getFilePosition());
			file.readFully(data);
		}
	}

	private final long getFilePosition()
	{
		return 16L + AftIndexFile.getBlockSize() * 4L + (long) number * ENTRY_COUNT * ENTRY_SIZE;
	}

	final void setEntry(int index, int next, long location)
	{
		int pos = index * ENTRY_SIZE;
		putInt(pos, next);
		putInt(pos + 4, (int) location);
	}

	/**
	 * The data offset is read as an unsigned int.
	 */
	final IndexEntry entryAt(int index)
	{
		int pos = index * ENTRY_SIZE;
		return new IndexEntry(getInt(pos), getInt(pos + 4) & 0xffffffffL);
	}

	final void writeTo(BlockRandomAccessFile file)
	{
		file.seek(getFilePosition());
		file.write(data);
	}

	final void release()
	{
		data = null;
	}

	private final void putInt(int pos, int value)
	{
		data[pos] = (byte) (value >>> 24);
		data[pos + 1] = (byte) (value >>> 16);
		data[pos + 2] = (byte) (value >>> 8);
		data[pos + 3] = (byte) value;
	}

	private final int getInt(int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}
}
