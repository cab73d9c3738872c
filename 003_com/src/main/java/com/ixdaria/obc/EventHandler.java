package com.ixdaria.obc;

import com.ixdaria.afc.event.EventListener;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * General event handler for debug, info and error messages.
 */
public class EventHandler extends AbstractEvent implements EventListener
{
	/**
	 * Tracing is on only when this property parses as true, ignoring case. It is read once at
	 * class load, so later changes have no effect.
	 */
	private static final String debugProperty = System.getProperty(
		"com.ixdaria.afc.event.GeneralEvent.debug");
	
	private static final boolean debugEnabled = debugProperty != null &&
		Boolean.valueOf(debugProperty).booleanValue();
	
	/**
	 * Debug, info and error map to onStarted, onCompleted and onFailed. Every listener must be a
	 * ProgressListener. obj must not be null, since toString is called on every path.
	 */
	public void fireDebugEvent(Object obj)
	{
		if (debugEnabled)
		{
			String dateTime = DateUtil.getTimestamp();
			// Doubled quotes print as single quotes around each value. The arguments are {0} time,
			// {1} thread, {2} obj and {3} listener count.
			String parsedText = MessageFormat.format(
				"{0} [GeneralEvent.fireDebugEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
				new String[] { dateTime, Thread.currentThread().getName(), obj.toString(),
				Integer.toString(listeners.size()) });
			System.out.println(parsedText);
		}
		
		if (listeners.size() > 0)
		{
			LogEvent event = new LogEvent(this, obj);
			Iterator i = listeners.iterator();
			while (i.hasNext())
			{
				// Notify the listeners with the given method.
				((ProgressListener) i.next()).onStarted(event);
			}
		}
		// If nobody is listening, print to standard output.
		else
		{
			System.out.println("[GeneralEvent.fireDebugEvent] obj="+ obj.toString());
		}
	}
	
	/**
	 * Same pattern as fireDebugEvent, delivered through onCompleted.
	 */
	public void fireInfoEvent(Object obj)
	{
		if (debugEnabled)
		{
			String dateTime = DateUtil.getTimestamp();
			String parsedText = MessageFormat.format(
				"{0} [GeneralEvent.fireInfoEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
				new String[] { dateTime, Thread.currentThread().getName(), obj.toString(),
				Integer.toString(listeners.size()) });
			System.out.println(parsedText);
		}
		
		if (listeners.size() > 0)
		{
			LogEvent event = new LogEvent(this, obj);
			Iterator i = listeners.iterator();
			while (i.hasNext())
			{
				// Notify the listeners with the given method.
				((ProgressListener) i.next()).onCompleted(event);
			}
		}
		// If nobody is listening, print to standard output.
		else
		{
			System.out.println("[GeneralEvent.fireInfoEvent] obj="+ obj.toString());
		}
	}
	
	/**
	 * Same pattern as fireDebugEvent, delivered through onFailed.
	 */
	public void fireErrorEvent(Object obj)
	{
		if (debugEnabled)
		{
			String dateTime = DateUtil.getTimestamp();
			String parsedText = MessageFormat.format(
				"{0} [GeneralEvent.fireErrorEvent] TotalListeners=''{3}'' Thread=''{1}'' obj=''{2}''",
				new String[] { dateTime, Thread.currentThread().getName(), obj.toString(),
				Integer.toString(listeners.size()) });
			System.out.println(parsedText);
		}
		
		if (listeners.size() > 0)
		{
			LogEvent event = new LogEvent(this, obj);
			Iterator i = listeners.iterator();
			while (i.hasNext())
			{
				// Notify the listeners with the given method.
				((ProgressListener) i.next()).onFailed(event);
			}
		}
		// If nobody is listening, print to standard output.
		else
		{
			System.out.println("[GeneralEvent.fireErrorEvent] obj="+ obj.toString());
		}
	}
}
