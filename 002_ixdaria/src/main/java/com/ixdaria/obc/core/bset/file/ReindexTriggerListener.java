/*
 * Cancels the owning RequestGenerator whenever one of thirteen backup-set events arrives: seven
 * file events, two directory events and four link events. Each handler calls owner.cancel()
 * unconditionally and never reads the event argument.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class ReindexTriggerListener extends BackupSetEventAdapter
{

	private final RequestGenerator owner;

	ReindexTriggerListener(RequestGenerator owner)
	{
		this.owner = owner;
	}
	/**
	 * Each event cancels again, so a burst of events calls cancel once per event.
	 */
	public void onFileAdded(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileUpdated(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileDeleted(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileMoved(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileRenamed(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileSkipped(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onFileFailed(ListenerEvent e)
	{
		owner.cancel();
	}

	public void onDirAdded(ListenerEvent event)
	{
		owner.cancel();
	}

	public void onDirUpdated(ListenerEvent event)
	{
		owner.cancel();
	}

	public void onLinkAdded(ListenerEvent event)
	{
		owner.cancel();
	}

	public void onLinkUpdated(ListenerEvent event)
	{
		owner.cancel();
	}

	public void onLinkRemoved(ListenerEvent event)
	{
		owner.cancel();
	}

	public void onLinkSkipped(ListenerEvent event)
	{
		owner.cancel();
	}

}
