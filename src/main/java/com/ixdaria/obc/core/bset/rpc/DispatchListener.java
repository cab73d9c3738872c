package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.LogEvent;

/**
 * Stops the dispatcher when the backup is interrupted, and lets it end once the request generator
 * reports that no more requests come.
 */
class DispatchListener extends BackupSetEventAdapter
{
	private final BackupSetDispatcher owner;

	DispatchListener(BackupSetDispatcher owner)
	{
		this.owner = owner;
	}

	public void onInterruptedBySystem(ListenerEvent e)
	{
		owner.stopped = true;
	}

	public void onInterruptedByUser(ListenerEvent e)
	{
		owner.stopped = true;
	}

	public void onInterruptedByQuota(ListenerEvent e)
	{
		owner.stopped = true;
	}

	public void onInterruptedByScheduler(ListenerEvent e)
	{
		owner.stopped = true;
	}

	// BackupSetEvent fires its no-more-requests event as onDirStart.
	public void onDirStart(LogEvent e)
	{
		owner.endInput();
	}
}
