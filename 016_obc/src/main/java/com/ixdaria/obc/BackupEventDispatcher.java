/*
 * Sends backup lifecycle events to registered listeners. Each dispatch method wraps the given
 * scheduler object in a new LogEvent whose source is this dispatcher. It then calls the matching
 * BackupListener callback on every listener, in the iteration order of getListeners().
 */
package com.ixdaria.obc;

import java.util.Collection;
import java.util.Iterator;

/**
 * Dispatches events.  This class is a subclass of EventSource.
 */
public class BackupEventDispatcher extends EventSource 
{
	/**
	 * Dispatches start backup event.
	 */
	public final void dispatchStart(Object jobScheduler)
	{
		LogEvent backupEvent = new LogEvent(this, jobScheduler);
		// getListeners() must return a Collection of BackupListener objects; any other element
		// fails with ClassCastException after earlier listeners were already notified.
		Iterator i = ((Collection) this.getListeners()).iterator ();
		
		while (i.hasNext ()) 
		{
			( (BackupListener) i.next ()).onStart(backupEvent);
		}
	}
	
	/**
	 * Dispatches stop backup event.
	 */
	public final void dispatchStop(Object jobScheduler)
	{
		LogEvent backupEvent = new LogEvent(this, jobScheduler);
		Iterator i = ((Collection) this.getListeners()).iterator();
		
		while (i.hasNext ())
		{
			( (BackupListener) i.next ()).onStop(backupEvent);
		}
	}

	/**
	 * Dispatches finish backup event.
	 */
	public final void dispatchFinish(Object jobScheduler)
	{
		LogEvent backupEvent = new LogEvent(this, jobScheduler);
		Iterator i = ((Collection) this.getListeners()).iterator ();
		
		while (i.hasNext ()) 
		{
			( (BackupListener) i.next ()).onFinish(backupEvent);
		}
	}

}
