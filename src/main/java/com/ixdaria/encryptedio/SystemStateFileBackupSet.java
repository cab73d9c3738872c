/*
 * Passes the server upload of system state files to BackupSetChangeFile and adds nothing but a
 * constructor.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * The upload of a system state set's spooled files to the server.
 */
public class SystemStateFileBackupSet extends BackupSetChangeFile
{
	public SystemStateFileBackupSet(BackupContext context, BackupSet backupSet, RemoteBdb remoteFileTree, BackupSetEvent event,
			RequestGenerator fileBackupTask)
	{
		// The fixed false goes in as the parent's fifth argument; the other values pass through in
		// their own order.
		super(context, backupSet, remoteFileTree, event, false, fileBackupTask);
	}
}
