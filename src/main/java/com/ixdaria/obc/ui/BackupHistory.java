package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupSetInfo;

import java.util.ArrayList;

/**
 * The backup sets of the logged-in user by name, and the latest backups the summary shows.
 */
public class BackupHistory
{
	/**
	 * The latest backups as ChoiceItem entries (title, detail), newest first; while it is empty
	 * the summary shows its no-history label.
	 */
	private static final ArrayList historyList = new ArrayList();

	public static ArrayList getHistoryList()
	{
		return historyList;
	}

	/**
	 * The backup sets of the user profile, null before a profile is loaded.
	 */
	public static ArrayList loadBackupSets()
	{
		return UploadBase.getBackupSets();
	}

	/**
	 * The first set of that name, null if none or the list is null.
	 */
	public static BackupSetInfo findBackupSet(ArrayList backupSets, String name)
	{
		if (backupSets == null)
		{
			return null;
		}
		for (int i = 0; i < backupSets.size(); i++)
		{
			BackupSetInfo bSet = (BackupSetInfo) backupSets.get(i);
			if (bSet.getName() != null && bSet.getName().equals(name))
			{
				return bSet;
			}
		}
		return null;
	}

	public static boolean containsName(ArrayList backupSets, String name)
	{
		return findBackupSet(backupSets, name) != null;
	}
}
