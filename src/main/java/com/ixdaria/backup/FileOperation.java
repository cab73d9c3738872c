package com.ixdaria.backup;

/**
 * The moved-file entries of a backup job (MovedFile request).
 */
public class FileOperation extends AbstractServerCommand
{
	public FileOperation(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("MovedFile");
	}
}
