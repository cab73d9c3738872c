package com.ixdaria.channel;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedList;

/**
 * This class provides a generic event implementation.
 * 
 * - Addition of a listener
 * - Get the listener(s)
 */
public abstract class EventBroadcaster implements EventSource
{
	/** Value of the debug system property */
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.event.AbstractEvent.debug");
	
	/** Whether debug output is enabled */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	
	/** Registered listeners. */
	protected LinkedList listeners = new LinkedList();
	
	/**
	 * @see com.ixdaria.channel.EventSource#getListeners()
	 */
	public Collection getListeners()
	{
		// Returns the live list. Readers should hold its lock, as addListener does.
		return listeners;
	}

	/* (non-Javadoc)
	 * @see com.ixdaria.channel.EventSource#addListener(java.util.EventListener)
	 */
	public void addListener(EventListener listener)
	{
		// The property is read once at class load, so setting it later changes nothing.
		if (debugEnabled)
		{
			// Doubled single quotes print literal quotes. {3} is the count before this listener is
			// added.
			String msgFormatString = "{0} [AbstractEvent.addListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
			String msgArgs [] = {LogUtil.getTimestamp(),
									Thread.currentThread().getName(),
									listener.toString(),
									Integer.toString(listeners.size()),
									Integer.toString(listener.hashCode())
									};

			String msg =  MessageFormat.format(msgFormatString, msgArgs);
			System.out.println(msg);
		}
    
		// must protect list from getting modified while reading 
		synchronized (listeners)
		{
		    listeners.add(listener);
		}
	}

}
