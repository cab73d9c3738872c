package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Receives the create, update and delete notices an EventMulticaster fires.
 */
public interface VkListener extends EventListener
{
	public void onCreated(PayloadEvent2 event);

	public void onUpdated(PayloadEvent2 event);

	public void onDeleted(PayloadEvent2 event);
}
