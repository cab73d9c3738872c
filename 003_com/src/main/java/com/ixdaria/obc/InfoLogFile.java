/*
 * Info log file whose path is the shared context's info log directory, then "LogInfo.", the name
 * separator and the base class's query string.
 */
package com.ixdaria.obc;

public class InfoLogFile extends ServerLogInfoFile
{
	public InfoLogFile(String backupSetId, String machineId, String jobName, String reportName, String serverhost, BackupContext context)
	{
		super(backupSetId, machineId, jobName, reportName, serverhost, context);
	}

	public final String getLogFilePath()
	{
		return new StringBuffer()
			.append(BackupContext.getInstance().getInfoLogDir())
			.append("LogInfo.")
			.append(LogConstants.NAME_SEPARATOR)
			.append(buildQueryString())
			.toString();
	}
}
