package com.ixdaria.obc;

public class LogStartBackupLog extends LogStartBackupRequest
{
	public LogStartBackupLog(String dataType, String dataId, String logDate, String rootPath, int runMode, BackupContext context)
	{
		super(dataType, dataId, logDate, rootPath, runMode, context);
	}

	public final String getFileName()
	{
		// Built from the log directory, LogStartBackup, the name tag and the inherited suffix.
		String filename = context.getCurrent().getLogDir() + "LogStartBackup." + LogConstants.NAME_TAG;

		return filename + getNameSuffix();
	}
}
