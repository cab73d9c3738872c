package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * StartBackup under the name the continuous backup job uses: it tells the server that a
 * continuous job of the set starts.
 */
public class BackupJobStartRequest extends StartBackup
{
	public BackupJobStartRequest(String loginName, String password, String backupSetId, String backupJob, int jobId, BackupContext context)
	{
		super(loginName, password, backupSetId, backupJob, BackupMode.CONTINUOUS, jobId, context);
	}
}
