package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

/**
 * Tells the server that a backup job of a set starts: the set, the job's name and how the job was
 * started. The server replies "<Reply><OK/></Reply>" when the job may go on.
 */
public class StartBackup extends ServerRequest
{
	public StartBackup(String loginName, String password, String backupSetId, String backupJob, BackupMode mode, int jobId, BackupContext context)
	{
		super(loginName, password, jobId, context);
		add("backupSetID", backupSetId);
		add("BACKUP_JOB", backupJob);
		add("BACKUP_JOB_MODE", mode.getValue());
	}

	public StartBackup(String loginName, String password, String backupSetName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, password, seq, context);
		add("backupSetName", backupSetName);
		add("BACKUP_JOB", backupJob);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("StartBackup");
	}
}
