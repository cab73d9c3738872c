/*
 * File-list task that always reports deletes as tracked and never treats a record's source as
 * missing. Everything else is inherited from BackupSetFileListTask.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class ExcludedBackupSetTask extends BackupSetFileListTask
{
	public ExcludedBackupSetTask(BackupSet backupSet, BackupSetEvent backupSetEvent,
								 boolean needsScan, boolean needsVerify)
		throws BackupException
	{
		super(backupSet, backupSetEvent, needsScan, needsVerify);
	}

	protected final boolean shouldTrackDeletes()
	{
		return true;
	}

	protected final boolean isSourceMissing(BackupFile record)
	{
		return false;
	}
}
