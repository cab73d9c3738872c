package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Tells the server that a backup job of a set has logged a warning (NotifyWarning).
 */
public class NotifyWarningRequest extends NotifyRequest
{
	public NotifyWarningRequest(String loginName, String password, String backupSetId, String backupJob, String backupSetName,
		BackupContext context)
	{
		super(loginName, password, backupSetId, backupJob, backupSetName, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("NotifyWarning");
	}
}
