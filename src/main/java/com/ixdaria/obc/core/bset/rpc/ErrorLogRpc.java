package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Writes an error message of a backup job to the server's log of the set (LogError).
 */
public class ErrorLogRpc extends LogRpc
{
	public ErrorLogRpc(String loginName, String password, String backupSetId, String backupJob, String message, BackupContext context)
	{
		super(loginName, password, backupSetId, backupJob, message, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("LogError");
	}
}
