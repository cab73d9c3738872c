package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;

/**
 * The privilege steps a backup job takes before reading files: the backup privilege first, and in
 * scheduler mode the backup set's network login.
 */
public class ImpersonationHelper
{
	public static boolean prepare(BackupSet backupSet, BackupSetEvent event)
	{
		return BackupRequestTask.enableBackupPrivilege2(backupSet, event);
	}

	public static boolean impersonate(BackupSet backupSet, BackupSetEvent event)
	{
		return BackupRequestTask.enableImpersonateUser(backupSet, event);
	}
}
