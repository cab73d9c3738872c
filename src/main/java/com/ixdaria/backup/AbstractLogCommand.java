package com.ixdaria.backup;

/**
 * An error message of a backup job, sent in OTHERS (LogError request).
 */
public class AbstractLogCommand extends AbstractServerCommand
{
	public AbstractLogCommand(String loginName, String password, String backupSet, String backupJob, String message, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, message, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("LogError");
	}
}
