/*
 * Broadcasts delta-generation events to the DeltaListener objects registered through
 * ListenerSupport. Each fire method wraps its argument in a ListenerEvent whose source is this
 * object and calls the matching callback on every listener, holding listenerLock for the whole
 * loop. DeltaBuilder fires progress and error events here and registers its InterruptListener on
 * it.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.ListenerSupport;
import java.util.Collection;

public class DeltaEventSource extends ListenerSupport
{
	public DeltaEventSource()
	{
		super();
	}

	public void fireError(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		// Callbacks run while the lock is held, so a slow listener delays every other fire call on
		// this source.
		synchronized (listenerLock)
		{
			// The unchecked cast requires every registered listener to be a DeltaListener, or this
			// loop throws ClassCastException.
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onError(e);
			}
		}
	}

	public void fireFinish(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onFinish(e);
			}
		}
	}

	public void fireStart(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onStart(e);
			}
		}
	}

	public void fireProgress(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onProgress(e);
			}
		}
	}

	public void fireInterrupt(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onInterrupt(e);
			}
		}
	}

	public void fireWarning(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onWarning(e);
			}
		}
	}

	public void fireDone(Object userData)
	{
		ListenerEvent e;
		e = new ListenerEvent(this, userData);
		synchronized (listenerLock)
		{
			for (DeltaListener l : ((Collection<DeltaListener>) getListeners()))
			{
				l.onDone(e);
			}
		}
	}
}
