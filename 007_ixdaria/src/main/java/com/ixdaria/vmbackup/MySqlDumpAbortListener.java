/*
 * Turns abort, cancel, stop and fail events into the owner's aborted flag, which makes later
 * database dumps return early. backup resets the flag to false at its start.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class MySqlDumpAbortListener
	extends BackupEventAdapter
{
    private final MySqlDumpBackup owner;

	MySqlDumpAbortListener ( MySqlDumpBackup aOwner )
	{
		owner = aOwner;
	}

	public void onAbortEvent(ListenerEvent event)
    {
        owner.aborted = true;
    }

	public void onCancelEvent(ListenerEvent event)
    {
        owner.aborted = true;
    }

	public void onStopEvent(ListenerEvent event)
    {
        owner.aborted = true;
    }

	public void onFailEvent(ListenerEvent event)
    {
        owner.aborted = true;
    }
};
