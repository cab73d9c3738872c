/*
 * Broadcasts delta lifecycle events to the registered DeltaListener objects. Each fire method
 * builds one UtilEventObject from this dispatcher and the given source, then calls the matching
 * callback on each listener in turn while holding listenerLock. DeltaBuilder adds its listener
 * before calculating and removes it in a finally block. It reports progress and caught errors
 * through this class.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerSupport;
import com.ixdaria.afc.event.UtilEventObject;
import java.util.Collection;
import java.util.Iterator;

public class DeltaEventDispatcher extends ListenerSupport
{
	public void fireStart(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		// The whole loop runs under listenerLock, so a slow callback delays any other thread
		// waiting on that lock, and an exception from one listener stops delivery to the rest.
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				// Every registered listener must implement DeltaListener; otherwise this cast
				// throws ClassCastException.
				DeltaListener l = (DeltaListener)iterator.next();
				l.onStart(deltaEvent);
			}
		}
	}

	public void fireFinish(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				DeltaListener l = (DeltaListener)iterator.next();
				l.onFinish(deltaEvent);
			}
		}
	}

	/**
	 * DeltaBuilder.run passes the caught exception itself as the source.
	 */
	public void fireError(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				DeltaListener l = (DeltaListener)iterator.next();
				l.onError(deltaEvent);
			}
		}
	}

	/**
	 * DeltaBuilder passes Integer percentages here: 0 first, then about every tenth of the file
	 * size, and 100 when input ends.
	 */
	public void fireProgress(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				DeltaListener l = (DeltaListener)iterator.next();
				l.onProgress(deltaEvent);
			}
		}
	}

	public void fireStep(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				DeltaListener l = (DeltaListener)iterator.next();
				l.onStep(deltaEvent);
			}
		}
	}

	public void fireCancel(final Object source)
	{
		UtilEventObject deltaEvent = new UtilEventObject(this, source);
		synchronized (listenerLock)
		{
			Collection cListeners = getListeners();

			for (Iterator iterator = cListeners.iterator(); iterator.hasNext();)
			{
				DeltaListener l = (DeltaListener)iterator.next();
				l.onCancel(deltaEvent);
			}
		}
	}
}
