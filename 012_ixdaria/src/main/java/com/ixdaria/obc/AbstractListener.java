package com.ixdaria.obc;

/** Listener with an empty event handler.
 * 
 */
public abstract class AbstractListener implements Listener
{
	/**
	 * Handles the given event; does nothing by default.
	 * 
	 * @param event The backup set event
	 */
	public void handleEvent(final BackupSetEvent event)
	{ }
}
