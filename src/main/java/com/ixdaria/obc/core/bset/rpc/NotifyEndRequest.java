package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Tells the server that a backup job of a set has ended (NotifyEnd).
 */
public class NotifyEndRequest extends NotifyRequest
{
	public NotifyEndRequest(String loginName, String password, String backupSetId, String backupJob, String backupSetName,
		BackupContext context)
	{
		super(loginName, password, backupSetId, backupJob, backupSetName, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("NotifyEnd");
	}
}
