/*
 * Keeps the header fields of a block file in memory and moves them to and from a fixed 166-byte
 * body. readBytes writes the fields in order, and onLoaded reads them back at the same offsets, so
 * those two methods and getDataSize must change together. The free list heads are indexed by unit
 * length.
 */
package com.ixdaria.backup;

import java.util.Arrays;

/**
 * The first block of a block file (type 1): tree height, order, block unit bit size, version,
 * whether keys are unique, record count, free block count, root offset and the head of the free
 * list of each unit length 1 to 16.
 */
class HeaderBlock extends DataBlock
{
	private short height;

	private short order;

	private byte blockUnitBitSize;

	private long version;

	private boolean unique;

	private long size;

	private int freeCount;

	private long rootOffset = -1L;

	/**
	 * There are 17 slots so that a unit length from 1 to 16 can index its head directly; slot 0 is
	 * never written or read, and every head starts at -1.
	 */
	private long[] freeListHeads = new long[17];

	public HeaderBlock(BlockFile owner, short height, short order, byte blockUnitBitSize, long version, boolean unique, long size, int freeCount)
	{
		super(owner, -1L, -1L, -1L, -1L, null);
		this.height = height;
		this.order = order;
		this.blockUnitBitSize = blockUnitBitSize;
		this.version = version;
		this.unique = unique;
		this.size = size;
		this.freeCount = freeCount;
		Arrays.fill(freeListHeads, -1L);
	}

	public final int readBytes(byte[] buffer, int offset, int length)
	{
		int i = SizeFormatter.putShort(height, buffer, offset, true);
		i = SizeFormatter.putShort(order, buffer, i, true);
		buffer[i++] = blockUnitBitSize;
		i = SizeFormatter.putLong(version, buffer, i, true);
		buffer[i++] = unique ? (byte) 1 : (byte) 0;
		i = SizeFormatter.putLong(size, buffer, i, true);
		// freeCount is stored in 8 bytes, and onLoaded narrows it back to an int.
		i = SizeFormatter.putLong(freeCount, buffer, i, true);
		i = SizeFormatter.putLong(rootOffset, buffer, i, true);
		for (int n = 1; n <= 16; n++)
		{
			i = SizeFormatter.putLong(freeListHeads[n], buffer, i, true);
		}
		return i;
	}

	public final int getDataSize()
	{
		// That is 166 bytes: two shorts, two single bytes, four longs and 16 list heads.
		return 2 + 2 + 1 + 8 + 1 + 8 + 8 + 8 + 16 * 8;
	}

	public final byte getBlockType()
	{
		return 1;
	}

	protected final void onLoaded()
	{
		byte[] data = concatData();
		int i = 0;
		height = SizeFormatter.getShort(data, i, true);
		// The byte offsets are: order at 2, unit bit size at 4, version at 5, unique at 13, size
		// at 14, free count at 22, root at 30, and list heads from 38 to 165.
		order = SizeFormatter.getShort(data, i += 2, true);
		blockUnitBitSize = data[i += 2];
		version = SizeFormatter.getLong(data, i += 1, true);
		unique = data[i += 8] == 1;
		size = SizeFormatter.getLong(data, i += 1, true);
		freeCount = (int) SizeFormatter.getLong(data, i += 8, true);
		rootOffset = SizeFormatter.getLong(data, i += 8, true);
		i += 8;
		for (int n = 1; n <= 16; n++, i += 8)
		{
			freeListHeads[n] = SizeFormatter.getLong(data, i, true);
		}
	}

	public final int getHeight()
	{
		return height;
	}

	public final short getOrder()
	{
		return order;
	}

	public final short getBlockBitSize()
	{
		return order;
	}

	public final byte getBlockUnitBitSize()
	{
		return blockUnitBitSize;
	}

	public final int getBlockUnitSize()
	{
		// For example, a unit bit size of 9 gives a unit of 512 bytes.
		return 1 << blockUnitBitSize;
	}

	public final boolean isUnique()
	{
		return unique;
	}

	public final int getSize()
	{
		return (int) size;
	}

	public final int getFreeCount()
	{
		return freeCount;
	}

	public final long getRoot()
	{
		return rootOffset;
	}

	public final long getRootOffset()
	{
		return rootOffset;
	}

	public final long getTreeRootOffset()
	{
		return rootOffset;
	}

	public final void setRoot(long rootOffset)
	{
		this.rootOffset = rootOffset;
	}

	public final void setTreeRootOffset(long rootOffset)
	{
		this.rootOffset = rootOffset;
	}

	public final long getFreeListHead(byte unitLength)
	{
		// A unitLength above 16 or below 0 throws ArrayIndexOutOfBoundsException.
		return freeListHeads[unitLength];
	}

	public final void setFreeListHead(long blockStart, byte unitLength)
	{
		freeListHeads[unitLength] = blockStart;
	}
}
