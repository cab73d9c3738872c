/*
 * Gives the upload step its engine job: createEngineTask builds a LotusNotesBackupCmd from the set
 * name, backup time, source path, event handler and the run-time parameters the base task holds,
 * while the constructor only passes its arguments on.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.LotusNotesBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Lotus Notes" set: the engine's LotusNotesBackupCmd.
 */
public class ExchangeSecondaryTask extends SecondaryBackupTask
{
	public ExchangeSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new LotusNotesBackupCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
