/*
 * Builds the job of a System State set by overriding both task factories of AbstractBackupJob: a
 * SystemStatePrimaryTask for the spool step and a SystemStateSecondaryTask for the upload step.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 * The job of a "System State" set.
 */
public class SystemStateBackupCommand extends AbstractBackupJob
{
	public SystemStateBackupCommand(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
	{
		super(context, backupSet, bsetName, sourcePath, jobLabel, e);
	}

	protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		return new SystemStatePrimaryTask(context, backupSet, bsetName, sourcePath, event);
	}

	protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		// Only the secondary task takes run-time parameters, and this job passes the fixed value
		// "F", as the ShadowProtect job does.
		return new SystemStateSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F");
	}
}
