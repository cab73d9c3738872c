/*
 * Map entry with a Comparable key and a replaceable value, ordered by the shared
 * EntryKeyComparator.
 */
package com.ixdaria.backup;

import java.util.Comparator;
import java.util.Map;

public abstract class SortableEntry implements Map.Entry
{
	public static final Comparator comparator = new EntryKeyComparator();
	
	private Comparable key;
	
	private Object value;

	public SortableEntry(Comparable key, Object value)
	{
		this.key = key;
		this.value = value;
	}
	
	public final Object getKey()
	{
		return key;
	}

	public final Object getValue()
	{
		return value;
	}

	public final Object setValue(Object value)
	{
		Object oldValue = this.value;
		this.value = value;
		return oldValue;
	}
	
	/**
	 * Two entries are equal when the comparator returns 0, so entries with equal keys but
	 * different values count as equal.
	 */
	public final boolean equals(Object obj)
	{
		if (obj instanceof SortableEntry)
		{
			return comparator.compare(this, obj) == 0;
		}
		
		return false;
	}
	
	static final Comparable getKeyOf(SortableEntry a)
	{
		return a.key;
	}
}
