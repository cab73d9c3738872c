package com.ixdaria.obc;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders Map.Entry objects by the natural ordering of their values; keys play no part, and a value
 * that isn't Comparable causes a ClassCastException.
 */
class EntryValueComparator implements Comparator
{
	private final SizeSummary owner;

	EntryValueComparator(final SizeSummary arg)
	{
		owner = arg;
	}

	public int compare(Object o1, Object o2)
	{
		Map.Entry entry1 = (Map.Entry) o1;
		Map.Entry entry2 = (Map.Entry) o2;
		return ((Comparable) entry1.getValue()).compareTo(entry2.getValue());
	}
}
