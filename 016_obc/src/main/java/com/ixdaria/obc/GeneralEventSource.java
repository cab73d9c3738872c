/*
 * Each fire method follows the same steps for its level. It prints a trace line when debugging is
 * on. If no listener is registered, it prints the object to standard output and stops. Otherwise
 * it wraps the object in one LogEvent and calls onDebug, onInfo or onError on every listener in
 * list order. The listeners collection comes from AbstractEvent and is cast to a LinkedList of
 * EventListener2.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;
import java.util.LinkedList;

/**
 * Holds the event listeners in a LinkedList and fires a LogEvent to all of them.
 */
public class GeneralEventSource extends AbstractEvent
{
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.event.GeneralEvent.debug");

	/**
	 * Read once at class load. Only the value true, in any letter case, turns on the trace lines,
	 * and setting the property later has no effect.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	
	public void fireDebugEvent(Object obj)
	{
		if (debugEnabled)
		{
			final String pattern = "{0} [GeneralEvent.fireDebugEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
			// The argument indexes do not follow text order: {3} is the listener count, {1} the
			// thread name and {2} obj. obj must be non-null, since its toString is called here and
			// in the fallback print.
			final String msg = MessageFormat.format(pattern, new String []{DateFormatter.formatNow(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size())});
			System.out.println(msg);
		}
		
		if (listeners.size() == 0)
		{
			System.out.println("[GeneralEvent.fireDebugEvent] obj=" + obj.toString());
			return;
		}
		
		LogEvent evt = new LogEvent(this, obj);
		
		for (EventListener2 el : (LinkedList<EventListener2>) listeners)
		{
			el.onDebug(evt);
		}
	}
	
	public void fireInfoEvent(Object obj)
	{
		if (debugEnabled)
		{
			final String pattern = "{0} [GeneralEvent.fireInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
			final String msg = MessageFormat.format(pattern, new String []{DateFormatter.formatNow(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size())});
			System.out.println(msg);
		}
		
		if (listeners.size() == 0)
		{
			System.out.println("[GeneralEvent.fireInfoEvent] obj=" + obj.toString());
			return;
		}
		
		LogEvent evt = new LogEvent(this, obj);
		
		for (EventListener2 el : (LinkedList<EventListener2>) listeners)
		{
			el.onInfo(evt);
		}
	}
	
	public void fireErrorEvent(Object obj)
	{
		if (debugEnabled)
		{
			final String pattern = "{0} [GeneralEvent.fireErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''";
			final String msg = MessageFormat.format(pattern, new String []{DateFormatter.formatNow(), Thread.currentThread().getName(), obj.toString(), Integer.toString(listeners.size())});
			System.out.println(msg);
		}
		
		if (listeners.size() == 0)
		{
			System.out.println("[GeneralEvent.fireErrorEvent] obj=" + obj.toString());
			return;
		}
		
		LogEvent evt = new LogEvent(this, obj);
		
		for (EventListener2 el : (LinkedList<EventListener2>) listeners)
		{
			el.onError(evt);
		}
	}
}
