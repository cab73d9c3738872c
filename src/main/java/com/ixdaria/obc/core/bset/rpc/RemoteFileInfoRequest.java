package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server for the entry of one path of a backup set as of a backup job (CdpGetFileInfo):
 * BACKUP_SET, BACKUP_JOB, SEQ and PATH; the reply is deflated XML read by FileInfoParser.
 */
public class RemoteFileInfoRequest extends BackupBlock
{
	public RemoteFileInfoRequest(String loginName, String password, String backupSet, String backupJob, long seq,
		BackupContext backupContext, String path)
	{
		super(loginName, password, backupSet, backupJob, seq, backupContext, path);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("CdpGetFileInfo");
	}
}
