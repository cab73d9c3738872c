/*
 * Log listener that handles every file start, end, skip and error event the same way: it calls
 * setCancelled(true) on the owning DominoBackupManager and ignores the event's value.
 */
package com.ixdaria.backup;

class BackupJobListener
	extends LogEventAdapter
{
	private final DominoBackupManager owner;

	BackupJobListener(DominoBackupManager owner)
	{
		this.owner = owner;
	}

	public final void onFileStart(ValueEvent e)
	{
		owner.setCancelled(true);
	}

	public final void onFileEnd(ValueEvent e)
	{
		owner.setCancelled(true);
	}

	public final void onFileSkipped(ValueEvent e)
	{
		owner.setCancelled(true);
	}

	public final void onFileError(ValueEvent e)
	{
		owner.setCancelled(true);
	}
}
