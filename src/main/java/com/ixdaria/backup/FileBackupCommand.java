package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The backup of a file set (any type the desktop names no job for): the engine's BackupSetTask,
 * as the command-line backup runs it. It takes no advanced options.
 */
public class FileBackupCommand extends SecondaryBackupTask
{
	public FileBackupCommand(JobContext context, BackupSetInfo backupSet, String bsetName, String runTimeParameters, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, "", event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new com.ixdaria.encryptedio.BackupSetTask(context, bsetName, backupTime, eventHandler, runTimeParameters);
	}
}
