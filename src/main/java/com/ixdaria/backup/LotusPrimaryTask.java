/*
 * Supplies the engine job for a Lotus Domino spool step; the constructor only passes its arguments
 * up, and createEngineTask builds the job from inherited fields.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "Lotus Domino" set: the engine's LotusBackupJob.
 */
public class LotusPrimaryTask extends PrimaryBackupTask
{
	public LotusPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// A new job is built on each call; backupTime and eventHandler are inherited and never set
		// here.
		return new com.ixdaria.encryptedio.LotusBackupJob(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
