package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in the order of its comparator: add puts an element after those equal to it, and
 * indexOf finds an element equal to the one given by that order.
 */
public class FileList extends ArrayList
{
	private final Comparator comparator;

	public FileList(Comparator comparator)
	{
		this.comparator = comparator;
	}

	public boolean add(Object o)
	{
		int low = 0;
		int high = size();
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			if (comparator.compare(get(mid), o) <= 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		super.add(low, o);
		return true;
	}

	/**
	 * @return the index of an element the comparator finds equal to o, or a negative number
	 */
	public int indexOf(Object o)
	{
		int i = Collections.binarySearch(this, o, comparator);
		return i < 0 ? -1 : i;
	}
}
