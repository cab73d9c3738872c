package com.ixdaria.encryptedio;

import java.util.Comparator;

/**
 * Orders by name, then by backup job descending; a null argument compares as equal.
 */
class NameBackupJobComparator implements Comparator {
	public int compare(Object a, Object b) {
		if (a == null || b == null)
			return 0;
		FileEntry o1 = (FileEntry) a;
		FileEntry o2 = (FileEntry) b;

		//First, compare by the name
		int x = o1.getName().compareTo(o2.getName()); //Lexicographic sorting
		if (x != 0)
			return x;

		//Second, backup jobs in descending order
		return o2.getBackupJob().compareTo(o1.getBackupJob());
	}
}
