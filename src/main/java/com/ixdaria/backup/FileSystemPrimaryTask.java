/*
 * Supplies the spool step of a MySQL set by giving PrimaryBackupTask an engine DbBackupJob built
 * from the set name, backup time, source path and event handler it holds.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.DbBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "MySQL" set: the engine's DbBackupJob.
 */
public class FileSystemPrimaryTask extends PrimaryBackupTask
{
	public FileSystemPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// A new job is built on each call, so every run gets its own engine task.
		return new DbBackupJob(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
