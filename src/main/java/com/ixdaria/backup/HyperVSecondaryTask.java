/*
 * Supplies the upload step of a Microsoft Windows Virtualization set by giving SecondaryBackupTask
 * an engine HyperVBackupCmd.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.HyperVBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Microsoft Windows Virtualization" set: the engine's HyperVBackupCmd.
 */
public class HyperVSecondaryTask extends SecondaryBackupTask
{
	public HyperVSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// A new command is made on each call, and it receives the run-time parameters stored by
		// the superclass unchanged, along with the set name, time, source path and handler.
		return new HyperVBackupCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
