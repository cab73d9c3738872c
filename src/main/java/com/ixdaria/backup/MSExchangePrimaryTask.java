/*
 * Supplies the engine job for an Exchange Server spool step; the constructor passes its arguments
 * up unchanged and createEngineTask builds a new ExchangeBackupJob from inherited fields on each
 * call.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "Microsoft Exchange Server" set: the engine's ExchangeBackupJob.
 */
public class MSExchangePrimaryTask extends PrimaryBackupTask
{
	public MSExchangePrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// The spool job gets no run-time parameters; only the upload step takes them.
		return new com.ixdaria.encryptedio.ExchangeBackupJob(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
