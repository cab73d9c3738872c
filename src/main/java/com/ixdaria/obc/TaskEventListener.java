package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Receives the info, warn and error events and the file errors an EventBroadcaster fires.
 */
public interface TaskEventListener extends EventListener
{
	public void taskStarted(LogEvent event);

	public void taskFinished(LogEvent event);

	public void taskFailed(LogEvent event);

	public void propertyChanged(String key, String value);
}
