/*
 * Listener contract with three callbacks for open, close and failure.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface ActionListenerCallbacks extends EventListener
{
	public void onOpen();

	public void onClose();
	
	public void onFailure();
}
