/*
 * Orders KeyValueEntry objects by their key field and puts null keys before any non-null key.
 * Arguments of any other type raise a RuntimeException.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.KeyValueEntry;
import java.util.Comparator;

class EntryKeyComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (!(o1 instanceof KeyValueEntry))
		{
			throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
		}
		if (!(o2 instanceof KeyValueEntry))
		{
			throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");
		}
		KeyValueEntry e1 = (KeyValueEntry) o1;
		KeyValueEntry e2 = (KeyValueEntry) o2;
		Comparable key1 = e1.key;
		Comparable key2 = e2.key;
		// Two null keys compare equal. Otherwise non-null keys use their own compareTo ordering.
		if (key1 == null)
		{
			if (key2 == null)
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else if (key2 == null)
		{
			return 1;
		}
		else
		{
			return key1.compareTo(key2);
		}
	}
}
