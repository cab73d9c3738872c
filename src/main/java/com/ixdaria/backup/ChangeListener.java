package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Told when an item is added, removed or updated (see EventDispatcher).
 */
public interface ChangeListener extends EventListener
{
	public void itemAdded(ValueEvent e);

	public void itemRemoved(ValueEvent e);

	public void itemUpdated(ValueEvent e);
}
