/*
 * Walks a circular doubly linked list of ListNode entries owned by a KeyValueCache, starting
 * beside its header sentinel and following next or previous links. next returns the node itself,
 * or null once the header comes round again.
 */
package com.ixdaria.backup;

import java.util.Iterator;

class EntryIterator implements Iterator
{
	private ListNode lastReturned;
	private ListNode nextEntry;
	private boolean ascending;

	final KeyValueCache owner;

	public EntryIterator(KeyValueCache owner, boolean ascending)
	{
		this.owner = owner;
		this.ascending = ascending;

		if (ascending)
			nextEntry = owner.header.next;
		else
			nextEntry = owner.header.previous;
	}

	public boolean hasNext()
	{
		if (nextEntry != owner.header && nextEntry != null) {
			return true;
		}
		else if (lastReturned != null) {
			nextEntry = (ascending) ? lastReturned.next : lastReturned.previous;
			return (nextEntry != owner.header && nextEntry != null);
		}
		return false;
	}

	public Object next()
	{
		if (hasNext()) {
			lastReturned = nextEntry;
			// Cleared so that hasNext recomputes it from lastReturned's current link.
			nextEntry = null;
			return lastReturned;
		}
		else
			return null;
	}

	public void remove()
	{
		if (lastReturned != null) { // Removes the last returned entry.
			// Computes nextEntry from lastReturned while that node is still linked.
			hasNext();
			owner.removeEntry(lastReturned);
		}
	}
}
