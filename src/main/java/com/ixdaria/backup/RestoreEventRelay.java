package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.EventAdapter;

/**
 * Hands what the restore engine reports (its start, warnings, errors and its end message) to a
 * desktop job's events.
 */
public class RestoreEventRelay extends EventAdapter
{
	private final RestoreEvent events;

	public RestoreEventRelay(RestoreEvent events)
	{
		this.events = events;
	}

	public void onStarted(ListenerEvent event)
	{
		events.begin(String.valueOf(event.getData()));
	}

	public void onWarning(ListenerEvent event)
	{
		events.warn(String.valueOf(event.getData()));
	}

	public void onError(ListenerEvent event)
	{
		events.error(String.valueOf(event.getData()));
	}

	public void onStopped(ListenerEvent event)
	{
		events.completed(String.valueOf(event.getData()));
	}
}
