/*
 * Orders strings for sorting, ignoring case when AppConfig.IGNORE_CASE is true and using plain
 * compareTo otherwise.
 */
package com.ixdaria.backup;

import java.util.Comparator;

/**
 * Compares strings, ignoring case when AppConfig.IGNORE_CASE is set.
 */
class CaseAwareStringComparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		// A null on either side counts as equal.
		if(a == null || b == null)
		{
			return 0;
		}
		
		String one = (String)a;
		String two = (String)b;
		
		if(AppConfig.IGNORE_CASE)
		{
			return one.compareToIgnoreCase(two);
		}
		else
		{
			return one.compareTo(two);
		}
	}
}
