package com.ixdaria.afc.util;

import com.ixdaria.afc.event.OperationEvent;

/**
 * Every callback does nothing, so subclasses override only the events they need.
 */
public abstract class OperationAdapter implements OperationListener {

	public void onStarted(OperationEvent event) {
	}

	public void onCompleted(OperationEvent event) {
	}

	public void onFailed(OperationEvent event) {
	}

	public void onMessage(String key, String message) {
	}
}
