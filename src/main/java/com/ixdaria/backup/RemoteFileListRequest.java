package com.ixdaria.backup;

/**
 * Asks for the list of files of a backup set on the server, as its parent does.
 */
public class RemoteFileListRequest extends FileListRequestBase
{
	public RemoteFileListRequest(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}
}
