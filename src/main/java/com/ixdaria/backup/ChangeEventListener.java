package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Told each time its source fires (see EventDispatcher3).
 */
public interface ChangeEventListener extends EventListener
{
	public void eventFired(ValueEvent e);
}
