package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

/**
 * Asks how the server's deletion of a backup set's data goes; it replies
 * "<Reply><finished/></Reply>", "<Reply><notYetStarted/></Reply>" or "<Reply><deleting/></Reply>".
 */
public class DeleteRequest extends ServerRequest
{
	public DeleteRequest(String loginName, String password, String backupSet, String backupJob, int seq, BackupContext context)
	{
		super(loginName, password, seq, context);
		add("BACKUP_SET", backupSet);
		add("BACKUP_JOB", backupJob);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("DeleteRequest");
	}
}
