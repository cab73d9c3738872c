/*
 * Supplies the upload step of a MySQL set. SecondaryBackupTask keeps the run-time parameters, and
 * this class passes them to an engine MySqlBackupTask along with the set name, backup time, source
 * path and event handler.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.MySqlBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "MySQL" set: the engine's MySqlBackupTask.
 */
public class FileSystemSecondaryTask extends SecondaryBackupTask
{
	public FileSystemSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// The run-time parameters reach the engine task unchanged.
		return new MySqlBackupTask(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
