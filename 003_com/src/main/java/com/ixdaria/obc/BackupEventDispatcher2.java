package com.ixdaria.obc;

import java.util.Collection;

public class BackupEventDispatcher2 extends AbstractEvent
{
	public final void notifyStarted(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
		// One event object is shared by every listener. Every listener must implement
		// NullTaskListener (extend it), otherwise the cast throws ClassCastException.
		for (NullTaskListener listener : (Collection<NullTaskListener>) getListeners())
		{
			listener.onTaskStart(evt);
		}
	}

	public final void notifyFinished(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
        for (NullTaskListener listener : (Collection<NullTaskListener>) getListeners())
        {
        	listener.onTaskFinish(evt);
        }
	}

	public final void notifyCancelled(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
        for (NullTaskListener listener : (Collection<NullTaskListener>) getListeners())
        {
        	listener.onTaskError(evt);
        }
	}
}
