/*
 * Listens to a backup set's events for one dispatcher: stop, failure and interruption set its
 * stopRequested flag and wake its sleeper, and input-finished sets inputDone. Block-info events
 * record the code of a BackupLogInfo value.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.UtilEventObject;

class BackupSetListener extends BackupSetAdapter
{

	private int lastValue = -1;

	private int pending = -1;

	private final BackupSetDispatcher owner;

	BackupSetListener(BackupSetDispatcher owner)
	{
		super();
		this.owner = owner;
	}

	public void onStopped(UtilEventObject e)
	{
		// The flag is set before wakeUp, so the woken dispatcher already sees the stop.
		owner.stopRequested = true;
		BackupSetDispatcher.getTimer(owner).wakeUp();
	}

	public void onFailed(UtilEventObject e)
	{
		owner.stopRequested = true;
		BackupSetDispatcher.getTimer(owner).wakeUp();
	}

	public void onInterrupted(UtilEventObject e)
	{
		owner.stopRequested = true;
		BackupSetDispatcher.getTimer(owner).wakeUp();
	}

	public void onInputFinished(UtilEventObject e)
	{
		BackupSetDispatcher.setInputDone(owner, true);
	}

	public void onBlockInfo(UtilEventObject e)
	{
		Object obj = e.getValue();
		if(obj instanceof BackupLogInfo)
		{
			BackupLogInfo blockInfo = (BackupLogInfo)obj;
			lastValue = blockInfo.getCode();
		}
	}
}
