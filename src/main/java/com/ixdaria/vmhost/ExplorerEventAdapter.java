package com.ixdaria.vmhost;

import java.util.EventListener;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Told of a running search's results and end, and of a task's events; a listener overrides the
 * events it takes, the others do nothing.
 */
public abstract class ExplorerEventAdapter implements EventListener
{
	public void onSearchResults(ListenerEvent event)
	{
	}

	public void onSearchComplete(ListenerEvent event)
	{
	}

	public void onEvent(ListenerEvent event)
	{
	}
}
