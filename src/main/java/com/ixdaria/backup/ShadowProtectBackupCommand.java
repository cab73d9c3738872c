/*
 * Builds the job of a ShadowProtect set by overriding only the secondary-task factory of
 * AbstractBackupJob, so the base job gets its second step as a ShadowProtectSecondaryTask.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 * The job of a "ShadowProtect Bare Metal" set: an upload step only.
 */
public class ShadowProtectBackupCommand extends AbstractBackupJob
{
	public ShadowProtectBackupCommand(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
	{
		super(context, backupSet, bsetName, sourcePath, jobLabel, e);
	}

	protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		// Every job of this set passes the fixed run-time parameters "F".
		return new ShadowProtectSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
	}
}
