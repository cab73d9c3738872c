/*
 * Warning log file whose path is the shared context's warning log directory, then "LogWarn.", the
 * name separator and the base class's query string.
 */
package com.ixdaria.obc;

public class WarnLogFile extends LogWarnCommand
{
	public WarnLogFile(String backupSetId, String machineId, String jobName, String reportName, String serverhost, BackupContext context)
	{
		super(backupSetId, machineId, jobName, reportName, serverhost, context);
	}

	public final String getLogFilePath()
	{
		return new StringBuffer()
			.append(BackupContext.getInstance().getWarnLogDir())
			.append("LogWarn.")
			.append(LogConstants.NAME_SEPARATOR)
			.append(buildQueryString())
			.toString();
	}
}
