package com.ixdaria.obc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads block keys from a stream; a leading marker block selects the
 * alternate record format for the remaining entries.
 */
public class ChunkedRecordReader extends FileList
{
	/**
	 * Stays -1 until a record is read inside the loop.
	 */
	private int mLastPriority = -1;

	public ChunkedRecordReader()
	{
		super(null, BinaryKey.COMPARATOR, BlockRecord.class);
	}
	
	public final int getLastPriority()	{ return mLastPriority; }

	/**
	 * Reads until end of stream. A leading key equal to BinaryKey.MIN is a marker: it is not
	 * stored, and it switches to ChunkPointer records. Running out of input, even on an empty
	 * stream or mid-record, ends the read without error.
	 */
	public final void readRecords(InputStream in) throws IOException
	{
		DataInputStream dis = new DataInputStream(in);
		boolean isNewFormat = false;
		try
		{
			BinaryKey chunkBlock = IdentifiedBlock.readFrom(dis);
			if (BinaryKey.MIN.equals(chunkBlock))
				isNewFormat = true;
			else
				add(chunkBlock);
	
			while (true)
			{
				BinaryKey block = isNewFormat? (BinaryKey) ChunkPointer.read(dis) :
					(BinaryKey) IdentifiedBlock.readFrom(dis);
				add(block);
				
				// Keeps the smallest index seen.
				int priority = block.getIndex();
				// Keep the lowest known priority.
				if (priority < mLastPriority || mLastPriority == -1)
					mLastPriority = priority;
			}
		}
		catch (EOFException successful)
		{
			return;
		}
	}
}
