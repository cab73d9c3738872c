/*
 * Orders strings ignoring case on Windows and by exact character values on other platforms.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class CaseAwareStringComparator implements Comparator
{	
	public int compare(Object o1, Object o2)
	{
		// A null on either side compares as equal to anything.
		if (o1 == null || o2== null)
		{
			return 0;
		}
		else
		{
			String lhs = (String) o1;
			String rhs = (String) o2;
			if (Platform.IS_WINDOWS)
			{
				return lhs.compareToIgnoreCase(rhs);			
			}
			else
			{
				return lhs.compareTo(rhs);
			}
		}		
	}
	
}
