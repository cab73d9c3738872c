/*
 * Keeps elements in a backing List in comparator order, with no two comparing equal, and serves
 * both List and SortedSet from that list. Lookups and inserts go through binarySearch, which
 * returns the index when found or minus one minus the insertion point. The backing list must stay
 * sorted for results to hold. Index-based add and set accept an element only if it fits strictly
 * between its neighbours, while removals and bulk changes go straight to the backing list.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;

public class SortedList implements List, SortedSet
{
	public final static Comparator DEFAULT_COMPARATOR = new DefaultComparator();
	private List list;
	private Comparator comparator;
	
	private SortedList()
	{
		throw new RuntimeException("[SortedList.init] A comparator must be provided for SortedList");
	}
	
	public SortedList(Comparator comp)
	{
		this(null, comp, 256);
	}
			
	public SortedList(Collection col, Comparator comp)
	{
		this(col, comp, 256);
	}
	
	/**
	 * The collection is copied in iteration order without sorting, so callers must pass elements
	 * that are already sorted and distinct.
	 */
	public SortedList(Collection col, Comparator comp, int iInitialIndexSize)
	{
		this.comparator = comp;
		this.list = new ArrayList(iInitialIndexSize);
		
		if (col != null)
		{
			this.list.addAll(col);
		}
	}
	
	/**
	 * clsList needs an accessible no-argument constructor; instantiation failures become
	 * RuntimeException carrying the cause's message.
	 */
	public SortedList(Collection col, Comparator comp, Class clsList)
	{
		try
		{
			this.comparator = comp;
			this.list = (List)clsList.newInstance();
			
			if (col != null)
			{
				this.list.addAll(col);
			}
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("[SortedList.init][InstantiationException] clsList must be of List class. Msg=" + e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("[SortedList.init][IllegalAccessException] clsList must be of List class. Msg=" + e.getMessage());
		}
	}

	public Object first()
	{
		if (isEmpty()) return null;
		return get(0);
	}

	public Object last()
	{
		if (isEmpty()) return null;
		return get(size()-1);
	}
	
	public SortedSet headSet(Object objTo)
	{
		return subSet(null, objTo);
	}
	
	public SortedSet tailSet(Object objFrom)
	{
		return subSet(objFrom, null);
	}
	
	/**
	 * Returns a new copy, not a view, running from the first element >= objFrom up to but not
	 * including objTo. For [10,20,30], subSet(15,30): search(15) gives -2, so iFrom is 1, and
	 * search(30) gives 2, so the result is [20].
	 */
	public SortedSet subSet(Object objFrom, Object objTo)
	{
		SortedList newSL = new SortedList(this.comparator);
		
		int iFrom = objFrom == null ? 0 : search(objFrom);
		
		if (objFrom == null)
		{
			iFrom = 0;
		}
		else 
		{
			if (iFrom < 0)
			{
				iFrom = (iFrom * -1) - 1; // position of just >= objFrom
			}
		}
		
		int iTo = objTo == null ? size() : search(objTo);
		
		if (objTo == null)
		{
			iTo = size();
		}
		else
		{
			if (iTo < 0)
			{
				iTo = (iTo * -1) - 1; // position of just >= objTo
			}
		}
		
		for (int i = iFrom; i < iTo; i++)
		{
			newSL.add(get(i));
		}
		
		return newSL;
	}

	public Comparator comparator()
	{
		return comparator;
	}

	public Iterator iterator()
	{
		return this.list.iterator();
	}
	
	public ListIterator listIterator()
	{
		return this.list.listIterator();
	}
	
	public ListIterator listIterator(int ind)
	{
		return this.list.listIterator(ind);
	}
	
	public int size()
	{
		return this.list.size();
	}

	public boolean isEmpty()
	{
		return this.list.isEmpty();
	}

	public boolean contains(Object obj)
	{
		return indexOf(obj) >= 0;
	}
	
	public int indexOf(Object obj)
	{
		return indexOfRange(obj, 0, Integer.MAX_VALUE);
	}
	
	public int indexOfRange(Object obj, int iFrom, int iTo)
	{
		int iIndex = binarySearch(obj, iFrom, iTo);
		return iIndex < 0 ? -1 : iIndex;
	}
	
	public int lastIndexOf(Object obj)
	{
		// add never inserts equal elements, so the first match is also the last.
		return indexOf(obj);
	}
	
	public Object[] toArray()
	{
		return this.list.toArray();
	}

	public Object[] toArray(Object[] array)
	{
		return this.list.toArray(array);
	}

	public Object get(int ind)
	{
		return this.list.get(ind);
	}

	/**
	 * Returns the least element strictly greater than obj, or null. For [10,20,30]: higher(20)
	 * finds 1 and returns 30; higher(25) gets -3, position 2, so also 30; higher(30) reaches 3 and
	 * returns null.
	 */
	public Object higher(Object obj)
	{
		int iRet = search(obj);
		
		int iPosHigher;
		if (iRet < 0)
		{
			iPosHigher = (iRet * -1) - 1;
		}
		else
		{
			iPosHigher = iRet + 1;
		}
		
		if (iPosHigher >= list.size()) return null;
		
		return list.get(iPosHigher);
	}
	
	/**
	 * Null, and any element comparing equal to one already present, is refused with false.
	 */
	public boolean add(Object obj)
	{
		if (obj == null) return false;

		int iRet = search(obj);
		
		if (iRet < 0)
		{
			this.list.add(((iRet * -1) - 1), obj);
			return true;
		}
		
		return false;
	}

	public boolean remove(Object obj)
	{
		int ind = indexOf(obj);
		if (ind < 0) return false;
		return remove(ind) != null;
	}

	public Object remove(int ind)
	{
		return this.list.remove(ind);
	}

	public void clear()
	{
		this.list.clear();
	}

	public boolean containsAll(Collection col)
	{
		return this.list.containsAll(col);
	}

	public boolean addAll(Collection col)
	{
		if (col == null) return false;
		
		boolean ret = true;
		Iterator iter = col.iterator();
		
		while (iter.hasNext())
		{
			Object obj = iter.next();
			// Every element is tried even after a refusal; the result is true only if all were
			// added.
			ret &= add(obj);
		}
		
		return ret;
	}

	public boolean removeAll(Collection col)
	{
		return this.list.removeAll(col);
	}

	public boolean retainAll(Collection col)
	{
		return this.list.retainAll(col);
	}

	/**
	 * Equality and hash code are those of the backing list, so this matches any List holding the
	 * same elements in order.
	 */
	public boolean equals(Object o)
	{
		return this.list.equals(o);
	}

	public int hashCode()
	{
		return this.list.hashCode();
	}

	/**
	 * super is Object here, so this prints the class name and hash code, not the elements.
	 */
	public String toString()
	{
		return "[SortedSetList]" + super.toString();
	}
	
	/////////////////////////////////////////
	// other implementation for List
	////////////////////////////////////////
	public List subList(int ind1, int ind2)
	{
		// The copy keeps the comparator, but its backing list becomes a LinkedObjectList of the
		// chosen range.
		SortedList newSL = new SortedList(this.comparator);
		
		newSL.list = new LinkedObjectList(list.subList(ind1, ind2));
		
		return newSL;
	}

	public boolean addAll(int arg0, Collection arg1)
	{
		throw new RuntimeException("[SortedSetList.addAll(int, Collection)] Should never set an element at particular index for a sorted list directly");
	}

	/**
	 * The new value must sit strictly between its neighbours; an index past the end is rejected by
	 * the backing list's IndexOutOfBoundsException.
	 */
	public Object set(int ind, Object objSet)
	{
		if (ind < 0)
		{
			throw new RuntimeException("[SortedSetList.set] Cannot set a negative index element " + ind);
		}
		
		if (list.isEmpty())
		{
			throw new RuntimeException("[SortedSetList.set] Cannot set obj '" + objSet + "' to index " + ind + " because SortedSetList is empty");
		}
		
		if (ind > 0)
		{
			Object objPrev = list.get(Math.max(0, ind-1));
			if (comparator.compare(objSet, objPrev) <= 0)
			{
				throw new RuntimeException("[SortedSetList.set] Cannot set obj '" + objSet + "' to index " + ind + " because it is <= objPrev '" + objPrev + "'");
			}
		}
		
		if (ind < list.size()-1)
		{
			Object objNext = list.get(ind+1);
			if (comparator.compare(objSet, objNext) >= 0)
			{
				throw new RuntimeException("[SortedSetList.set] Cannot set obj '" + objSet + "' to index " + ind + " because it is >= objNext '" + objNext + "'");
			}
		}
		
		return this.list.set(ind, objSet);
	}
	
	/**
	 * objAdd must compare greater than the current last element, or RuntimeException follows.
	 */
	public void addLast(Object objAdd)
	{
		add(list.size(), objAdd);
	}

	public void add(int ind, Object objAdd)
	{
		if (ind < 0)
		{
			throw new RuntimeException("[SortedSetList.add] Cannot add element to negative index " + ind);
		}
		
		// An empty list takes the element whatever the index, with no comparison.
		if (list.isEmpty())
		{
			list.add(objAdd);
			return;
		}
		
		// Indexes beyond the end are clamped. For [10,20], add(5,30) becomes index 2 and passes
		// since 30 > 20; add(1,25) fails because 25 >= 20.
		if (ind > list.size())
		{
			ind = list.size();
		}

		if (ind > 0)
		{
			Object objPrev = list.get(Math.max(0, ind-1));
			if (comparator.compare(objAdd, objPrev) <= 0)
			{
				throw new RuntimeException("[SortedSetList.add] Cannot add obj '" + objAdd + "' to liSortedList because it is <= objPrev '" + objPrev + "'");
			}
		}
		
		if (ind < list.size())
		{
			Object objNext = list.get(ind);
			if (comparator.compare(objAdd, objNext) >= 0)
			{
				throw new RuntimeException("[SortedSetList.add] Cannot add obj '" + objAdd + "' to liSortedList because it is >= objNext '" + objNext + "'");
			}
		}
		
		list.add(ind, objAdd);
	}

	public int search(Object obj)
	{
		return binarySearch(obj, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * The bounds are clamped to the list, and a non-zero low must be a valid index because its
	 * element is read. The edge checks answer early when obj lies on or outside the range; above
	 * high, -(high+2) encodes insertion just after it. On an empty list high is -1, the loop is
	 * skipped and -1 means insertion at 0.
	 */
	public int binarySearch(Object obj, int iFrom, int iTo)
	{
		int low = Math.max(0, iFrom);
		int high = Math.min(list.size()-1, Math.max(0, iTo));
		
		if (low != 0)
		{
			Object lowObj = list.get(low);
			int com = comparator.compare(obj, lowObj);
			if (com < 0)
			{
				return -(low + 1);
			}
			else if (com == 0)
			{
				return low;
			}
		}
		
		if (high != list.size() - 1)
		{
			Object highObj = list.get(high);
			int com = comparator.compare(obj, highObj);
			if (com > 0)
			{
				return -(high + 2);
			}
			else if (com == 0)
			{
				return high;
			}
		}
		
		while (low <= high)
		{
			int mid = (low + high) >> 1;
			Object midObj = (Object)list.get(mid);
			// The operands are reversed relative to the edge checks, so the sign tests here are
			// flipped to match.
			int cmp = comparator.compare(midObj, obj);
	
			if (cmp < 0)
			{
				low = mid + 1;
			}
			else if (cmp > 0)
			{
				high = mid - 1;
			}
			else
			{
				return mid; // key found
			}
		}
		
		// low is the insertion point. For [10,20,30] and 25, mid 1 moves low to 2 and mid 2 moves
		// high to 1, giving -3.
		return -(low + 1);  // key not found.
	}
	
	/**
	 * Clears oldList, moves every element into it in order while emptying the current list through
	 * its iterator, then adopts oldList as the backing list.
	 */
	public void setList(List oldList)
	{
		oldList.clear();
		Iterator iter = list.iterator();
		while(iter.hasNext()){
			oldList.add(iter.next());
			iter.remove();
		}
		
		list = oldList;			
	}
}
