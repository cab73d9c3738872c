/*
 * Turns twelve stop and failure events into the same reaction on its BackupRequestTask: set the
 * task's stopped field, then call abort on its request. The twelve are stop, cancel, interrupt,
 * abort, quota exceeded, timeout, error, disk full, connection lost, license error, server busy
 * and fatal error. Events the adapter defines but this class does not override keep the adapter's
 * behaviour. It keeps no state beyond the owner reference, so a repeated event simply repeats both
 * steps.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

class ChangeFlagListener extends BackupSetEventAdapter {
	/**
	 * The task whose flag and request each handler touches; it is fixed at construction and not
	 * null-checked, so a null owner fails on the first event.
	 */
	private final BackupRequestTask owner;

	ChangeFlagListener(BackupRequestTask owner)
	{
		super();
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onStop(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onStop( UtilEventObject ev )
	{
		// stopped is set before abort, so anything that reads the flag while abort runs already
		// sees the task as stopped.
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onCancel(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onCancel( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onInterrupt(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onInterrupt( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onAbort(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onAbort( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onQuotaExceeded(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onQuotaExceeded( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onTimeout(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onTimeout( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onError(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onError( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onDiskFull(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onDiskFull( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onConnectionLost(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onConnectionLost( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onLicenseError(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onLicenseError( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onServerBusy(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onServerBusy( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.afc.event.BackupSetEventAdapter#onFatalError(com.ixdaria.afc.event.UtilEventObject)
	 */
	public void onFatalError( UtilEventObject ev )
	{
		owner.stopped = true;
		owner.request.abort();
	}

}
