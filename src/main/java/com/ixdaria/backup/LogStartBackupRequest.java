package com.ixdaria.backup;

/**
 * Tells the server that a backup job starts (LogStartBackup request); the backup type goes as SEQ.
 * The reply is one line, "<Reply><OK/></Reply>" or the reason of the refusal.
 */
public class LogStartBackupRequest extends AbstractServerCommand
{
	public LogStartBackupRequest(String loginName, String password, String backupSet, String backupJob, int backupType, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, backupType, config);
	}

	public String getRequestUrl()
	{
		return config.getPlatform().getStartBackupLogPrefix() + "LogStartBackup." + AppConstants.REQUEST_EXT + getQueryString();
	}
}
