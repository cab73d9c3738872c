/*
 * Sorts strings in descending order; a null on either side is treated as equal to anything.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator2
	implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		if (o1 == null)
		{
			return 0;
		}
		if (o2 == null)
		{
			return 0;
		}
		String s1 = (String)o1;
		String s2 = (String)o2;
		return s2.compareTo(s1); // reverse comparison
	}
}
