/*
 * Passes each BackupSet it is notified of to ActionPanel.addBackupSetStatic, together with the
 * panel that owns it.
 */
package com.ixdaria.obc;

class EventForwarder extends AbstractNotifyListener
{
	private final ActionPanel owner;

	EventForwarder(ActionPanel owner)
	{
		this.owner = owner;
	}

	public final void onEvent(BackupSet set)
	{
		ActionPanel.addBackupSetStatic(owner, set);
	}
}
