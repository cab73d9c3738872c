/*
 * Supplies the engine command for an Exchange Server upload step: the constructor keeps nothing
 * itself and hands all six arguments, run-time parameters included, to SecondaryBackupTask, and
 * createEngineTask builds the command from inherited fields.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.MsExchangeBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Microsoft Exchange Server" set: the engine's MsExchangeBackupCmd.
 */
public class MSExchangeSecondaryTask extends SecondaryBackupTask
{
	public MSExchangeSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	/**
	 * Declared to throw Exception, so a failure while building the command is left to the caller.
	 */
	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new MsExchangeBackupCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
