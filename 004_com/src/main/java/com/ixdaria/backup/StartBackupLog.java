/*
 * Log request whose path joins the platform's start-backup log directory, "LogStartBackup.", the
 * shared LogNameConstants.NAME_PART and the inherited getNameSuffix result.
 */
package com.ixdaria.backup;

public class StartBackupLog
	extends StartBackupLog2
{
	public StartBackupLog(String loginName, String startTime, String endTime, String aliasName, int jobID, ObcConfig config)
	{
		super(loginName, startTime, endTime, aliasName, jobID, config);
	}

	public final String getPath()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(config.getPlatform().getStartBackupLogPath()).append("LogStartBackup.").append(LogNameConstants.NAME_PART);
		buffer.append(getNameSuffix());
		return buffer.toString();
	}
}
