package com.ixdaria.backup;

import com.ixdaria.afc.event.Event;
import com.ixdaria.afc.event.EventAdapter;

/**
 * <b>Passes the events of the opened backup set on to the progress monitor
 *    of LocalBackupDeleteTask.
 *</b>
 */
class DeleteEventListener extends EventAdapter
{

	DeleteEventListener(LocalBackupDeleteTask owner)
	{
		this.owner = owner;
	}

	/**
	 * Start, complete and error events are forwarded to the progress monitor unchanged.
	 */
	public void onStart(Event evt)
	{
		owner.progressMonitor.fireStarted(evt);
	}

	public void onComplete(Event evt)
	{
		owner.progressMonitor.fireCompleted(evt);
	}

	public void onError(Event evt)
	{
		owner.progressMonitor.fireErrorEvent(evt);
	}

	/**
	 * Messages go only to standard output, not to the progress monitor or the activity log.
	 */
	public void onMessage(Event evt)
	{
		System.out.println(evt.toString());
	}
	
	private final LocalBackupDeleteTask owner;

}
