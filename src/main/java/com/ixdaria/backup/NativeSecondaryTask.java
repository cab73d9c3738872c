package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.SystemBackupCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "Microsoft Windows System Backup" set: the engine's SystemBackupCmd.
 */
public class NativeSecondaryTask extends SecondaryBackupTask
{
	/** The set's resolver, when the job built one; null when the task is started on its own. */
	protected NameResolver resolver;

	public NativeSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		this(context, null, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	public NativeSecondaryTask(JobContext context, NameResolver resolver, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
		this.resolver = resolver;
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new SystemBackupCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
