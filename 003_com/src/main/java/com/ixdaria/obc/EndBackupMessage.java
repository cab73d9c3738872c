/*
 * Builds the log file path for an end-of-backup task from the configured end-backup directory, the
 * EndBackup. prefix, the shared infix and getFileSuffix.
 */
package com.ixdaria.obc;

public class EndBackupMessage extends EndBackupTask
{
	public EndBackupMessage(String backupJobID, String affixMessage, String timeZoneID, String backupJobName, int numOfKeepBackupToRun, String detectionID, BackupContext backupContext)
	{
		super(backupJobID, affixMessage, timeZoneID, backupJobName, numOfKeepBackupToRun, detectionID, backupContext);
	}

	public final String getLogFileName()
	{
		return BackupContext.getConfig().getEndBackupDir() + "EndBackup." + LogConstants.FILE_INFIX + getFileSuffix();
	}
}
