/*
 * Start-of-backup log task that passes its proxy, server, port and context to the superclass and
 * only supplies its log file path.
 */
package com.ixdaria.backup;

public class LogStartBackupTask extends StartBackupLog2
{
	public LogStartBackupTask(String proxyServer,
                              String proxyUsername,
                              String proxyPassword,
                              String cdpServerName,
                              int port,
                              ObcConfig context)
    {
		super(proxyServer, proxyUsername, proxyPassword, cdpServerName, port, context);
	}

	public final String getLogFileName()
	{
		// Concatenates the platform log directory, "LogStartBackup.", the shared prefix and the
		// file suffix with no separators, so the directory string must carry its own.
		return new StringBuffer().append(config.getPlatform().getLogDir())
				   					  .append("LogStartBackup.")
                                      .append(AppConstants.PREFIX)
				   					  .append(getFileSuffix())
				   					  .toString();
	}

} // end of class LogStartBackupTask
