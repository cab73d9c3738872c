package com.ixdaria.obc.ui;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;

import java.util.ArrayList;

/**
 * The backup sets of a profile, as the windows list them.
 */
public class BackupSetListHelper
{
	/**
	 * Null for a null profile.
	 */
	public static ArrayList getBackupSets(AccountInfo profile)
	{
		return (profile == null) ? null : profile.getBackupSets();
	}

	/**
	 * Marks a set as it came from the server, with no changes left to save.
	 */
	public static void clearBackupSet(BackupSetInfo backupSet)
	{
		backupSet.setModified(false);
	}
}
