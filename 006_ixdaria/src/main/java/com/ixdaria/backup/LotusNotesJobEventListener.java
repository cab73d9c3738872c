/*
 * Event adapter bound to one LotusNotesFileBackupJob. Stop, interrupt, cancel and terminate events
 * each fetch the job's BackupOptions filter through getBackupFilter and call cancel on it.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

class LotusNotesJobEventListener extends com.ixdaria.afc.event.BackupEventAdapter
{
	private final LotusNotesFileBackupJob backupJob;

	LotusNotesJobEventListener(LotusNotesFileBackupJob owner)
	{
		backupJob = owner;
	}

	public void onStop(UtilEventObject object)
	{
		// The filter is read when the event arrives, not when the listener is built. If the job
		// was built with a null filter, this call throws NullPointerException.
		LotusNotesFileBackupJob.getBackupFilter(backupJob).cancel();
	}

	public void onInterrupt(UtilEventObject object)
	{
		LotusNotesFileBackupJob.getBackupFilter(backupJob).cancel();
	}

	public void onCancel(UtilEventObject object)
	{
		LotusNotesFileBackupJob.getBackupFilter(backupJob).cancel();
	}

	public void onTerminate(UtilEventObject object)
	{
		LotusNotesFileBackupJob.getBackupFilter(backupJob).cancel();
	}
}
