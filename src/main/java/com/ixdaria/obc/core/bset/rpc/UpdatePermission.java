package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Tells a job of a backup set which files (the request's file blocks) have new permissions. The
 * password is the context's user's; the file tasks give an empty string before the context.
 */
public class UpdatePermission extends BackupBlock
{
	public UpdatePermission(String backupSet, String host, String loginName, String backupJob, int seq, String extra, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("UpdatePermission");
	}
}
