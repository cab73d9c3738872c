package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupLog;
import com.ixdaria.obc.core.JobContext;

/**
 * The log of a file backup job as the desktop's backup command writes it: the engine's BackupLog
 * of the set's job, under the names the command's event listener uses.
 */
public class FileTreeBuilder extends BackupLog
{
	public FileTreeBuilder(String backupSetId, String jobName, JobContext jobContext)
	{
		super(backupSetId, jobName, jobContext.getBackupContext());
	}

	/**
	 * Removes the set's old job logs before a new job starts.
	 */
	public static void cleanup(String backupSetId, JobContext jobContext)
	{
		removeOld(backupSetId, jobContext.getBackupContext());
	}

	public void addInfo(String message, String detail)
	{
		info(message, detail);
	}

	public void addWarning(String message, String detail)
	{
		warn(message, detail);
	}

	public void addError(String message, String detail)
	{
		error(message, detail);
	}

	/**
	 * A detail entry: kept in the log, hidden from its plain view.
	 */
	public void addDetail(String message, String detail)
	{
		logHide((detail == null || "".equals(detail)) ? message : message + " " + detail);
	}
}
