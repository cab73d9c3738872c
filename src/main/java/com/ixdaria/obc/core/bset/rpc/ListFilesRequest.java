package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server for the list of files of a backup set (GetFileList): one line per file backed
 * up, the reply deflated.
 */
public class ListFilesRequest extends ServerRequest
{
	public ListFilesRequest(String loginName, String password, String backupSetId, String backupJob, int destinationId,
		BackupContext context)
	{
		super(loginName, password, context);
		add("BACKUP_SET", backupSetId);
		add("BACKUP_JOB", backupJob);
		add("DESTINATION", Integer.toString(destinationId));
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("GetFileList");
	}
}
