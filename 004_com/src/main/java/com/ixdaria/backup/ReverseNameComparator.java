/*
 * Orders BackupFile entries by name in descending, case-insensitive order.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class ReverseNameComparator implements Comparator
{
	private final DecryptCommand owner;

	ReverseNameComparator(final DecryptCommand owner)
	{
		this.owner = owner;
	}

	public final int compare(final Object obj1, final Object obj2)
	{
		if ((obj1 == null) || (obj2 == null))
		{
			// A null on either side counts as equal instead of throwing.
			return 0;
		}
		BackupFile entry1 = (BackupFile)obj1;
		BackupFile entry2 = (BackupFile)obj2;
		String name1 = entry1.getName();
		String name2 = entry2.getName();
		// The arguments are swapped to sort in descending order, so "b" sorts before "A".
		return name2.compareToIgnoreCase(name1);
	}
}
