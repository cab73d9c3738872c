package com.ixdaria.obc;

import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates over the entries of a DataTree that have a given key in an index.
 */
class KeyEntryIterator implements Iterator
{
	private final Iterator found;

	KeyEntryIterator(DataTree tree, Index index, String key)
	{
		try
		{
			found = tree.find(index, key).iterator();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public boolean hasNext()
	{
		return found.hasNext();
	}

	public Object next()
	{
		return found.next();
	}
}
