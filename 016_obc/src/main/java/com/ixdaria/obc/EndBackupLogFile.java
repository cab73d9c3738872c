/*
 * Builds the EndBackup log file path from the default AppContext's end backup log directory,
 * "EndBackup.", LogNames.infix and the inherited file suffix; constructor arguments pass to the
 * superclass unchanged.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class EndBackupLogFile extends EndBackupRequest
{
	public EndBackupLogFile(String logDir, String encSetting, String encKey, String encKeyHint, int logRetention, String poolFile, AppContext ctx)
	{
		super(logDir, encSetting, encKey, encKeyHint, logRetention, poolFile, ctx);
	}

	/**
	 * Returns the EndBackup log file name.
	 * @return String file name
	 */
	public final String getLogFileName()
	{
		String file = AppContext.getDefault().getEndBackupLogDir() + "EndBackup." + LogNames.infix;
		return file + getFileSuffix();
	}
}
