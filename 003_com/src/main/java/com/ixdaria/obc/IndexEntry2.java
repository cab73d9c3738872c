package com.ixdaria.obc;

/**
 * Representation of each entry in the index.
 * The previous index and the high bits of the data offset share one int;
 * the low 32 bits of the data offset are kept in another.
 */
class IndexEntry2
{
	private int prevIdx = 0;

	private int dataOffset = 0;

	private final TableOwner indexFile;

	/**
	 * Both ints are stored as given, so they must already be packed.
	 */
	public IndexEntry2(TableOwner indexFile, int prevIdx, int dataOffset)
	{
		this.indexFile = indexFile;

		this.prevIdx = prevIdx;
		this.dataOffset = dataOffset;
	}

	public IndexEntry2(TableOwner indexFile, int prevIdx, long dataOffset)
	{
		this.indexFile = indexFile;

		setPrevIdx(prevIdx);
		setDataOffset(dataOffset);
	}

	/**
	 * Set the index to the prevIndex, of the current entry of the index
	 * @param iNewPrevIdx
	 */
	public final void setPrevIdx(int iNewPrevIdx)
	{
		if (iNewPrevIdx > 3221225472L)
		{
			throw new RuntimeException("[AFTIndexFile.Entry.setPrevIdx] iNewPrevIdx='" + Integer.toHexString(iNewPrevIdx) + "'"
					+ "\tgreater than " + "DELETED_MASK='" + Long.toHexString(3221225472L) + "' not allowed");
		}

		// Keeps the top two bits, which belong to the data offset, and takes the low 30 bits of
		// the new index.
		prevIdx = (int) ( (prevIdx & 0xc0000000) | (iNewPrevIdx & 0x3fffffff));
	}

	public final int getPrevIdx()
	{
		if (prevIdx == 0)
		{
			return 0;
		}

		return prevIdx & 0x3fffffff;
	}

	public final void setDataOffset(long lNewDataOffset)
	{
		if (lNewDataOffset > 17179869183L)
		{
			throw new RuntimeException("[AFTIndexFile.Entry.setDataOffset] lDataOffset='" + Long.toHexString(lNewDataOffset) + "'"
					+ "\tgreater than " + "MAX_DATA_OFFSET='" + Long.toHexString(17179869183L)
					+ "' not allowed");
		}

		dataOffset = (int) (lNewDataOffset & 0xffffffffL);

		// Bits 32 and 33 of the offset move to bits 30 and 31 of prevIdx. For example, 0x300000005
		// stores dataOffset 5 and sets 0xC0000000.
		prevIdx = (int) ( (prevIdx & 0x3fffffff | (lNewDataOffset >> 2) & 0xc0000000L));
	}

	public final long getDataOffset()
	{
		// Example: prevIdx 0xC0000001, shifted and masked, gives 0x300000000, and with dataOffset
		// 5 the result is 0x300000005.
		long lDataOffset = dataOffset & 0xffffffffL
				| ((long) prevIdx << 2 & 0x300000000L);

		return lDataOffset;
	}

	/**
	 * Peeks at the iPrevIdx field of the entry
	 * @param entry Entry
	 * @return iPrevIdx
	 */
	final static int peekPrevIdx(IndexEntry2 entry)
	{
		// Returns the packed value, including the offset bits.
		return entry.prevIdx;
	}

	/**
	 * Peeks at the dataOffset field of the entry
	 * @param entry Entry
	 * @return dataOffset
	 */
	final static int peekDataOffset(IndexEntry2 entry)
	{
		return entry.dataOffset;
	}
}
