/*
 * Error log file whose path is the shared context's error log directory, then "LogError.", the
 * name separator and the base class's query string.
 */
package com.ixdaria.obc;

public class ErrorLogFile extends LogErrorItem
{
	public ErrorLogFile(String backupSetId, String machineId, String jobNo, String logId, String timestamp, BackupContext context)
	{
		super(backupSetId, machineId, jobNo, logId, timestamp, context);
	}
	
	public final String getLogFilePath()
	{
		return new StringBuffer()
			.append(BackupContext.getInstance().getErrorLogDir())
			.append("LogError.")
			.append(LogConstants.NAME_SEPARATOR)
			.append(buildQueryString())
			.toString();		
	}
}
