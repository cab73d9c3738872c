package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

/**
 * The local copy (or seed load) of a ShadowProtect bare metal set's spooled files.
 */
public class MySqlRestoreSet extends BackupSetChangeFileLocal
{
	public MySqlRestoreSet(BackupContext context, BackupSet backupSet, LocalBdbRebuildTask localFileTree, BackupSetEvent event,
			boolean seedLoad, boolean offsiteEnabled, BackupToLocalTask localBackupTask)
	{
		super(context, backupSet, localFileTree, event, offsiteEnabled, seedLoad, localBackupTask);
	}
}
