package com.ixdaria.obc;

import java.util.EventListener;

import com.ixdaria.afc.event.OperationEvent;

/**
 * Told of what a running search finds and of its end; a listener overrides the events it takes,
 * the others do nothing.
 */
public abstract class EventListenerBase implements EventListener
{
	public void onResults(OperationEvent event)
	{
	}

	public void onSearchFinished(OperationEvent event)
	{
	}
}
