package com.ixdaria.encryptedio;

import com.ixdaria.backup.BackupJobLogger;
import com.ixdaria.obc.core.BackupContext;

/**
 * The local log of one backup job of a backup set, &lt;log folder&gt;/&lt;set&gt;/Backup/&lt;job&gt;.log,
 * written by its own thread from start (or open) to stop (or close).
 */
public class BackupLog extends BackupJobLogger
{
	public BackupLog(String backupSet, String backupJob, BackupContext context)
	{
		super(backupSet, backupJob, context);
	}

	/**
	 * Moves the logs of the backup set's earlier jobs out of its folder into its Backup folder,
	 * before a new job's log is made.
	 */
	public static void removeOld(String backupSet, BackupContext context)
	{
		archiveJobFiles(backupSet, context);
	}

	public String getLogName()
	{
		return logName;
	}

	public void start()
	{
		startLogging();
	}

	public void open()
	{
		startLogging();
	}

	public void close()
	{
		stop();
	}

	public void info(String message)
	{
		logInfo(message);
	}

	public void warn(String message)
	{
		logWarn(message);
	}

	public void error(String message)
	{
		logError(message);
	}

	/** A message with its detail, if any, after it on the same line. */
	/**
	 * A hidden entry, for the debugging details of a job.
	 */
	public void debug(String message)
	{
		logHide(message);
	}

	public void debug(String message, String detail)
	{
		logHide(withDetail(message, detail));
	}

	public void info(String message, String detail)
	{
		logInfo(withDetail(message, detail));
	}

	public void warn(String message, String detail)
	{
		logWarn(withDetail(message, detail));
	}

	public void error(String message, String detail)
	{
		logError(withDetail(message, detail));
	}

	private static String withDetail(String message, String detail)
	{
		return (detail == null || "".equals(detail)) ? message : message + " " + detail;
	}
}
