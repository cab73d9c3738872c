/*
 * Gives empty bodies for every OperationListener callback, so a subclass overrides only the ones
 * it needs.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;

public abstract class OperationAdapter implements OperationListener {

	public void onStarted(ListenerEvent event) {
	}

	public void onCompleted(ListenerEvent event) {
	}

	public void onFailed(ListenerEvent event) {
	}

	public void onMessage(String key, String message) {
	}
}
