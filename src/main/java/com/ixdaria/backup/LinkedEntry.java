package com.ixdaria.backup;

/**
 * An entry of AbstractLinkedMap: sorted by key in the map's node list and linked in order of use,
 * newest first, in a ring through the map's sentinel. The timestamp is the time of the last use.
 */
class LinkedEntry extends SortableEntry
{
	LinkedEntry prev;

	LinkedEntry next;

	private long timestamp = System.currentTimeMillis();

	LinkedEntry(Comparable key, Object value)
	{
		super(key, value);
	}

	LinkedEntry(Comparable key, Object value, LinkedEntry prev, LinkedEntry next)
	{
		super(key, value);
		this.prev = prev;
		this.next = next;
	}

	final long getTimestamp()
	{
		return timestamp;
	}

	final void updateTimestamp()
	{
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Takes this entry out of the ring; its neighbours are joined.
	 */
	final void unlink()
	{
		if (prev != null)
			prev.next = next;
		if (next != null)
			next.prev = prev;
		prev = next = null;
	}

	/**
	 * Puts the entry right after this one and marks it as just used.
	 */
	final void linkAfter(LinkedEntry entry)
	{
		entry.prev = this;
		entry.next = next;
		next.prev = entry;
		next = entry;
		entry.updateTimestamp();
	}

	public final int hashCode()
	{
		Object key = getKey();
		return key == null ? 0 : key.hashCode();
	}
}
