package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.MapiMessageBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The only step of a "Microsoft Exchange Mail (MAPI)" set: the engine's MapiMessageBackupCmd. It
 * has no source path of its own.
 */
public class MAPISecondaryTask extends SecondaryBackupTask
{
	/** The mail store manager of the set's group; null when the job was given none. */
	protected MAPIExMessageBackupManager mapiManager;

	public MAPISecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, BackupSetEvent event, String runTimeParameters, MAPIExMessageBackupManager mapiManager)
	{
		super(context, backupSet, bsetName, null, event, runTimeParameters);
		this.mapiManager = mapiManager;
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new MapiMessageBackupCmd(context, bsetName, backupTime, eventHandler, runTimeParameters);
	}
}
