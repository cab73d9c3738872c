package com.ixdaria.backup;

/**
 * Asks for the list of files of a backup set on the server (GetFileList request); the reply is a gzipped listing.
 */
public class FileListRequestBase extends AbstractServerCommand
{
	public FileListRequestBase(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	public FileListRequestBase(String loginName, String password, String backupSet, String backupJob, int seq,
		String userName, String userPassword, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, userName, userPassword, config);
	}

	protected String getDefaultPath()
	{
		return getModulePath("GetFileList");
	}
}
