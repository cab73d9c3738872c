/*
 * Collects, at construction, every data offset stored under one key of an opened index file and
 * then returns them as Long values through the Iterator interface. The key's hash gives the first
 * index entry, and entries are followed through their previous-index links until an offset of 0.
 * Offsets are stored in blocks of 1024 longs, with cursor[0] as the block number and cursor[1] as
 * the filled count. Reading runs backwards from the last offset collected to the first, so hasNext
 * must come before each next.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class IndexKeyIterator implements Iterator
{
	private ArrayList keys = new ArrayList(64);
	/**
	 * cursor[0] is the current block index and cursor[1] the number of slots filled in it, which
	 * is also the read position counted down by next.
	 */
	private int[] cursor = new int[2];

	public IndexKeyIterator(TableOwner owner, String key)
	{
		if (AftDebugFlags.debug)
			System.out.println(DateUtil.getTimestamp() + 
					"[AFTIndexFile.IndexIterator<init>]" + 
					"[" + TableOwner.getFile(owner).getPath() + "]" + 
					"Opening key '" + key + "'...");
	
		// The owner must be opened and not yet closed; otherwise a RuntimeException is thrown
		// before anything is read.
		if (!TableOwner.isOpened(owner))
			throw new RuntimeException("[AFTIndexFile.IndexIterator<init>] '" + 
					TableOwner.getFile(owner).getPath() + "' has not been opened");
		
		if (TableOwner.isClosed(owner))
			throw new RuntimeException("[AFTIndexFile.IndexIterator<init>] '" + 
					TableOwner.getFile(owner).getPath() + "' has been closed already");

		try
		{
			int hash = TableOwner.hashKey(owner, key);

			long[] iterX = new long[1024];
			keys.add(iterX);

			// An offset of 0 ends the chain, so a key with no entries leaves cursor at {0,0} and
			// hasNext returns false at once.
			for (int offset = TableOwner.getHashTable(owner).getFirstIndex(hash); offset != 0;)
			{
				IndexEntry2 ie = TableOwner.readEntry(owner, offset);

				// For example, the 1024th offset fills block 0; the 1025th starts block 1 and
				// leaves cursor at {1,1}.
				if (cursor[1] == 1024)
				{
					if (AftDebugFlags.debug)
						System.out.println(DateUtil.getTimestamp() + 
								"[AFTIndexFile.IndexIterator<init>]" + 
								"[" + TableOwner.getFile(owner).getPath() + "]" + 
								"Adding data offset '" + keys.size() * 1 + 
								"' to entry list.");
					
					iterX = new long[1024];
					keys.add(iterX);
					cursor[0]++;
					cursor[1] = 0;
				}

				long ptr = ie.getDataOffset();
				iterX[cursor[1]++] = ptr;
				offset = ie.getPrevIdx();
			}
		}
		catch (IOException e)
		{
			// Read failures are rethrown unchecked, keeping only the message text.
			throw new RuntimeException(e.getMessage());
		}
		finally
		{
			if (AftDebugFlags.debug)
				System.out.println(DateUtil.getTimestamp() + 
						"[AFTIndexFile.IndexIterator<init>]" + 
						"[" + TableOwner.getFile(owner).getPath() + "]" + 
						"Opened key '" + key + "'.");
		}
	}

	public final void remove()
	{}// removal is not supported

	/**
	 * Decrements before reading, so it relies on hasNext having moved to the previous block when
	 * the current one is drained; for example, cursor {1,0} becomes {0,1024} in hasNext, and next
	 * then reads slot 1023.
	 */
	public final synchronized Object next()
	{
		int index = cursor[0];
		long[] iterX = (long[]) keys.get(index);
		cursor[1]--;
		long offset = iterX[cursor[1]];
		return new Long(offset);
	}

	public final synchronized boolean hasNext()
	{
		// At {0,0} every offset has been returned, and the block list is emptied.
		if (cursor[0] == 0 && cursor[1] == 0)
		{
			keys.clear();
			return false;
		}
		if (cursor[1] == 0)
		{
			cursor[0]--;
			cursor[1] = 1024;
		}
		return true;
	}

	public final void clear()
	{
		keys.clear();
	}
}
