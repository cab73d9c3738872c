/*
 * Builds the MovedFile log file path from the default AppContext's moved file log directory,
 * "MovedFile.", LogNames.infix and the inherited file suffix; constructor arguments pass to the
 * superclass unchanged.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class MovedFileLogFile extends MovedFileInfo
{
	public MovedFileLogFile(String logDir, String encSetting, String encKey, String encKeyHint, int logRetention, AppContext ctx)
	{
		super(logDir, encSetting, encKey, encKeyHint, logRetention, ctx);
	}

	/**
	 * Returns the MovedFile log file name.
	 * @return String file name
	 */
	public final String getLogFileName()
	{
		String file = AppContext.getDefault().getMovedFileLogDir() + "MovedFile." + LogNames.infix;
		return file + getFileSuffix();
	}
}
