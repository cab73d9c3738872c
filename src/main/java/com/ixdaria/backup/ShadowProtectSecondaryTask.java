/*
 * Adapts the base secondary task to ShadowProtect: createEngineTask hands the base class a
 * Runnable built from the fields it keeps.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.ShadowProtectBackupTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * The upload step of a "ShadowProtect Bare Metal" set: the engine's ShadowProtectBackupTask.
 */
public class ShadowProtectSecondaryTask extends SecondaryBackupTask
{
	public ShadowProtectSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		// backupTime is not a constructor argument here; it is a field the base class sets. The
		// runTimeParameters given to the constructor are passed on to the engine task as they are.
		return new ShadowProtectBackupTask(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
