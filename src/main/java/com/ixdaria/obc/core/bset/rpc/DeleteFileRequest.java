package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server to delete one stored file of a backup set, found invalid by validation: the file
 * FILE_NAME of type TYPE, of backup job BACKUP_JOB, stored in backup job IN_BACKUP_JOB. The server
 * replies "<Reply><OK/></Reply>" when done.
 */
public class DeleteFileRequest extends ServerRequest
{
	public DeleteFileRequest(String loginName, String password, String backupSet, String backupJob, String inBackupJob, String type, BackupContext context, String fullPath)
	{
		super(loginName, password, context);
		add("BACKUP_SET", backupSet);
		add("BACKUP_JOB", backupJob);
		add("IN_BACKUP_JOB", inBackupJob);
		add("TYPE", type);
		add("FILE_NAME", fullPath);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("DeleteFile");
	}
}
