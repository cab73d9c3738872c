package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;

/**
 * The second step of a job: it uploads what the primary task spooled, or backs up the set's
 * source itself when the job has no primary step. runTimeParameters are the encoded run-time
 * parameters of the run.
 */
public abstract class SecondaryBackupTask extends BackupTask
{
	protected BackupSetInfo backupSet;
	protected String bsetName;
	protected String sourcePath;
	protected String runTimeParameters;
	protected String jobLabel;

	public SecondaryBackupTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters)
	{
		super(context, event);
		this.backupSet = backupSet;
		this.bsetName = bsetName;
		this.sourcePath = sourcePath;
		this.runTimeParameters = runTimeParameters;
	}

	/**
	 * The label the job runs under, set by the job before the task runs.
	 */
	public void setJobLabel(String jobLabel)
	{
		this.jobLabel = jobLabel;
	}
}
