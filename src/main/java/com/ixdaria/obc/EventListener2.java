package com.ixdaria.obc;

import java.util.EventListener;

/**
 * A listener of GeneralEventSource: told of its debug, info and error events.
 */
public interface EventListener2 extends EventListener
{
	public void onDebug(LogEvent ev);

	public void onInfo(LogEvent ev);

	public void onError(LogEvent ev);
}
