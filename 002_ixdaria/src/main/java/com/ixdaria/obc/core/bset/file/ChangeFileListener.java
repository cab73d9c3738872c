/*
 * A stop, pause, error or abort event on the backup set sets the owner's cancelled flag.
 * processFile and handleFile then ignore every later file.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class ChangeFileListener extends BackupSetEventAdapter
{
	private final BackupSetChangeFile owner;


	ChangeFileListener( BackupSetChangeFile owner)
	{
		this.owner = owner;
	}

	public void onStop( ListenerEvent event)
	{
		owner.cancelled = true;
	}

	public void onPause( ListenerEvent event)
	{
		owner.cancelled = true;
	}

	public void onError( ListenerEvent event)
	{
		owner.cancelled = true;
	}

	public void onAbort( ListenerEvent event)
	{
		owner.cancelled = true;
	}
}
