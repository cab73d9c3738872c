/*
 * Iterates over the data offsets stored for a key in an opened AftIndexFile. The constructor
 * hashes the key, takes the chain start from the header table, and follows each entry's next
 * offset until it reaches 0. It copies every data offset into chunks of 1024 longs without
 * comparing keys itself. hasNext and next then walk those offsets backwards, last collected first,
 * sharing the two-element cursor.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class IndexKeyIterator
			implements Iterator
{
	/**
	 * Chunks of 1024 long offsets; only the last chunk may be partly filled.
	 */
	private ArrayList entries;
	/**
	 * cursor[0] is the chunk index and cursor[1] is the number of used slots in that chunk.
	 */
	private int[] cursor;

	/**
	 * Constructor for IndexKeyIterator
	 */
	public IndexKeyIterator(AftIndexFile source, String key)
	{
		super();

		entries = new ArrayList(64);
		cursor = new int[2];

		cursor[0] = 0;
		cursor[1] = 0;

		if(AftDebugConfig.DEBUG)
		{
			StringBuffer sb = new StringBuffer();

			sb.append(DateUtil.getTimestamp()).append("[AFTIndexFile.IndexIterator<init>]");
			sb.append("[").append(AftIndexFile.getFile(source).getPath()).append("]");
			sb.append("Opening key '").append(key).append("'...");

			System.out.println(sb.toString());
		}

		// The source must be opened and not yet closed; either failure throws a RuntimeException.
		if(!AftIndexFile.isOpened(source))
		{
			StringBuffer sb = new StringBuffer();

			sb.append("[AFTIndexFile.IndexIterator<init>] '");
			sb.append(AftIndexFile.getFile(source).getPath()).append("' has not been opened");

			throw new RuntimeException(sb.toString());
		}

		if(AftIndexFile.isClosed(source))
		{
			StringBuffer sb = new StringBuffer();

			sb.append("[AFTIndexFile.IndexIterator<init>] '");
			sb.append(AftIndexFile.getFile(source).getPath()).append("' has been closed already");

			throw new RuntimeException(sb.toString());
		}

		try
		{
			int hash = AftIndexFile.computeHashFor(source, key);

			int listOffset = AftIndexFile.getHeaderTable(source).getValue(hash);

			// The first chunk exists from the start, so an empty chain (offset 0 at once) leaves
			// the cursor at 0,0 and makes hasNext false.
			long[] dataOffsets = new long[1024];
			entries.add(dataOffsets);

			while(listOffset != 0)
			{
				IndexEntry entry = AftIndexFile.getEntryFor(source, listOffset);

				// A new chunk is added only when a 1025th offset arrives; for example, 1030
				// offsets leave the cursor at 1,6.
				if(cursor[1] == 1024)
				{
					if(AftDebugConfig.DEBUG)
					{
						StringBuffer sb = new StringBuffer();

						sb.append(DateUtil.getTimestamp()).append("[AFTIndexFile.IndexIterator<init>]");
						sb.append("[").append(AftIndexFile.getFile(source).getPath()).append("]");
						sb.append("Adding data offset '").append(entries.size() * 1).append(
							"' to entry list.");

						System.out.println(sb.toString());
					}

					dataOffsets = new long[1024];

					entries.add(dataOffsets);
					cursor[0]++;
					cursor[1] = 0;
				}

				dataOffsets[cursor[1]++] = entry.getDataOffset();

				listOffset = entry.getNextOffset();
			}
		}
		catch(IOException ioe)
		{
			// Only the message is kept; the IOException is not attached as the cause.
			throw new RuntimeException(ioe.getMessage());
		}
		finally
		{
			if(AftDebugConfig.DEBUG)
			{
				StringBuffer sb = new StringBuffer();

				sb.append(DateUtil.getTimestamp()).append("[AFTIndexFile.IndexIterator<init>]");
				sb.append("[").append(AftIndexFile.getFile(source).getPath()).append("]");
				sb.append("Opened key '").append(key).append("'.");

				System.out.println(sb.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public final synchronized boolean hasNext()
	{
		// Both values at zero means every offset has been returned, so the chunks are released
		// here.
		if(cursor[0] == 0 && cursor[1] == 0)
		{
			entries.clear();

			return false;
		}

		// This step moves back into a full previous chunk, which is why hasNext must be called
		// before each next; for example, a cursor of 1,0 becomes 0,1024.
		if(cursor[1] == 0)
		{
			cursor[0]--;
			cursor[1] = 1024;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public final synchronized Object next()
	{
		// Decrements before reading, so from a cursor of 1,6 it returns the offset in slot 5,
		// boxed as a Long.
		long[] dataOffsets = (long[]) entries.get(cursor[0]);

		cursor[1]--;

		return new Long(dataOffsets[cursor[1]]);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public final void remove()
	{
	}

	public final void clearEntries()
	{
		entries.clear();
	}
}
