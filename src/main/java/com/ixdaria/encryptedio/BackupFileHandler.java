package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * The upload of a MySQL set's dump files; a DATABASE backup also marks the dumps that are gone
 * from the temp folder as deleted on the server.
 */
public class BackupFileHandler extends BackupSetChangeFile
{
	private String backupType;

	public BackupFileHandler(BackupContext context, BackupSet backupSet, RemoteBdb remoteFileTree, BackupSetEvent event,
							 String backupType, RequestGenerator fileBackupTask)
	{
		super(context, backupSet, remoteFileTree, event, false, fileBackupTask);
		this.backupType = backupType;
	}

	protected boolean isDeletionEnabled()
	{
		return "DATABASE".equals(backupType);
	}
}
