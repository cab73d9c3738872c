/*
 * Supplies the upload step of a SQL Server backup set: SecondaryBackupTask.run builds an
 * MsSqlBackupCmd here in the job's engine context, runs it and prints any failure.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.MsSqlBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Microsoft SQL Server" set: the engine's MsSqlBackupCmd.
 */
public class SQLServerSecondaryTask extends SecondaryBackupTask
{
	public SQLServerSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// Unlike the spool job, the command also takes the run's encoded run-time parameters.
		return new MsSqlBackupCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
