package com.ixdaria.backup;

/**
 * The index range [start, end) of the elements of a SortedList between two elements.
 */
public class IndexRange
{
	final int start;

	final int end;

	public IndexRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}
}
