/*
 * Map entry with a Comparable key and a replaceable value. Two entries are equal when COMPARATOR
 * returns 0 for them.
 */
package com.ixdaria.obc;

import java.util.Comparator;
import java.util.Map;

public abstract class SortedEntry implements Map.Entry {
	public SortedEntry(Comparable key, Object value) { this.key = key; this.value = value; }
	public final Object getKey() { return key; }
	public final Object getValue() { return value; }
	/**
	 * Returns the value that was stored before the new one.
	 */
	public final Object setValue(Object value) {
		Object result = this.value;
		this.value = value;
		return result;
	}
	public final boolean equals(Object o) {
		// Objects that are not SortedEntry instances are never equal to an entry.
		if (o instanceof SortedEntry) return COMPARATOR.compare(this, o) == 0;
		return false;
	}

	/**
	 * Package access to the private key, for code that sorts or compares entries.
	 */
	static final Comparable keyOf(SortedEntry e) { return e.key; }

	// Basic data
	private Comparable key;
	private Object value;

	public static final Comparator COMPARATOR = new EntryKeyComparator();
}
