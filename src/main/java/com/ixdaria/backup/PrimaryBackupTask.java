package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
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
	/** The session time of the run, taken when the job builds its tasks. */
	protected String backupTime = currentTimestamp();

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

	/**
	 * Runs the engine's primary command of the set's type in the engine's context of the job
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
