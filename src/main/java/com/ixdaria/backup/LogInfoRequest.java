package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * An information message of a backup job sent to the server log (LogInfo request).
 */
public class LogInfoRequest extends BaseInfoLogEntry
{
	public LogInfoRequest(String loginName, String password, String backupSet, String backupJob, String message, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, message, config);
	}

	public String getRequestUrl()
	{
		return config.getPlatform().getFilePath() + "LogInfo." + AppConstants.REQUEST_EXT + getQueryString();
	}

	/**
	 * Sends the message; a refusal is logged to the event as a server error.
	 */
	public final void execute(BackupSetEvent event)
	{
		send(event);
	}
}
