/*
 * Pulls items from a DataTree lazily: hasNext takes a fresh AbstractItemSource from the tree's
 * source, has readItem fill it from the current key, and holds it until next returns it.
 */
package com.ixdaria.obc;

import java.util.Iterator;

/**
 * Iterates over the items of a DataTree.
 * 
 */

public class TreeIterator implements Iterator
{
	private DataTree tree;

	private AbstractItemSource nextNode = null;

	private long lastKey;

	public TreeIterator(DataTree tree)
	{
		this.tree = tree;
		lastKey = 16L;
	}

	public synchronized final boolean hasNext()
	{
		if (nextNode != null)
			return true;

		// The key stays -1 once readItem returned -1, ending iteration.
		if (lastKey == -1L)
			return false;

		if (tree.getLength() <= lastKey)
			return false;

		try
		{
			AbstractItemSource next = (AbstractItemSource) DataTree.getSource(tree).next();
			lastKey = tree.readItem(lastKey, next);
			if (lastKey == -1L)
			{
				return false;
			}

			nextNode = next; // stash in nextNode
			return true;
		}
		catch (Exception e)
		{
			// Only the exception's message survives the rethrow.
			throw new RuntimeException(e.getMessage());
		}
	}

	public synchronized final Object next()
	{
		if (hasNext())
		{
			AbstractItemSource node = nextNode;
			// Clearing the stash makes the following hasNext read a new item; exhaustion yields
			// null, not an exception.
			nextNode = null;
			return node;
		}
		else
			return null;
	}

	public final void remove()
	{}

	public final void finalize() throws Throwable
	{
		super.finalize();
	}
}
