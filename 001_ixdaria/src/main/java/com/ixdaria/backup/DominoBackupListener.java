/*
 * Relays stop, cancel, interrupt and abort events from a backup set to DominoBackupManager. Each
 * of the four sets the manager's static stopped flag, so the running backup steps return early.
 */
package com.ixdaria.backup;

class DominoBackupListener extends com.ixdaria.afc.event.BackupSetAdapter {
	private final DominoBackupManager manager;

	DominoBackupListener(DominoBackupManager manager) {
		super();
		this.manager = manager;
	}

	public void onStop(com.ixdaria.afc.event.EventHandler event)
	{
		manager.setStopped(true);
	}

	public void onCancel(com.ixdaria.afc.event.EventHandler event)
	{
		manager.setStopped(true);
	}

	public void onInterrupt(com.ixdaria.afc.event.EventHandler event)
	{
		manager.setStopped(true);
	}

	public void onAbort(com.ixdaria.afc.event.EventHandler event)
	{
		manager.setStopped(true);
	}
}
