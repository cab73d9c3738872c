/*
 * Turns any stop, cancel, interrupt or termination event from a backup set into the static abort
 * flag of NotesBackupTask, shared by all its instances, which its directory, database and file
 * steps check before working.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupEventInfo;
import com.ixdaria.afc.event.BackupSetAdapter;

class NotesBackupListener extends BackupSetAdapter
{

	private final NotesBackupTask owner;

	NotesBackupListener(NotesBackupTask owner)
	{

		this.owner = owner;
	}

	public void onBackupStopped(BackupEventInfo evt)
	{
		NotesBackupTask.setAborted(true);
	}

	public void onBackupCancelled(BackupEventInfo evt)
	{
		NotesBackupTask.setAborted(true);
	}

	public void onBackupInterrupted(BackupEventInfo evt)
	{
		NotesBackupTask.setAborted(true);
	}

	public void onBackupTerminated(BackupEventInfo evt)
	{
		NotesBackupTask.setAborted(true);
	}

}
