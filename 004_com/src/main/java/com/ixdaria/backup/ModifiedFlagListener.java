/*
 * Sets the owning BackupSetChangeGenerator's cancelled flag to true on any of its four file
 * callbacks; other log events keep LogEventAdapter's handling.
 */
package com.ixdaria.backup;

class ModifiedFlagListener
extends LogEventAdapter
{
	private final BackupSetChangeGenerator owner;

	ModifiedFlagListener(BackupSetChangeGenerator owner)
	{
		super();
		this.owner = owner;
	}

	public final void onFileStart(ValueEvent e)
	{
		owner.cancelled = true;
	}

	public final void onFileEnd(ValueEvent e)
	{
		owner.cancelled = true;
	}

	public final void onFileSkipped(ValueEvent e)
	{
		owner.cancelled = true;
	}

	public final void onFileError(ValueEvent e)
	{
		owner.cancelled = true;
	}
}
