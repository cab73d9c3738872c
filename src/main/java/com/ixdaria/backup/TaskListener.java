package com.ixdaria.backup;

import java.util.EventListener;

import com.ixdaria.afc.event.TaskEvent;

/**
 * Told of what a running search task finds and of its end; a listener overrides the events it
 * takes, the others do nothing.
 */
public abstract class TaskListener implements EventListener
{
	public void onSearchResult(TaskEvent event)
	{
	}

	public void onSearchFinished(TaskEvent event)
	{
	}
}
