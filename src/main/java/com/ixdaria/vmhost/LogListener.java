package com.ixdaria.vmhost;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Receives the output of a running job or command: information, verbose and error lines.
 */
public abstract class LogListener
{
	public abstract void logInfo(ListenerEvent data);

	public abstract void logVerbose(ListenerEvent data);

	public abstract void logError(ListenerEvent data);
}
