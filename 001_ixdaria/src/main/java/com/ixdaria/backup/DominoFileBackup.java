/*
 * Passes every constructor argument unchanged to FileBackup and adds no behaviour of its own for
 * Domino backup sets.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DominoFileBackup extends com.ixdaria.obc.core.bset.file.FileBackup
{

	public DominoFileBackup(com.ixdaria.obc.core.JobContext jobContext, BackupSetInfo backupSetInfo, com.ixdaria.obc.core.bset.file.FileBackupTask backupTask, BackupSetEvent backupSetEvent, String description, com.ixdaria.obc.core.bset.file.FileClassProvider fileClassProvider)
	{
		super(jobContext, backupSetInfo, backupTask, backupSetEvent, description, fileClassProvider);
	}
}
