package com.ixdaria.vmhost;

import com.ixdaria.afc.event.EventData;

/**
 * Receives the output of a running job or command: information, verbose and error lines.
 */
public abstract class LogListener
{
	public abstract void logInfo(EventData data);

	public abstract void logVerbose(EventData data);

	public abstract void logError(EventData data);
}
