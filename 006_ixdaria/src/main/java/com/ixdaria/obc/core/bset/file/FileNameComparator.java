/*
 * Orders BackupFile objects by display name, descending, ignoring case on Windows; if either
 * argument is null the two compare as equal. findPreviousVersion relies on this order, so its
 * first element has the greatest name.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupFile;

import java.util.Comparator;

class FileNameComparator implements Comparator {
	public int compare(Object arg0, Object arg1)
	{
		if (arg0 != null && arg1 != null)
		{
			BackupFile fi0 = (BackupFile)arg0;
			BackupFile fi1 = (BackupFile)arg1;
			// descending order; on Windows the case is ignored
			if(AppConfig.IS_WINDOWS)
				return fi1.getDisplayName().compareToIgnoreCase(fi0.getDisplayName());
			return fi1.getDisplayName().compareTo(fi0.getDisplayName());
		}
		else
		{
			return 0;
		}
	}
}
