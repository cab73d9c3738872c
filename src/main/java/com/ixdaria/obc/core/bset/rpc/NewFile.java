package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Uploads the parts of new files (the request's file blocks) to a job of a backup set. The
 * password is the context's user's.
 */
public class NewFile extends BackupBlock
{
	public NewFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("NewFile");
	}
}
