/*
 * Event adapter that LotusNotesBackup2 adds to its BackupSetEvent for the length of a backup.
 * Cancel, interrupt, abort and stop events each set the static interrupted flag through
 * setInterrupted, and the backup loops check that flag to return early.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

class LotusNotesEventListener extends com.ixdaria.afc.event.BackupEventAdapter
{
	private final LotusNotesBackup2 owner;

	LotusNotesEventListener(LotusNotesBackup2 backup)
	{
		owner = backup;
	}

	public void onCancel(UtilEventObject obj)
	{
		LotusNotesBackup2.setInterrupted(true);
	}

	public void onInterrupt(UtilEventObject obj)
	{
		LotusNotesBackup2.setInterrupted(true);
	}

	public void onAbort(UtilEventObject obj)
	{
		LotusNotesBackup2.setInterrupted(true);
	}

	public void onStop(UtilEventObject obj)
	{
		LotusNotesBackup2.setInterrupted(true);
	}
}
