package com.ixdaria.encryptedio;

import com.ixdaria.obc.LockMap;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A map of at most a given number of entries, the eldest pushed out first (a LockMap), whose
 * entries can be listed as a copy that stays put while the map changes.
 */
public class ChangeTreeFilter extends LockMap
{
	public ChangeTreeFilter(int capacity)
	{
		super(capacity);
	}

	/**
	 * A copy of the entries (Map.Entry), eldest first when ascending, else newest first.
	 */
	public LinkedHashSet entrySnapshot(boolean ascending)
	{
		LinkedHashSet set = new LinkedHashSet();
		synchronized (this)
		{
			for (Iterator it = entryIterator(ascending); it.hasNext();)
			{
				set.add(it.next());
			}
		}
		return set;
	}
}
