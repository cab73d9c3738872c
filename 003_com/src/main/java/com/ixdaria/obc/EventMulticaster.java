/*
 * Fans a payload out to registered listeners, wrapping it in a PayloadEvent2 whose source is this
 * multicaster. Log events go to onCreated, server events to onUpdated and local events to
 * onDeleted.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class EventMulticaster implements EventSource
{
	private LinkedList listeners = new LinkedList();

	public final void fireLogEvent(Object object)
	{
		PayloadEvent2 event = new PayloadEvent2(this, object);
		// Dispatching over an array copy lets a listener add or clear listeners in the middle of
		// the loop without disturbing it.
		Object[] objects = this.listeners.toArray();
		for (int i = 0; i < objects.length; i++)
		{
			((VkListener) objects[i]).onCreated(event);
		}
	}

	public final void fireServerEvent(Object object)
	{
		PayloadEvent2 event = new PayloadEvent2(this, object);
		Object[] objects = this.listeners.toArray();
		for (int i = 0; i < objects.length; i++)
		{
			((VkListener) objects[i]).onUpdated(event);
		}
	}

	public final void fireLocalEvent(Object object)
	{
		PayloadEvent2 event = new PayloadEvent2(this, object);
		Object[] objects = this.listeners.toArray();
		for (int i = 0; i < objects.length; i++)
		{
			((VkListener) objects[i]).onDeleted(event);
		}
	}

	/**
	 * Each listener must implement VkListener, since every fire method casts to it.
	 */
	public final void addListener(EventListener eventListener)
	{
		this.listeners.add(eventListener);
	}

	public final void removeAllListeners()
	{
		this.listeners.clear();
	}
}
