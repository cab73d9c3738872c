/*
 * Supplies the System State upload step: createEngineTask builds a SystemStateBackupTask3 from the
 * fields the base class keeps, adding the run-time parameters the job passed in.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.SystemStateBackupTask3;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "System State" set: the engine's SystemStateBackupTask3.
 */
public class SystemStateSecondaryTask extends SecondaryBackupTask
{
	public SystemStateSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// backupTime is not a constructor argument here; it is a field the base class provides, as
		// it does for the spool step.
		return new SystemStateBackupTask3(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
