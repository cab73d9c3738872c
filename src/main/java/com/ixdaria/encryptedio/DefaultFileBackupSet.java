package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

/**
 * The upload of a ShadowProtect bare metal set's spooled files to the server.
 */
public class DefaultFileBackupSet extends BackupSetChangeFile
{
	public DefaultFileBackupSet(BackupContext context, BackupSet backupSet, RemoteBdb remoteFileTree, BackupSetEvent event,
			ShadowProtectRpcClasses fileBackupTask)
	{
		super(context, backupSet, remoteFileTree, event, false, fileBackupTask);
	}
}
