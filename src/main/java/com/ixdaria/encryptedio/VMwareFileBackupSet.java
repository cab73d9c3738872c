/*
 * Runs the upload of a VMware set's changed files through the shared file-backup change set,
 * passing false for its boolean argument; backupType is not passed on.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

/**
 * The upload of a VMware set's guest files to the server.
 */
public class VMwareFileBackupSet extends BackupSetChangeFile
{
	public VMwareFileBackupSet(BackupContext context, BackupSet backupSet, RemoteBdb remoteFileTree, BackupSetEvent event,
			String backupType, VMwareFileSet fileBackupTask)
	{
		super(context, backupSet, remoteFileTree, event, false, fileBackupTask);
	}
}
