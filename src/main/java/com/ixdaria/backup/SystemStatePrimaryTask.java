/*
 * Supplies the System State spool step: createEngineTask wraps the set's name, backup time, source
 * path and event handler in a SystemStateBackupTask2.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.SystemStateBackupTask2;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The spool step of a "System State" set: the engine's SystemStateBackupTask2.
 */
public class SystemStatePrimaryTask extends PrimaryBackupTask
{
	public SystemStatePrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, backupSet, bsetName, sourcePath, event);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// Unlike the upload task, this passes no run-time parameters, because the constructor of
		// PrimaryBackupTask takes none.
		return new SystemStateBackupTask2(context, bsetName, backupTime, sourcePath, eventHandler);
	}
}
