package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Logs a command's output through OutputPublisher: its output lines as information, its error
 * lines as errors.
 */
public abstract class LogListener
{
	public abstract void logInfo(ListenerEvent event);

	public abstract void logError(ListenerEvent event);

	public abstract void logDebug(ListenerEvent event);
}
