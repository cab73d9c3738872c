package com.ixdaria.afc.event;

/**
 * A backup set event nobody listens to yet, for work done outside a backup job's own events
 * (e.g. opening the local copy store).
 */
public class DefaultEvent extends BackupSetEvent
{
	public DefaultEvent()
	{
		super();
	}
}
