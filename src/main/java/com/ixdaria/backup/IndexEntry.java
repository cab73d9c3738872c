package com.ixdaria.backup;

/**
 * An entry of an AftIndexFile hash chain: the offset of the next entry of the chain (0 ends it)
 * and the offset of the row in the data file.
 */
class IndexEntry
{
	private final int nextOffset;

	private final long dataOffset;

	IndexEntry(int nextOffset, long dataOffset)
	{
		this.nextOffset = nextOffset;
		this.dataOffset = dataOffset;
	}

	final int getNextOffset()
	{
		return nextOffset;
	}

	final long getDataOffset()
	{
		return dataOffset;
	}
}
