package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.EventInfo;

class MySqlDumpAbortListener
	extends BackupEventAdapter
{
    private final MySqlDumpBackup owner;

	MySqlDumpAbortListener ( MySqlDumpBackup aOwner )
	{
		owner = aOwner;
	}

	/**
	 * Abort, cancel, stop and fail all set the shared static flag. No event clears it.
	 */
	public void onAbortEvent(EventInfo event)
    {
        owner.aborted = true;
    }

	public void onCancelEvent(EventInfo event)
    {
        owner.aborted = true;
    }

	public void onStopEvent(EventInfo event)
    {
        owner.aborted = true;
    }

	public void onFailEvent(EventInfo event)
    {
        owner.aborted = true;
    }
};
