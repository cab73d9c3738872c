/*
 * Runs the local-destination pass of a VMware set through the shared local change set. The
 * superclass takes offsiteEnabled before seedLoad, the reverse of this constructor's order;
 * backupType is not passed on.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

/**
 * The local copy (or seed load) of a VMware set's guest files.
 */
public class VMwareRestoreSet extends BackupSetChangeFileLocal
{
	public VMwareRestoreSet(BackupContext context, BackupSet backupSet, LocalBdbRebuildTask localFileTree, BackupSetEvent event,
			String backupType, boolean seedLoad, boolean offsiteEnabled, BackupToLocalTask localBackupTask)
	{
		super(context, backupSet, localFileTree, event, offsiteEnabled, seedLoad, localBackupTask);
	}
}
