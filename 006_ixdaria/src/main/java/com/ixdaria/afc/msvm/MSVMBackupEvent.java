/*
 * Broadcasts backup notifications of six kinds (info, warn, error, and snapshot start, finish and
 * retry) to registered listeners. Each fire method wraps its argument in a UtilEventObject whose
 * source is this object. It then calls the matching Listener method on every listener, in the
 * order they were added, on the calling thread. Adapter lets a listener override only the kinds it
 * needs.
 */
package com.ixdaria.afc.msvm;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.event.UtilEventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public class MSVMBackupEvent implements UtilEventSource
{
	/**
	 * Duplicates are allowed, so a listener added twice is called twice for each event.
	 */
	private LinkedList listeners;
	
	public MSVMBackupEvent()
	{
		super();
		this.listeners = new LinkedList();
	}

	public void fireInfoEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		// Every entry is cast to Listener, so only such listeners may be added.
		// Adding or removing listeners from inside a callback breaks this iteration.
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			// An exception thrown by a listener leaves this loop, so listeners after it do not
			// receive the event.
			listener.doInfo(evt);
		}
	}

	public void fireWarnEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			listener.doWarn(evt);
		}
	}

	public void fireErrorEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			listener.doError(evt);
		}
	}
	
	public final void fireStartSnapShotEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			listener.doStartSnapShot(evt);
		}
	}
	
	public final void fireFinishSnapShotEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			listener.doFinishSnapShot(evt);
		}
	}
	
	public final void fireRetrySnapShotEvent(Object obj)
	{
		UtilEventObject evt = new UtilEventObject(this, obj);
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			Listener listener = (Listener) iter.next();
			listener.doRetrySnapShot(evt);
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}

	public final void removeListener(EventListener listener)
	{
		// Removes only the first occurrence that matches by equals.
		listeners.remove(listener);
	}

	public final void removeAllListeners()
	{
		listeners.clear();
	}

	/**
	 * Every method has an empty body, so subclasses override only the events they handle; the
	 * class is abstract although it declares no abstract method.
	 */
	public static abstract class Adapter implements Listener
	{
		public void doInfo(UtilEventObject evt)
		{
		}

		public void doWarn(UtilEventObject evt)
		{
		}

		public void doError(UtilEventObject evt)
		{
		}

		public void doStartSnapShot(UtilEventObject evt)
		{
		}

		public void doFinishSnapShot(UtilEventObject evt)
		{
		}

		public void doRetrySnapShot(UtilEventObject evt)
		{
		}
	}

	public abstract interface Listener extends EventListener
	{
		public abstract void doInfo(UtilEventObject pEvent);

		public abstract void doWarn(UtilEventObject pEvent);

		public abstract void doError(UtilEventObject pEvent);

		public abstract void doStartSnapShot(UtilEventObject pEvent);

		public abstract void doFinishSnapShot(UtilEventObject pEvent);

		public abstract void doRetrySnapShot(UtilEventObject pEvent);
	}
}
