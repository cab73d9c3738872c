/*
 * Supplies the spool step's engine work: PrimaryBackupTask gets every constructor argument, and
 * this class only turns the given BackupContext into an OracleBackupTask.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.OracleBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "Oracle Database Server" set: the engine's OracleBackupTask.
 */
public class DatabasePrimaryTask extends PrimaryBackupTask
{
	public DatabasePrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// backupTime is not a constructor argument, so it must already hold the superclass's value
		// when this runs.
		return new OracleBackupTask(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
