/*
 * Sets aborted on its BackupSetChangeFile when a stop, cancel, interrupt or abort event arrives,
 * after which processChange and processNewOrChanged return without doing any work. Other adapter
 * events leave the flag as it is, and nothing here clears it again.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

class StopFlagListener extends BackupSetEventAdapter
{
	private final BackupSetChangeFile owner;

	StopFlagListener(BackupSetChangeFile owner)
	{
		super();
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onStop(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onStop(UtilEventObject ev)
	{
		owner.aborted = true;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onCancel(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onCancel(UtilEventObject ev)
	{
		owner.aborted = true;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onInterrupt(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onInterrupt(UtilEventObject ev)
	{
		owner.aborted = true;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onAbort(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onAbort(UtilEventObject ev)
	{
		owner.aborted = true;
	}

}
