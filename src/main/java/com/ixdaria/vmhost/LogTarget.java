package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * A job whose log lines go to the listeners of its backup set event (none while event is null).
 */
public class LogTarget
{
	protected BackupSetEvent event;

	public LogTarget(BackupSetEvent event)
	{
		this.event = event;
	}
}
