package com.ixdaria.backup;

import com.ixdaria.encryptedio.JournalLog;

/**
 * The journal of a job's local copy, in the local copy folder: the engine's JournalLog under the
 * names the desktop's backup command logs the local copy by.
 */
public class LocalCopyHandler extends JournalLog
{
	public LocalCopyHandler(String backupSetId, String jobName, String localCopyPath)
	{
		super(backupSetId, jobName, localCopyPath);
	}

	public void logInfo(String text)
	{
		showStatus(text);
	}

	public void logWarning(String text)
	{
		showWarning(text);
	}

	public void logError(String text)
	{
		writeError(text);
	}

	public void logDebug(String text)
	{
		writeDebug(text);
	}

	public void logSummary(String text)
	{
		showNotice(text);
	}

	public void logNewFile(BackupFileEntry file, String type, long size)
	{
		logFile("NEW", file, type, size);
	}

	public void logUpdatedFile(BackupFileEntry file, String type, long size)
	{
		logFile("UPDATED", file, type, size);
	}

	public void logDeletedFile(BackupFileEntry file, String type, long size)
	{
		logFile("DELETED", file, type, size);
	}

	public void logChangedFile(BackupFileEntry file, String type, long size)
	{
		logFile("CHANGED", file, type, size);
	}

	public void logAddedBackupFile(BackupFile file, String type, long size)
	{
		logFile("ADDED", file, type, size);
	}

	public void logUpdatedBackupFile(BackupFile file, String type, long size)
	{
		logFile("UPDATED", file, type, size);
	}

	public void logRemovedBackupFile(BackupFile file, String type, long size)
	{
		logFile("REMOVED", file, type, size);
	}

	/** A line of a file of the job, as the journal writes its files: path, type tag, size. */
	protected void logFile(String kind, BackupFileEntry file, String type, long size)
	{
		write(kind, file.getFullPath() + " " + type + " " + size);
	}
}
