package com.ixdaria.obc;

import java.util.Comparator;

class EntryComparator2 
	implements Comparator
{

	public final int compare(Object o1, Object o2)
	{
		// A null on either side compares as equal to anything.
		if(o1 != null && o2 != null)
		{
			BackupFile entry1 = (BackupFile)o1, entry2 = (BackupFile)o2;
			String strPath1 = entry1.getClientPath(), strPath2 = entry2.getClientPath();
			int iCompare;
			// On Windows, paths compare case-insensitively, so paths differing only in case fall
			// through to the tie-breaks below.
			if(LicenseFlags.IS_WINDOWS)
				iCompare = strPath1.compareToIgnoreCase(strPath2);
			else
				iCompare = strPath1.compareTo(strPath2);
			if(iCompare != 0)
				return iCompare;
		
			// same path: order by descending client id or backup job
			if("".equals(entry1.getBackupJob()) && "".equals(entry2.getBackupJob()))
				if(LicenseFlags.IS_WINDOWS)	
					return entry2.getClientId().compareToIgnoreCase(entry1.getClientId());
				else
					return entry2.getClientId().compareTo(entry1.getClientId());
		
			// Reached when at least one backup job is non-empty; the swapped operands sort jobs in
			// descending order.
			if(LicenseFlags.IS_WINDOWS)
				return entry2.getBackupJob().compareToIgnoreCase(entry1.getBackupJob());
			else
				return entry2.getBackupJob().compareTo(entry1.getBackupJob());
		}
	
		return 0;
	}
	
}
