package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Told of a command's output through CommandOutput: each line it writes, each line of its error
 * output, and its end (the event's data is then the exit code).
 */
public abstract class OutputListener
{
	public abstract void onOutput(ListenerEvent event);

	public abstract void onError(ListenerEvent event);

	public abstract void onComplete(ListenerEvent event);
}
