package com.ixdaria.obc;

import java.util.EventListener;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Told of what a running search finds and of its end; a listener overrides the events it takes,
 * the others do nothing.
 */
public abstract class EventListenerBase implements EventListener
{
	public void onResults(ListenerEvent event)
	{
	}

	public void onSearchFinished(ListenerEvent event)
	{
	}
}
