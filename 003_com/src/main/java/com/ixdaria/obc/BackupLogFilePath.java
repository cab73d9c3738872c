/*
 * Builds a log file path from the base path of BackupContext.getInstance(), the literal
 * "LogInfo.", LogConstants.SUFFIX and the inherited getNameSuffix(), joined in that order.
 */
package com.ixdaria.obc;

public class BackupLogFilePath extends ServerLogInfoFile
{

	public BackupLogFilePath(String source, String fileName, String DateTime, String logStatus, String userName,
			BackupContext context)
	{
		super(source, fileName, DateTime, logStatus, userName, context);
	}

	public final String getLogPath()
	{
		StringBuffer temp = new StringBuffer();
		String path =
				temp.append(BackupContext.getInstance().getBasePath()).append("LogInfo.").append(LogConstants.SUFFIX).toString();
		path = path + getNameSuffix();
		return path;
	}
}
