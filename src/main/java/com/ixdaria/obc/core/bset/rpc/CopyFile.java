package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Copies files the server holds (each file block names the job and path it comes from) within a backup set. The
 * password is the context's user's.
 */
public class CopyFile extends BackupBlock
{
	public CopyFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("CopyFile");
	}
}
