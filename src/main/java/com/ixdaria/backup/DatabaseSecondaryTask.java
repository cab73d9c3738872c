/*
 * Supplies the upload step's engine work: SecondaryBackupTask gets every constructor argument,
 * including the run-time parameters, and this class only builds an OracleDbBackupTask from them.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.OracleDbBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Oracle Database Server" set: the engine's OracleDbBackupTask.
 */
public class DatabaseSecondaryTask extends SecondaryBackupTask
{
	public DatabaseSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// runTimeParameters reaches the engine task as it was passed in, and backupTime comes from
		// the superclass rather than this constructor.
		return new OracleDbBackupTask(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
