/*
 * Supplies the engine task for a Lotus Domino upload step; unlike the spool step it carries the
 * run-time parameter string, which the constructor passes up and createEngineTask hands on to the
 * engine.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.LotusDominoBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Lotus Domino" set: the engine's LotusDominoBackupTask.
 */
public class LotusSecondaryTask extends SecondaryBackupTask
{
	public LotusSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// backupTime and eventHandler come from the superclass, not from this constructor.
		return new LotusDominoBackupTask(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
