package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

/**
 * The local copy (or seed load) of a Lotus Notes set's spooled files; a DATABASE backup also removes the
 * files that are gone from the temp folder.
 */
public class LotusNotesReplyReceiver extends BackupSetChangeFileLocal
{
	private String backupType;

	public LotusNotesReplyReceiver(BackupContext context, BackupSet backupSet, LocalBdbRebuildTask localFileTree, BackupSetEvent event,
			String backupType, boolean seedLoad, boolean offsiteEnabled, BackupToLocalTask localBackupTask)
	{
		super(context, backupSet, localFileTree, event, offsiteEnabled, seedLoad, localBackupTask);
		this.backupType = backupType;
	}

	protected boolean isDeletionEnabled()
	{
		return "DATABASE".equals(backupType);
	}
}
