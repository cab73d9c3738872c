package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * Tells a debug run that the set's job was skipped: the job is older than the set's last backup.
 */
public class SkipReport
{
	private final BackupSetInfo backupSet;

	public SkipReport(JobContext jobContext, BackupSetInfo backupSet)
	{
		this.backupSet = backupSet;
	}

	public void report()
	{
		System.out.println("[BackupSetCmd] Historical backup job of backup set \"" + backupSet.getName() + "\" (" + backupSet.getId() + ") skipped. Last backup: " + new java.util.Date(backupSet.getLastBackupTime()));
	}
}
