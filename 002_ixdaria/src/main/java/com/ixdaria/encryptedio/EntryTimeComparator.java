package com.ixdaria.encryptedio;

import java.util.Comparator;

/**
 * Sorts by time ascending. Entries with equal times compare equal.
 */
class EntryTimeComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null) return 0;

		DeleteFileEntry e1, e2;
		e1 = (DeleteFileEntry)o1; 
		e2 = (DeleteFileEntry)o2;

		if(e1.getTime() > e2.getTime())
			return 1;
		else if(e1.getTime() < e2.getTime())
			return -1;
		else
			return 0;
	}
}
