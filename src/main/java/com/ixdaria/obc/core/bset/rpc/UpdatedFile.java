package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Uploads the parts of updated files (the request's file blocks) to a job of a backup set. The
 * password is the context's user's.
 */
public class UpdatedFile extends BackupBlock
{
	public UpdatedFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("UpdatedFile");
	}
}
