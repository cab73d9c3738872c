/*
 * Builds the LogStartBackup log file path from the default AppContext's start backup log
 * directory, "LogStartBackup.", LogNames.infix and the inherited file suffix; constructor
 * arguments pass to the superclass unchanged.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class LogStartBackupFile extends OffsiteCheckRequest
{
	public LogStartBackupFile(String logDir, String encSetting, String encKey, String encKeyHint, int logRetention, AppContext ctx)
	{
		super(logDir, encSetting, encKey, encKeyHint, logRetention, ctx);
	}

	/**
	 * Returns the StartBackup log file name.
	 * @return String file name
	 */
	public final String getLogFileName()
	{
		String file = AppContext.getDefault().getStartBackupLogDir() + "LogStartBackup." + LogNames.infix;
		return file + getFileSuffix();
	}
}
