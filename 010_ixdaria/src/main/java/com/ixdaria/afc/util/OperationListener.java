package com.ixdaria.afc.util;

import com.ixdaria.afc.event.OperationEvent;

import java.util.EventListener;

/**
 * Callbacks for an operation starting, completing or failing, and for keyed text messages.
 */
public interface OperationListener extends EventListener {

	public abstract void onStarted(OperationEvent event);

	public abstract void onCompleted(OperationEvent event);

	public abstract void onFailed(OperationEvent event);

	public abstract void onMessage(String key, String message);
}
