package com.ixdaria.vmhost;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Wakes up the monitor of the owning {@link NameReportTask} when an event arrives.
 */
class BackupTaskListener extends ExplorerEventAdapter
{
	private final NameReportTask owner;

    BackupTaskListener(NameReportTask pOwner)
    {
    	owner = pOwner;
    }

	/**
	 * Every event, whatever its kind, wakes the same monitor; the listener keeps no state besides
	 * its owner.
	 */
	public void onEvent(ListenerEvent pEvent)
	{
		// no need to check if pEvent is null, we don't require any info from it.
		NameReportTask.getMonitor(owner).wakeUp();
	}
}
