package com.ixdaria.obc;

/**
 * Records the job outcome in backupJob.status. Stop events also set the stopped flag, then stop
 * the job's queue.
 */
class BackupStopListener2 extends AbstractLogListener
{
	/**
	 * the BackupSetProcessor being listened to.
	 */
	private final BackupSetProcessor backupJob;

	/**
	 * Constructs an instance.
	 *
	 * @param batchJob the <code>BackupSetProcessor</code> being listened to.
	 */
	BackupStopListener2(BackupSetProcessor batchJob)
	{
		this.backupJob = batchJob;
	}

	/**
	 * Catch warning event. Does nothing.
	 *
	 * @param event the LogEvent object
	 */
	public final void doLogWarn(LogEvent event)
	{
	}

	/**
	 * Catch error event. Sets the status of the job to BS_STOP_SUCCESS_WITH_ERROR.
	 *
	 * @param event the LogEvent object
	 */
	public final void doLogError(LogEvent event)
	{
		// Overwrites any status, including a warning, so an error is never downgraded by this
		// handler.
		this.backupJob.status = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	/**
	 * Sets the status of the job to BS_STOP_SUCCESS_WITH_WARNING unless it is already BS_STOP_SUCCESS_WITH_ERROR.
	 *
	 * @param event the LogEvent object
	 */
	public final void onJobResume(LogEvent event)
	{
		// Keeps an earlier error, so a later resume cannot hide it behind a warning.
		if (!"BS_STOP_SUCCESS_WITH_ERROR".equals(this.backupJob.status))
		{
			this.backupJob.status = "BS_STOP_SUCCESS_WITH_WARNING";
		}
	}

	/**
	 * Sets the status of the job to BS_STOP_SUCCESS_WITH_ERROR.
	 *
	 * @param event the LogEvent object
	 */
	public final void onJobSkip(LogEvent event)
	{
		this.backupJob.status = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to BS_STOP_BY_SCHEDULER.
	 *
	 * @param event the LogEvent object
	 */
	public final void onFileError(LogEvent event)
	{
		// Status and stopped flag are set before the queue is stopped, so both are already in
		// place when it halts.
		this.backupJob.status = "BS_STOP_BY_SCHEDULER";
		BackupSetProcessor.setStopped(this.backupJob, true);
		BackupSetProcessor.getQueue(this.backupJob).stop();
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to BS_STOP_BY_USER.
	 *
	 * @param event the LogEvent object
	 */
	public final void onFileEnd(LogEvent event)
	{
		this.backupJob.status = "BS_STOP_BY_USER";
		BackupSetProcessor.setStopped(this.backupJob, true);

		// The delta generator may be absent; it is cancelled only when present, and before the
		// queue stops.
		if (BackupSetProcessor.getDeltaGenerator(this.backupJob) != null)
		{
			BackupSetProcessor.getDeltaGenerator(this.backupJob).cancel("");
		}

		BackupSetProcessor.getQueue(this.backupJob).stop();
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to BS_STOP_BY_SYSTEM_ERROR.
	 *
	 * @param event the LogEvent object
	 */
	public final void onFileStart(LogEvent event)
	{
		this.backupJob.status = "BS_STOP_BY_SYSTEM_ERROR";
		BackupSetProcessor.setStopped(this.backupJob, true);
		BackupSetProcessor.getQueue(this.backupJob).stop();
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to BS_STILL_RUNNING.
	 *
	 * @param event the LogEvent object
	 */
	public final void onRetry(LogEvent event)
	{
		this.backupJob.status = "BS_STILL_RUNNING";
		BackupSetProcessor.setStopped(this.backupJob, true);
		BackupSetProcessor.getQueue(this.backupJob).stop();
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to BS_STOP_BY_QUOTA_EXCEEDED.
	 *
	 * @param event the LogEvent object
	 */
	public final void onDirEnd(LogEvent event)
	{
		this.backupJob.status = "BS_STOP_BY_QUOTA_EXCEEDED";
		BackupSetProcessor.setStopped(this.backupJob, true);
		BackupSetProcessor.getQueue(this.backupJob).stop();
	}

	/**
	 * Sets the stopped flag of the BackupSetProcessor to true and the status to USER_NOT_EXIST.
	 *
	 * @param event the LogEvent object
	 */
	public final void onNotify(LogEvent event)
	{
		this.backupJob.status = "USER_NOT_EXIST";
		BackupSetProcessor.setStopped(this.backupJob, true);
		BackupSetProcessor.getQueue(this.backupJob).stop();
	}
}
