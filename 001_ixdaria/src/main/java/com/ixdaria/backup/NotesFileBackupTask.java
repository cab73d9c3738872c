/*
 * Adapts the generic file backup task for Notes backup sets: the constructor passes every argument
 * unchanged to BaseFileBackupTask, and isSupported answers true.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.BaseFileBackupTask;
import com.ixdaria.obc.core.bset.file.FileBackupTask;
import com.ixdaria.obc.core.bset.file.FileTypeResolver;

public class NotesFileBackupTask extends BaseFileBackupTask
{

	public NotesFileBackupTask(JobContext jobContext, BackupSetInfo settings, FileBackupTask backupTask, BackupSetEvent event, String name,
			FileTypeResolver typeResolver)
	{
		super(jobContext, settings, backupTask, event, name, typeResolver);
	}

	/**
	 * Returns true unconditionally, so support never depends on settings or file type.
	 */
	protected boolean isSupported()
	{
		return true;
	}
}
