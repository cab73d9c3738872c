package com.ixdaria.obc;

import java.util.Comparator;

class DescendingIdComparator implements Comparator
{
	private final RestoreProcessor processor;

	DescendingIdComparator(RestoreProcessor processor)
	{
		this.processor = processor;
	}

	/**
	 * Compares getLastTime values parsed as long, so a larger time sorts later. Equal times return
	 * 0, and either argument null returns 0. A non-numeric time throws NumberFormatException.
	 */
	public final int compare(Object o1, Object o2)
	{
		if ((o1 == null) || (o2 == null))
		{
			return 0;
		}

		BackupFile f1 = (BackupFile) o1;
		BackupFile f2 = (BackupFile) o2;

		long p1 = Long.parseLong(f1.getLastTime());
		long p2 = Long.parseLong(f2.getLastTime());

		int result = 0;

		if (p2 < p1)
		{
			result = 1;
		}
		else if (p1 < p2)
		{
			result = -1;
		}

		return result;
	}

}
