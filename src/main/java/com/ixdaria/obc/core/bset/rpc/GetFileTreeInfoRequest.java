package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server for what it knows of one path of a backup job (GetFileTreeInfo): BACKUP_SET,
 * BACKUP_JOB, PATH and TYPE ("F" for a file); the reply is deflated XML read by BackupEntry.load.
 */
public class GetFileTreeInfoRequest extends BackupBlock
{
	public GetFileTreeInfoRequest(String loginName, String password, String backupSet, String backupJob,
		BackupContext backupContext, String path, String type)
	{
		super(loginName, password, backupContext);
		set("BACKUP_SET", backupSet);
		set("BACKUP_JOB", backupJob);
		set("PATH", path);
		set("TYPE", type);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("GetFileTreeInfo");
	}
}
