package com.ixdaria.backup;

import java.util.EventListener;

import com.ixdaria.afc.event.UtilEventObject;

/**
 * Told of a running task's data, its end and its interruption; a listener overrides the events it
 * takes, the others do nothing.
 */
public abstract class BaseEventListener implements EventListener
{
	public void onDataEvent(UtilEventObject event)
	{
	}

	public void onCompleteEvent(UtilEventObject event)
	{
	}

	public void onUpdate(UtilEventObject event)
	{
	}

	public void onComplete(UtilEventObject event)
	{
	}

	public void onInterrupted(UtilEventObject event)
	{
	}
}
