/*
 * Gives the spool step its engine job: createEngineTask builds a DominoBackupJob from the set
 * name, backup time, source path and event handler the base task holds, while the constructor only
 * passes its arguments on.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.DominoBackupJob;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "Lotus Notes" set: the engine's DominoBackupJob.
 */
public class ExchangePrimaryTask extends PrimaryBackupTask
{
	public ExchangePrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new DominoBackupJob(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
