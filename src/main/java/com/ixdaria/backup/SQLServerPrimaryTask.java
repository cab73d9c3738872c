/*
 * Supplies the spool step of a SQL Server backup set: the primary task's engine task is an
 * SqlServerBackupJob, built in the engine context it is given.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.SqlServerBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "Microsoft SQL Server" set: the engine's SqlServerBackupJob.
 */
public class SQLServerPrimaryTask extends PrimaryBackupTask
{
	public SQLServerPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// Each call builds a new job from the set name, backupTime, source path and event handler
		// that the task holds.
		return new SqlServerBackupJob(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
