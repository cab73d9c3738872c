package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

/**
 * hold file with the same name from different backup job together.
 */
class NameJobComparator implements Comparator
{

	/**
	 * Equal names sort together, with backup jobs in descending string order. A null argument
	 * compares as equal.
	 */
	public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
		{
			return 0;
		}
		BackupFile bf1 = (BackupFile) o1;
		BackupFile bf2 = (BackupFile) o2;

		int r = bf1.getName().compareTo(bf2.getName());
		if (r != 0)
		{
			return r;
		}
		return bf2.getBackupJob().compareTo(bf1.getBackupJob());
	}
}
