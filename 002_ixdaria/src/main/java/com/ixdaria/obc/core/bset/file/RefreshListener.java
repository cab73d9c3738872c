/*
 * Stops a running BackupRequestTask when its backup set changes. Each of the twelve handlers sets
 * the owner's stopped flag and then cancels its context. The handlers cover name, source, filter,
 * schedule, destination, encryption, retention, options, command, deletion, owner and
 * settings-reset events. Events not overridden here go to BackupSetEventAdapter's own methods.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class RefreshListener extends BackupSetEventAdapter
{
	private final BackupRequestTask owner;
  
	RefreshListener(BackupRequestTask owner)
	{
		this.owner = owner;
	}
  
	public void onNameChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onSourceChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onFilterChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onScheduleChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}
  
	public void onDestinationChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onEncryptionChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onRetentionChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}
  
	public void onOptionsChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}

	public void onCommandChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}
  
	public void onDeleted(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}
  
	public void onOwnerChanged(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}
  
	public void onSettingsReset(ListenerEvent evt)
	{
		owner.stopped = true;
		owner.context.cancel();
	}  
}
