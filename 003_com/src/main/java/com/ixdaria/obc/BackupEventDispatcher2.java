package com.ixdaria.obc;

import java.util.Collection;

public class BackupEventDispatcher2 extends AbstractEvent
{
	public final void notifyStarted(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
		// One event object is shared by every listener. Every listener must implement
		// BackupEventListener, otherwise the cast throws ClassCastException.
		for (BackupEventListener listener : (Collection<BackupEventListener>) getListeners())
		{
			listener.onStarted(evt);
		}
	}

	public final void notifyFinished(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
        for (BackupEventListener listener : (Collection<BackupEventListener>) getListeners())
        {
        	listener.onFinished(evt);
        }
	}

	public final void notifyCancelled(Object sender)
	{
		LogEvent evt = new LogEvent(this, sender);
        for (BackupEventListener listener : (Collection<BackupEventListener>) getListeners())
        {
        	listener.onCancelled(evt);
        }
	}
}
