/*
 * Sets the owner's interrupted state to true on any of four interruption kinds: system, user,
 * quota or scheduler. Each handler does the same, and nothing in this listener ever clears the
 * state.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.event.ListenerEvent;

/**
 * Marks the owner's SQL Server backup interrupted when the backup set is interrupted.
 */
class SqlBackupSetEventListener extends BackupSetEventAdapter implements EventListener2
{
	private final SQLServerBackupManager owner;

	SqlBackupSetEventListener(SQLServerBackupManager owner)
	{
		this.owner = owner;
	}

	public void onInterruptedBySystem(ListenerEvent e)
	{
		// The state is written through a static method of the owner's class, which is given the
		// owner as its argument.
		SQLServerBackupManager.setInterruptedState(owner, true);
	}

	public void onInterruptedByUser(ListenerEvent e)
	{
		SQLServerBackupManager.setInterruptedState(owner, true);
	}

	public void onInterruptedByQuota(ListenerEvent e)
	{
		SQLServerBackupManager.setInterruptedState(owner, true);
	}

	public void onInterruptedByScheduler(ListenerEvent e)
	{
		SQLServerBackupManager.setInterruptedState(owner, true);
	}
}
