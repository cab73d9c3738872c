package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Backup file entries kept in the order of a comparator; an entry equal to ones already in the
 * list goes after them.
 */
public class BackupFileList extends ArrayList
{
	private final Comparator order;

	public BackupFileList(Comparator order)
	{
		this.order = order;
	}

	public boolean add(Object entry)
	{
		int at = Collections.binarySearch(this, entry, order);
		if (at < 0)
		{
			at = -at - 1;
		}
		while (at < size() && order.compare(get(at), entry) == 0)
		{
			at++;
		}
		super.add(at, entry);
		return true;
	}

	public boolean addAll(Collection entries)
	{
		for (Object entry : entries)
		{
			add(entry);
		}
		return !entries.isEmpty();
	}
}
