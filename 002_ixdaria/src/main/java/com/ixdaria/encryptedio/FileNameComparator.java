/*
 * Orders two strings by name, ignoring case when AppConfig.caseInsensitive is set; a null on
 * either side compares equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class FileNameComparator implements Comparator
{
    public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null) return 0;

		String s1 = (String) o1;
		String s2 = (String) o2;
		if(AppConfig.caseInsensitive)
		{
			return s1.compareToIgnoreCase( s2 );
		}
		else
		{
			return s1.compareTo( s2 );
		}

	}

}
