package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class ListenerRegistry implements EventSource 
{
	private LinkedList listeners;

	public ListenerRegistry() 
	{
		listeners = new LinkedList();
	}
	/**
	 * Notify all listeners that have registered interest
	 */
	public final void notifyListeners() 
	{
		// Every registered listener must be a StatusListener. Any other EventListener makes this
		// cast throw ClassCastException. Calls run in registration order.
		for (int i = 0; i < listeners.size(); i++) 
		{
			((StatusListener) listeners.get(i)).statusChanged();
		}
	}
	/**
	 * Registers a listener to be notified.
	 */
	public final void addListener(EventListener el) 
	{
		listeners.add(el);
	}
}
// End of class ListenerRegistry
