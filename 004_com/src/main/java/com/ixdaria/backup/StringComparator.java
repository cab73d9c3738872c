/*
 * Orders two Strings with String.compareTo. Any argument that is not a String throws a
 * RuntimeException, and null counts as such because it fails instanceof.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class StringComparator
	implements Comparator
{
	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	public final int compare(Object o1, Object o2)
	{
		if(!(o1 instanceof String))
		{
			throw new RuntimeException("[SortedList.STRING_COMPARATOR.compare] o1 is not"
				+" an instance of String");
		}
		else if(!(o2 instanceof String))
		{
			throw new RuntimeException("[SortedList.STRING_COMPARATOR.compare] o2 is not"
				+" an instance of String");
		}
		else if(o1 == null)
		{
			return (o2 == null ? 0 : -1);
		}
		else if(o2 == null)
		{
			return 1;
		}
		
		return ((String) o1).compareTo((String) o2);
	}
}
