/*
 * Request whose file name is the current log directory, then "LogStartBackup.",
 * LogConstants.NAME_TAG and getNameSuffix; everything else comes from LogStartBackupRequest.
 */
package com.ixdaria.obc;

public class LogStartBackupLog extends LogStartBackupRequest
{
	public LogStartBackupLog(String dataType, String dataId, String logDate, String rootPath, int runMode, BackupContext context)
	{
		super(dataType, dataId, logDate, rootPath, runMode, context);
	}

	public final String getFileName()
	{
		return context.getCurrent().getLogDir() + "LogStartBackup." + LogConstants.NAME_TAG + getNameSuffix();
	}
}
