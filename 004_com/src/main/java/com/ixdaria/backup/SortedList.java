/*
 * List and SortedSet over a linked node list kept in ascending comparator order, with no two
 * elements comparing equal. Lookups and insertions go through searchRange, a binary search that
 * returns the index when found or -(insertionPoint + 1) when not. add places new elements at their
 * insertion point and rejects duplicates. The positional set and add(int, Object) accept only an
 * element that fits strictly between its neighbours. Range queries build new lists rather than
 * views.
 */
package com.ixdaria.backup;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Spliterators;

public class SortedList
implements List, SortedSet
{
	public static final Comparator defaultComparator = new StringComparator();
	private Comparator comparator;
	private LinkedNodeList elements;

	/**
	 * A comparator is required, so the no-argument constructor always throws.
	 */
	private SortedList()
	{
		throw new RuntimeException("[SortedList.init] A comparator must be provided for SortedList");
	}

	public SortedList(Comparator comparator)
	{
		this(null, comparator, 256);
	}

	public SortedList(Collection elements, Comparator comparator)
	{
		this(elements, comparator, 256);
	}

	public SortedList(Collection elements, Comparator c, int numSamples)
	{
		comparator = c;

		// Another SortedList is already in order, so its elements go to the node list in one step;
		// any other collection goes through add one by one, which drops nulls and duplicates, and
		// a null collection leaves the list empty.
		if((elements instanceof SortedList))
		{
			this.elements = new LinkedNodeList(elements);
		}
		else
		{
			this.elements = new LinkedNodeList();
			addAll(elements);
		}
	}

	public final Object first()
	{
		// On an empty list first and last give null instead of throwing.
		return isEmpty() ? null : get(0);
	}

	public final Object last()
	{
		return isEmpty() ? null : get(size() - 1);
	}

	public final SortedSet headSet(Object toElement)
	{
		return subSet(null, toElement);
	}

	public final SortedSet tailSet(Object fromElement)
	{
		return subSet(fromElement, null);
	}

	public final SortedSet subSet(Object fromElement, Object toElement)
	{
		// A new list with this comparator, so later changes to either list do not reach the other.
		SortedList result = new SortedList(comparator);

		int start = fromElement == null ? 0 : findIndex(fromElement);
		// A missing bound maps to its insertion point, and a null bound means an open end. The end
		// is exclusive. E.g. on [a,c,e], from "b" to "e" gives [c].
		start = fromElement == null ? 0 : start < 0 ? -start - 1 : start;

		int end = toElement == null ? size() : findIndex(toElement);
		end = toElement == null ? size() : end < 0 ? -end - 1 : end;

		for(int i = start; i < end; i++)
		{
			result.add(get(i));
		}

		return result;
	}

	public final Comparator comparator()
	{
		return comparator;
	}

	/**
	 * List and SortedSet both give a spliterator; this one walks the list in its order.
	 */
	public final Spliterator spliterator()
	{
		return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.DISTINCT);
	}

	public final Iterator iterator()
	{
		return elements.iterator();
	}

	public final ListIterator listIterator()
	{
		return elements.listIterator();
	}

	public final ListIterator listIterator(int from)
	{
		return elements.listIterator(from);
	}

	public final int size()
	{
		return elements.size();
	}

	public final boolean isEmpty()
	{
		return elements.isEmpty();
	}

	public final IndexRange getIndexRange(Object fromElement, Object toElement, int startIndex, int endIndex)
	{
		// An inverted pair of elements or of indexes gives null, as does a range that holds no
		// element.
		if ((comparator.compare(fromElement, toElement) > 0) || (startIndex > endIndex))
		{
			return null;
		}

		int start = searchRange(fromElement, startIndex, endIndex);
		start = fromElement == null ? 0 : start < 0 ? -start - 1 : start;

		if (start > endIndex)
		{
			return null;
		}

		int end = searchRange(toElement, startIndex, endIndex);
		end = toElement == null ? size() : end < 0 ? -end - 1 : end;

		if ((start < 0) || (start >= end))
		{
			return null;
		}

		// The result is clamped into startIndex..endIndex.
		return new IndexRange(Math.max(start, startIndex), Math.min(end, endIndex));
	}

	public final boolean contains(Object o)
	{
		return indexOf(o) >= 0;
	}

	public final int indexOf(Object o)
	{
		return indexOfInRange(o, 0, Integer.MAX_VALUE);
	}

	public final int indexOfInRange(Object key, int min, int max)
	{
		int index = searchRange(key, min, max);
		return index < 0 ? -1 : index;
	}

	public final int lastIndexOf(Object o)
	{
		// Elements are unique, so the first index is also the last.
		return indexOf(o);
	}

	public final Object[] toArray()
	{
		return elements.toArray();
	}

	public final Object[] toArray(Object[] a)
	{
		return elements.toArray(a);
	}

	public final Object get(int index)
	{
		return elements.get(index);
	}

	public final Object higherElement(Object anObject)
	{
		int i = findIndex(anObject);
		// When found at i this gives the next element; when absent it gives the element at the
		// insertion point. E.g. on [a,c,e], "c" gives e, "b" gives c and "e" gives null.
		int next = i < 0 ? -i - 1 : i + 1;

		return next >= elements.size() ? null : elements.get(next);
	}

	public final boolean add(Object e)
	{
		if(e == null)
		{
			return false;
		}

		// E.g. on [a,c,e], adding "d" finds -3, insertion point 2, giving [a,c,d,e]; adding "c"
		// finds 1 and returns false.
		int index = findIndex(e);

		if (index < 0)
		{
			elements.add(-index - 1, e);

			return true;
		}

		return false;
	}

	public final boolean remove(Object o)
	{
		int index = indexOf(o);

		// An absent element gives false without touching the list.
		return index >= 0 && remove(index) != null;
	}

	public final Object remove(int index)
	{
		return elements.remove(index);
	}

	public final void clear()
	{
		elements.clear();
	}

	public final boolean containsAll(Collection c)
	{
		// These three bulk methods rely on the node list's own matching, not on the comparator
		// search.
		return elements.containsAll(c);
	}

	public final boolean addAll(Collection c)
	{
		boolean success = true;

		if(c == null)
		{
			return false;
		}

		for(Iterator iterator = c.iterator(); iterator.hasNext(); )
		{
			Object o = iterator.next();
			// The result is true only if every element was new; the remaining elements are still
			// added after a false.
			success &= add(o);
		}

		return success;

	}

	public final boolean removeAll(Collection c)
	{
		return elements.removeAll(c);
	}

	public final boolean retainAll(Collection c)
	{
		return elements.retainAll(c);
	}

	public final boolean equals(Object o)
	{
		return elements.equals(o);
	}

	public final int hashCode()
	{
		return elements.hashCode();
	}

	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[SortedSetList]").append(super.toString());
		return buffer.toString();
	}

	public final List subList(int fromIndex, int toIndex)
	{
		SortedList result = new SortedList(comparator);
		// The range comes from the node list's subList and keeps this comparator.
		result.elements = new LinkedNodeList(elements.subList(fromIndex, toIndex));
		return result;
	}

	public final boolean addAll(int index, Collection c)
	{
		throw new RuntimeException("[SortedSetList.addAll(int, Collection)] Should never set an element at particular index for a sorted list directly");
	}

	public final Object set(int index, Object element)
	{
		if(index < 0)
		{
            throw new RuntimeException(new StringBuffer().append("[SortedSetList.set] Cannot set a negative index element ").append(index).toString());
		}

		if(elements.isEmpty())
		{
			throw new RuntimeException(new StringBuffer().append("[SortedSetList.set] Cannot set obj '").append(element)
					.append("' to index ").append(index).append(" because SortedSetList is empty").toString());
		}

		// Index 0 skips the lower-neighbour check and the last index skips the upper one, so the
		// new element must compare strictly between whatever neighbours exist.
		if(index > 0)
		{
			Object objPrev = elements.get(Math.max(0, index - 1));

			if(comparator.compare(element, objPrev) <= 0)
			{
	              throw new RuntimeException(new StringBuffer().append("[SortedSetList.set] Cannot set obj '").append(element)
	                		.append("' to index ").append(index).append(" because it is <= objPrev '").append(objPrev).append("'").toString()); 
			}
		}

		if(index < elements.size() - 1)
		{
			Object objNext = elements.get(index + 1);

			if(comparator.compare(element, objNext) >= 0)
			{
	              throw new RuntimeException(new StringBuffer().append("[SortedSetList.set] Cannot set obj '").append(element)
	                		.append("' to index ").append(index).append(" because it is >= objNext '").append(objNext).append("'").toString());
			}
		}

		return elements.set(index, element);
	}

	public final void addAtEnd(Object element)
	{
		// Appends, so the element must compare greater than the current last element or add
		// throws.
		add(elements.size(), element);
	}

	public final void add(int index, Object element)
	{
		if(index < 0)
		{
			throw new RuntimeException(new StringBuffer().append("[SortedSetList.add] Cannot add element to negative index ").append(index).toString());
		}

		// An empty list takes any element at any index, with no comparison.
		if(elements.isEmpty())
		{
			elements.add(element);

			return;
		}

		if(index > elements.size())
		{
			// An index past the end is treated as an append.
			index = elements.size();
		}

		if(index > 0)
		{
			Object objPrev = elements.get(Math.max(0, index - 1));

			if(comparator.compare(element, objPrev) <= 0)
			{
				throw new RuntimeException(new StringBuffer().append("[SortedSetList.add] Cannot add obj '").append(element)
						.append("' to tlSortedList because it is <= objPrev '").append(objPrev).append("'").toString());
			}
		}

		if(index < elements.size())
		{
			Object objNext = elements.get(index);

			if(comparator.compare(element, objNext) >= 0)
			{
				throw new RuntimeException(new StringBuffer().append("[SortedSetList.add] Cannot add obj '").append(element)
						.append("' to tlSortedList because it is >= objNext '").append(objNext).append("'").toString());
			}
		}

		elements.add(index, element);
	}

	public final int findIndex(Object o)
	{
		return searchRange(o, 0, Integer.MAX_VALUE);
	}

	private final int searchRange(Object anObject, int minIndex, int maxIndex)
	{
		minIndex = Math.max(0, minIndex);

		// maxIndex is clamped to the last index, so callers may pass Integer.MAX_VALUE; on an
		// empty list it becomes -1 and the search returns -1, insertion point 0.
		maxIndex = Math.min(elements.size() - 1, Math.max(0, maxIndex));

		// A range that starts after index 0 first compares against its first element: smaller
		// returns -(minIndex + 1) and equal returns minIndex.
		if(minIndex != 0)
		{
			Object firstElem = elements.get(minIndex);

			int cmpValue = comparator.compare(anObject, firstElem);

			if(cmpValue < 0)
			{
				return -(minIndex + 1);
			}

			if(cmpValue == 0)
			{
				return minIndex;
			}

		}

		// Likewise, a range that ends before the last element checks that element: larger returns
		// -(maxIndex + 2), insertion point maxIndex + 1.
		if(maxIndex != elements.size() - 1)
		{
			Object lastElem = elements.get(maxIndex);

			int cmpValue = comparator.compare(anObject, lastElem);

			if(cmpValue > 0)
			{
				return -(maxIndex + 2);
			}

			if(cmpValue == 0)
			{
				return maxIndex;
			}

		}

		while (minIndex <= maxIndex)
		{
			// + binds tighter than >>, so this is (minIndex + maxIndex) / 2.
			int midIndex = minIndex + maxIndex >> 1;
			Object midElement = elements.get(midIndex);
			int cmpValue = comparator.compare(midElement, anObject);
			if(cmpValue < 0)
			{
				minIndex = midIndex + 1; 
				continue;
			}
			
			if(cmpValue <= 0)
			{
				return midIndex;
			}

			maxIndex = midIndex - 1;

		}

		// When the loop ends, minIndex is the insertion point. E.g. searching "d" in [a,c,e]: mid
		// 1 (c < d) sets min to 2, then mid 2 (e > d) sets max to 1, giving -3.
		return -(minIndex + 1);
	}
}
