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
	public int compare(Object obj1, Object obj2)
	{
		if (obj1 == null || obj2 == null)
		{
			return 0;
		}
		BackupFile bf1 = (BackupFile) obj1;
		BackupFile bf2 = (BackupFile) obj2;

		int r = bf1.getName().compareTo(bf2.getName());
		if (r != 0)
		{
			return r;
		}
		return bf2.getBackupJob().compareTo(bf1.getBackupJob());
	}
}
