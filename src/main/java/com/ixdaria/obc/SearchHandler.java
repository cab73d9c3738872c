package com.ixdaria.obc;

import java.util.EventListener;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Told of what a running search finds and of its end; a handler overrides the events it takes,
 * the others do nothing.
 */
public abstract class SearchHandler implements EventListener
{
	public void onSearchResults(ListenerEvent event)
	{
	}

	public void onSearchDone(ListenerEvent event)
	{
	}
}
