package com.ixdaria.obc;

/**
 * A VkListener whose handlers do nothing unless overridden. onEvent hears every notice; a server
 * (new object) notice also goes to onObjectAdded, a local (changed object) notice to
 * onObjectRemoved, so the receiver reloads it.
 */
public class PayloadEventAdapter implements VkListener
{
	public void onCreated(PayloadEvent2 event)
	{
		onEvent(event);
	}

	public void onUpdated(PayloadEvent2 event)
	{
		onEvent(event);
		onObjectAdded(event);
	}

	public void onDeleted(PayloadEvent2 event)
	{
		onEvent(event);
		onObjectRemoved(event);
	}

	public void onEvent(PayloadEvent2 event)
	{
	}

	public void onObjectAdded(PayloadEvent2 event)
	{
	}

	public void onObjectRemoved(PayloadEvent2 event)
	{
	}
}
