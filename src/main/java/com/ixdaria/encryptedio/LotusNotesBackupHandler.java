package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * The upload of a Lotus Notes set's spooled files; a DATABASE backup also marks the files that are gone
 * from the temp folder as deleted on the server.
 */
public class LotusNotesBackupHandler extends BackupSetChangeFile
{
	private String backupType;

	public LotusNotesBackupHandler(BackupContext context, BackupSet backupSet, RemoteBdb remoteFileTree, BackupSetEvent event,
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
