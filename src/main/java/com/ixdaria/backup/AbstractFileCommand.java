package com.ixdaria.backup;

/**
 * The copied-file entries of a backup job (CopyFile request).
 */
public class AbstractFileCommand extends AbstractServerCommand
{
	public AbstractFileCommand(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("CopyFile");
	}
}
