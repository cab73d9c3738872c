package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Tells a job of a backup set which files (the request's file blocks) were deleted. The
 * password is the context's user's.
 */
public class DeletedFile extends BackupBlock
{
	public DeletedFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("DeletedFile");
	}
}
