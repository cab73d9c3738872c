/*
 * Orders FileEntry objects by their backup job strings in ascending order; a null on either side
 * compares equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class BackupJobComparator implements Comparator {
	public int compare(Object a, Object b) {
		if (a == null || b == null)
			return 0;

		FileEntry o1 = (FileEntry) a;
		FileEntry o2 = (FileEntry) b;

		//sort backup job in ascending order
		return o1.getBackupJob().compareTo(o2.getBackupJob());

	}
}
