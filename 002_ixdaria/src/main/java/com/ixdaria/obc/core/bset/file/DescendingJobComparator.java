/*
 * Orders FileEntry objects by backup job name, highest first, ignoring case when
 * AppConfig.ignoreCase is set; a null on either side compares as equal.
 */
package com.ixdaria.obc.core.bset.file;

import java.util.Comparator;

import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.FileEntry;

class DescendingJobComparator implements Comparator
{

	public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return 0;
		FileEntry entry1 = (FileEntry) o1;
		FileEntry entry2 = (FileEntry) o2;
		return AppConfig.ignoreCase
			? entry2.getBackupJob().compareToIgnoreCase(entry1.getBackupJob())
			: entry2.getBackupJob().compareTo(entry1.getBackupJob());
	}
}
