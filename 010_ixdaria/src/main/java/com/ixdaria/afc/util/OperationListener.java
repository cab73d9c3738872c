/*
 * Sets the callbacks for an operation: start, completion and failure each receive a ListenerEvent,
 * and onMessage carries a key with a text message.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.EventListener;

public interface OperationListener extends EventListener {

	public abstract void onStarted(ListenerEvent event);

	public abstract void onCompleted(ListenerEvent event);

	public abstract void onFailed(ListenerEvent event);

	public abstract void onMessage(String key, String message);
}
