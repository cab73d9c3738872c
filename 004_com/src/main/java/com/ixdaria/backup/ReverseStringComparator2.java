package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator2
	implements Comparator
{
	public final int compare(Object obj1, Object obj2)
	{
		// A null on either side counts as equal; otherwise strings sort in descending order.
		if (obj1 == null)
		{
			return 0;
		}
		if (obj2 == null)
		{
			return 0;
		}
		String str1 = (String)obj1;
		String str2 = (String)obj2;
		return str2.compareTo(str1); // reverse comparison
	}
}
