/*
 * Walks a LinkedNodeList by index, fetching each value from the list's tree head with getNode, so
 * each step descends the tree. nextIndex is the cursor between elements, and lastIndex is the
 * element that remove and set act on. remove and add refresh the expected modification count, so
 * only changes made outside this iterator make checkModCount throw.
 */
package com.ixdaria.backup;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A list iterator of a LinkedNodeList. A change made to the list other than through this iterator
 * gives ConcurrentModificationException.
 */
class LinkedNodeListIterator implements ListIterator
{
	private final LinkedNodeList list;

	private int nextIndex;

	/** The index last returned by next or previous, or -1. */
	private int lastIndex = -1;

	private int expectedModCount;

	LinkedNodeListIterator(LinkedNodeList list, int index)
	{
		this.list = list;
		this.nextIndex = index;
		this.expectedModCount = LinkedNodeList.getModCount(list);
	}

	private final void checkModCount()
	{
		if (LinkedNodeList.readModCount(list) != expectedModCount)
			throw new ConcurrentModificationException();
	}

	public final boolean hasNext()
	{
		return nextIndex < list.size();
	}

	public final Object next()
	{
		checkModCount();
		if (!hasNext())
			throw new NoSuchElementException("No element at index " + nextIndex);
		lastIndex = nextIndex++;
		return LinkedNodeList.getHead(list).getNode(lastIndex).getValue();
	}

	public final boolean hasPrevious()
	{
		return nextIndex > 0;
	}

	public final Object previous()
	{
		checkModCount();
		if (!hasPrevious())
			throw new NoSuchElementException("Already at the start of the list");
		lastIndex = --nextIndex;
		return LinkedNodeList.getHead(list).getNode(lastIndex).getValue();
	}

	public final int nextIndex()
	{
		return nextIndex;
	}

	public final int previousIndex()
	{
		return nextIndex - 1;
	}

	public final void remove()
	{
		checkModCount();
		if (lastIndex < 0)
			throw new IllegalStateException();
		list.remove(lastIndex);
		// After next, lastIndex is nextIndex - 1 and the cursor moves back; after previous they
		// are equal and it stays. For example, next at index 2 leaves nextIndex 3, and remove then
		// drops index 2 and sets nextIndex to 2.
		if (lastIndex < nextIndex)
			nextIndex--;
		lastIndex = -1;
		expectedModCount = LinkedNodeList.getModCount(list);
	}

	public final void set(Object o)
	{
		checkModCount();
		if (lastIndex < 0)
			throw new IllegalStateException();
		list.set(lastIndex, o);
	}

	public final void add(Object o)
	{
		checkModCount();
		list.add(nextIndex++, o);
		// Clearing lastIndex makes a following remove or set throw until next or previous is
		// called again.
		lastIndex = -1;
		expectedModCount = LinkedNodeList.getModCount(list);
	}
}
