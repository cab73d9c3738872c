package com.ixdaria.backup;

/**
 * The new-file entries of a backup job and the blocks of a backup set (NewFile request).
 */
public class CdpFileRequest extends AbstractServerCommand
{
	public CdpFileRequest(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	public CdpFileRequest(String loginName, String password, String backupSet, String backupJob, int seq,
		String userName, String userPassword, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, userName, userPassword, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("NewFile");
	}
}
