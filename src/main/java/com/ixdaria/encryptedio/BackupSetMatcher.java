package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.util.Iterator;

/**
 * Checks a backup set's type and reaches the network shares of its sources before a Windows
 * system backup tool runs.
 */
public class BackupSetMatcher
{
	/** Whether the backup set type is one the Windows system backup tools back up. */
	public static boolean isSystemBackupType(String type)
	{
		return "System State".equals(type) || "Microsoft Windows System Backup".equals(type);
	}

	/**
	 * Whether every network share the backup set's sources lie on can be reached; the first one
	 * that can't is reported as an error.
	 */
	public static boolean connectShares(BackupSet backupSet, BackupSetEvent event)
	{
		for (Iterator i = backupSet.getSourceList().iterator(); i.hasNext();)
		{
			String share = FileOps.getShare((String) i.next());
			if ((share != null) && !new File(share).exists())
			{
				if (event != null)
					event.fireLogErrorEvent("Unable to connect to " + share);
				return false;
			}
		}
		return true;
	}
}
