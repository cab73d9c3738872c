package com.ixdaria.backup;

/**
 * An information message of a backup job, sent in OTHERS (LogInfo request).
 */
public class BaseInfoLogEntry extends AbstractServerCommand
{
	public BaseInfoLogEntry(String loginName, String password, String backupSet, String backupJob, String message, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, message, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("LogInfo");
	}
}
