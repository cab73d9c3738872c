package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Told when something starts and when it stops (see EventDispatcher7).
 */
public interface EventListener2 extends EventListener
{
	public void handleStart(ValueEvent e);

	public void handleStop(ValueEvent e);
}
