package com.ixdaria.backup;

/**
 * The deleted-file entries of a backup job (DeletedFile request).
 */
public class BackupRequest extends AbstractServerCommand
{
	public BackupRequest(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("DeletedFile");
	}
}
