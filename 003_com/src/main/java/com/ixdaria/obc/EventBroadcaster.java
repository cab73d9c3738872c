/*
 * Keeps a list of listeners and fans each fire call out to them as TaskEventListener callbacks.
 * Info goes to taskStarted, warn to taskFinished and error to taskFailed, each wrapped in a
 * LogEvent with this broadcaster as its source. File errors pass the path and data straight to
 * propertyChanged.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class EventBroadcaster implements Marker3
{
	private LinkedList listeners=new LinkedList();

	final public synchronized void fireInfoEvent(Object data)
	{
		LogEvent evt=new LogEvent(this,data);

		// Iterating over an array copy lets a listener add or remove listeners during the loop
		// without disturbing it.
		Object[] ls=listeners.toArray();

		for (int i=0;i<ls.length;i++)
		{
			((TaskEventListener)ls[i]).taskStarted(evt);
		}
	}
	
	final public synchronized void fireWarnEvent(Object data)
	{
		LogEvent evt=new LogEvent(this,data);

		Object[] ls=listeners.toArray();

		for (int i=0;i<ls.length;i++)
		{
			((TaskEventListener)ls[i]).taskFinished(evt);
		}
	}

	final public synchronized void fireErrorEvent(Object data)
	{
		LogEvent evt=new LogEvent(this,data);

		Object[] ls=listeners.toArray();

		for (int i=0;i<ls.length;i++)
		{
			((TaskEventListener)ls[i]).taskFailed(evt);
		}
	}

	final public void fireFileErrorEvent(String path,String data)
	{
		// This method is not synchronized, so it takes the snapshot without holding the
		// broadcaster's lock.
		Object[] ls=listeners.toArray();

		for (int i=0;i<ls.length;i++)
		{
			((TaskEventListener)ls[i]).propertyChanged(path,data);
		}
	}

	final public synchronized void addListener(EventListener l)
	{
		// Any EventListener is accepted, but every fire method casts to TaskEventListener, so
		// another listener type throws ClassCastException at fire time.
		listeners.add(l);
	}

	final public synchronized void removeListener(EventListener l)
	{
		listeners.remove(l);
	}

	final public synchronized void removeAllListeners()
	{
		listeners.clear();
	}
}
