package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * A warning of a backup job sent to the server log (LogWarn request).
 */
public class LogWarnCommand extends AbstractServerCommand
{
	public LogWarnCommand(String loginName, String password, String backupSet, String backupJob, String message, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, message, config);
	}

	public String getRequestUrl()
	{
		return config.getPlatform().getFilePath() + "LogWarn." + AppConstants.REQUEST_EXT + getQueryString();
	}

	/**
	 * Sends the warning; a refusal is logged to the event as a server error.
	 */
	public final void execute(BackupSetEvent event)
	{
		send(event);
	}
}
