/*
 * Start-backup log file whose path is the shared context's info log directory, then
 * "LogStartBackup.", the name separator and the base class's query string.
 */
package com.ixdaria.obc;

public class StartBackupLogFile extends LogStartBackupRequest
{
	public StartBackupLogFile(String backupSetId, String machineId, String jobName, String reportName, int order, BackupContext context)
	{
		super(backupSetId, machineId, jobName, reportName, order, context);
	}
	
	public final String getLogFilePath()
	{
		return new StringBuffer()
			.append(BackupContext.getInstance().getInfoLogDir())
			.append("LogStartBackup.")
			.append(LogConstants.NAME_SEPARATOR)
			.append(buildQueryString())
			.toString();
	}	
}
