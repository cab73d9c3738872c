package com.ixdaria.obc;

import java.util.EventListener;

/**
 * A source of backup events that listeners are added to.
 */
public interface BackupLogEventSource
{
	public void addListener(EventListener listener);
}
