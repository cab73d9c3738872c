package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * The lists of new, updated, deleted, moved and unchanged files of a backup set's run, under the
 * name the jobs use; the lists and their making are BackupParams'.
 */
public class BackupSetChangeFile extends BackupParams
{
	public BackupSetChangeFile(BackupSet backupSet, BackupSetEvent backupSetEvent)
	{
		super(backupSet, backupSetEvent);
	}
}
