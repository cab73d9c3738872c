/*
 * Holds one int per block, sized by AftIndexFile.getBlockSize(), and reads or writes the whole
 * array as consecutive ints starting at byte offset 16 of the index file; setValue and getValue
 * index it by block number.
 */
package com.ixdaria.backup;

import java.io.EOFException;

class IntArrayRecord
{
	private int[]			values;
	private final AftIndexFile					schema;

	public IntArrayRecord(AftIndexFile aBlockIndexFile)
	{
		this.schema = aBlockIndexFile;
		this.values = new int[AftIndexFile.getBlockSize()];

		for (int i = 0; i < this.values.length; i++)
		{
			this.values[i] = 0;
		}
	}

	/**
	 * With isHeadRow the values are loaded from the index file at once, which can end in
	 * EOFException; otherwise all of them start at zero.
	 */
	public IntArrayRecord(AftIndexFile aBlockIndexFile, boolean isHeadRow) throws EOFException
	{
		this.schema = aBlockIndexFile;
		this.values = new int[AftIndexFile.getBlockSize()];

		if (isHeadRow)
		{
			readValues(AftIndexFile.getRandomAccessFile(this.schema));
		}
		else
		{
			for (int i = 0; i < this.values.length; i++)
			{
				this.values[i] = 0;
			}
		}
	}

	public final void setValue(int blockIndex, int blockOffset)
	{
		this.values[blockIndex] = blockOffset;
	}

	public final int getValue(int blockIndex)
	{
		return this.values[blockIndex];
	}

	private final void readValues(BlockRandomAccessFile dataFile) throws EOFException
	{
		dataFile.seek(16L);

		for (int i = 0; i < this.values.length; i++)
		{
			this.values[i] = dataFile.readInt();
		}
	}

	private final void writeValues(BlockRandomAccessFile dataFile)
	{
		dataFile.seek(16L);

		for (int i = 0; i < this.values.length; i++)
		{
			dataFile.writeInt(this.values[i]);
		}
	}

	/**
	 * Static way in to the private writer; it writes the same layout readValues reads, so both
	 * rely on the same block size.
	 */
	static final void writeValuesOf(IntArrayRecord aBlockLookupTable, BlockRandomAccessFile dataFile)
	{
		aBlockLookupTable.writeValues(dataFile);
	}
}
