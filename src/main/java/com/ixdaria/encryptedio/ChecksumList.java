package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The block checksums of a file's copy on the server, kept in ChecksumPair.COMPARATOR order once
 * prepared, so that pairs of one weak checksum lie together and can be binary searched.
 */
public class ChecksumList
{
	private static final Comparator KEY_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			long a = ((ChecksumPair) o1).getKey();
			long b = ((ChecksumPair) o2).getKey();
			return a < b ? -1 : a == b ? 0 : 1;
		}
	};

	private ArrayList pairs = new ArrayList();

	public void add(ChecksumPair pair)
	{
		pairs.add(pair);
	}

	/** The first pair, or null when there is none. */
	public ChecksumPair first()
	{
		return pairs.isEmpty() ? null : (ChecksumPair) pairs.get(0);
	}

	/** Sorts the pairs into the given list, which then holds them. */
	public void prepare(ArrayList sorted)
	{
		sorted.clear();
		sorted.addAll(pairs);
		Collections.sort(sorted, ChecksumPair.COMPARATOR);
		pairs = sorted;
	}

	public void clear()
	{
		pairs.clear();
	}

	public int size()
	{
		return pairs.size();
	}

	public Iterator iterator()
	{
		return pairs.iterator();
	}

	public Object get(int index)
	{
		return pairs.get(index);
	}

	/** The size of the smallest block; 0 when there is none. */
	public int getMinBlockSize()
	{
		int min = 0;
		for (int i = 0; i < pairs.size(); i++)
		{
			int size = ((ChecksumPair) pairs.get(i)).getSize();
			if (i == 0 || size < min)
			{
				min = size;
			}
		}
		return min;
	}

	/**
	 * The index of the pair equal to the given one between from and to (both included), or
	 * -(insertion point) - 1.
	 */
	public int binarySearch(ChecksumPair pair, int from, int to)
	{
		return search(pair, from, to, ChecksumPair.COMPARATOR);
	}

	/** As binarySearch, comparing the weak checksums only. */
	public int binarySearchKey(ChecksumPair pair, int from, int to)
	{
		return search(pair, from, to, KEY_ORDER);
	}

	private int search(ChecksumPair pair, int from, int to, Comparator order)
	{
		int i = Collections.binarySearch(pairs.subList(from, to + 1), pair, order);
		return i >= 0 ? from + i : i - from;
	}
}
