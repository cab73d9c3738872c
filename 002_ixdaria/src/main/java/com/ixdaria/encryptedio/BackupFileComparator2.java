/*
 * Orders FileEntry objects by full path, ignoring case when AppConfig.IGNORE_PATH_CASE is set, and
 * breaks ties between equal paths by backup job in reverse order, so the greater job string sorts
 * first.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class BackupFileComparator2 implements Comparator
{	
	BackupFileComparator2()
	{		
	}
	public int compare(Object o1,Object o2) {
		if(o1==null||o2==null)
			return 0;
		
			FileEntry be1 = (FileEntry)o1;		
		FileEntry be2 = (FileEntry)o2;

			String fullPath1 = be1.getFullPath();
			String fullPath2 = be2.getFullPath();			
		int result;
		if (AppConfig.IGNORE_PATH_CASE)
			result = fullPath1.compareToIgnoreCase(fullPath2);
		else 
			result = fullPath1.compareTo(fullPath2);
		if(result != 0)
			return result;

			// When the first entry's backup job is empty, both entries are compared by their
			// in-backup-job values instead; either way be2 is compared to be1, which gives the
			// descending order.
			if("".equals(be1.getBackupJob())) {
				if (AppConfig.IGNORE_PATH_CASE) return be2.getInBackupJob().compareToIgnoreCase(be1.getInBackupJob());
        else 
				return be2.getInBackupJob().compareTo(be1.getInBackupJob());
			}else {
				if (AppConfig.IGNORE_PATH_CASE) return be2.getBackupJob().compareToIgnoreCase(be1.getBackupJob());
        else 
				return be2.getBackupJob().compareTo(be1.getBackupJob());
			}		
	}
}
