package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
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
	/** The session time of the run, taken when the job builds its tasks. */
	protected String backupTime = currentTimestamp();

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

	/**
	 * Runs the engine's secondary command of the set's type in the engine's context of the job
	 * context, which holds the profile it logged in with. A failure is printed, as the job prints
	 * its own.
	 */
	public void run()
	{
		try
		{
			createEngineTask(jobContext.getBackupContext()).run();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The engine's command that does this step for the set.
	 */
	protected abstract Runnable createEngineTask(BackupContext context)
		throws Exception;
}
