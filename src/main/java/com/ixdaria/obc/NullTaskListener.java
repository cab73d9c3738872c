package com.ixdaria.obc;

import java.util.EventListener;

/**
 * A listener to a task's start, output and error (see BackupEventDispatcher2) that ignores them;
 * subclasses override the ones they log, taking the event as a LogEvent or as its PayloadEvent.
 */
public abstract class NullTaskListener implements EventListener
{
	public void onTaskStart(LogEvent event)
	{
		onTaskStart((PayloadEvent) event);
	}

	public void onTaskFinish(LogEvent event)
	{
		onTaskFinish((PayloadEvent) event);
	}

	public void onTaskError(LogEvent event)
	{
		onTaskError((PayloadEvent) event);
	}

	public void onTaskStart(PayloadEvent event)
	{
	}

	public void onTaskFinish(PayloadEvent event)
	{
	}

	public void onTaskError(PayloadEvent event)
	{
	}
}
