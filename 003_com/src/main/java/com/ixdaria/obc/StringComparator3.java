/*
 * Orders two Strings with String.compareTo; an argument that is not a String throws a
 * RuntimeException, and so does null, since null fails instanceof.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class StringComparator3 implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		if (! (o1 instanceof String)) throw new RuntimeException("[SortedList.STRING_COMPARATOR.compare] o1 is not an instance of String");
		if (! (o2 instanceof String)) throw new RuntimeException("[SortedList.STRING_COMPARATOR.compare] o2 is not an instance of String");
		if (o1 == null)
		{
			if (o2 == null)
			{
				return 0;
			}
			return -1;
		}
		if (o2 == null)
		{
			return 1;
		}
		return ((String) o1).compareTo((String) o2);
	}
}
