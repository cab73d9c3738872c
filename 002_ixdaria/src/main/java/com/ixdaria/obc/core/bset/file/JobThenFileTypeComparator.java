package com.ixdaria.obc.core.bset.file;

import java.util.Comparator;

import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.FileEntry;

/**
 * Orders entries by backup job, then puts checksum files first within the same job.
 */
 
public class JobThenFileTypeComparator implements Comparator
{

	public int compare(Object o1, Object o2)
	{
		int comparedResult = 0;
		// A null on either side counts as equal.
		if (o1 == null || o2 == null)
			return 0;
		FileEntry entry1 = (FileEntry) o1;
		FileEntry entry2 = (FileEntry) o2;

		comparedResult = AppConfig.ignoreCase
			? entry1.getBackupJob().compareToIgnoreCase(entry2.getBackupJob())
			: entry1.getBackupJob().compareTo(entry2.getBackupJob());

		// Different jobs decide the order. Within one job, a plain entry placed against a checksum
		// pair or link checksum entry returns 1, and a checksum entry1 against a plain entry returns -1.
		if (comparedResult != 0)
		{
			return comparedResult;
		}
		else
		{
			/*
			 * Within the same job, checksum pair and link checksum files come first.
			 */
			if (!entry1.isChecksumPairFile() && !entry1.isLinkChecksumFile()
				&& (entry2.isChecksumPairFile() || entry2.isLinkChecksumFile()))
				return 1;
			else if ((entry1.isChecksumPairFile() || entry1.isLinkChecksumFile())
				&& !entry2.isChecksumPairFile() && !entry2.isLinkChecksumFile())
				return -1;
			else
				return comparedResult;
		}

	}

}
