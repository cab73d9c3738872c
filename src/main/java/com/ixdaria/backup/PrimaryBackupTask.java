package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 * The first step of a two-step job: it spools the source of a set (database, mail store, ...) to
 * local files, which the job's secondary task then uploads.
 */
public abstract class PrimaryBackupTask extends BackupTask
{
	protected BackupSetInfo backupSet;
	protected String bsetName;
	protected String sourcePath;
	protected String jobLabel;

	public PrimaryBackupTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		super(context, event);
		this.backupSet = backupSet;
		this.bsetName = bsetName;
		this.sourcePath = sourcePath;
	}

	/**
	 * The label the job runs under, set by the job before the task runs.
	 */
	public void setJobLabel(String jobLabel)
	{
		this.jobLabel = jobLabel;
	}
}
