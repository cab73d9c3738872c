package com.ixdaria.backup;

import java.util.LinkedList;

/**
 * The path of tree nodes a search walked: setValue pushes, getValue pops, getOldValue peeks at
 * the top, and isEnabled is true once the stack is empty.
 */
class NodeStackImpl implements ValueHolder
{
	private LinkedList items = new LinkedList();

	public final void setValue(Object obj)
	{
		items.addLast(obj);
	}

	public final Object getValue()
	{
		return items.isEmpty() ? null : items.removeLast();
	}

	public final Object getOldValue()
	{
		return items.isEmpty() ? null : items.getLast();
	}

	public final int getCount()
	{
		return items.size();
	}

	public final boolean isEnabled()
	{
		return items.isEmpty();
	}
}
