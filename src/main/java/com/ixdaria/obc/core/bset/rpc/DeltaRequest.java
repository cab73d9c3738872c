package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server for the block checksums of the copy it holds of a file (in the given job), from
 * which the in-file delta of the file's new content is made. The reply is the checksum stream.
 * The service name is a guess: nothing in the code names it.
 */
public class DeltaRequest extends ServerRequest
{
	public DeltaRequest(String host, String loginName, String backupSet, String backupJob, String path, int seq, BackupContext context,
		String deltaMode, String lastBackupJob)
	{
		super(loginName, context.getUserAccount().getPassword(), seq, context);
		add("BACKUP_SET", backupSet);
		add("BACKUP_JOB", backupJob);
		add("PATH", path);
		add("DELTA_MODE", deltaMode);
		add("LAST_BACKUP_JOB", lastBackupJob);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("GetChecksum");
	}
}
