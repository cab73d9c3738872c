package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Told when an item is added, removed or updated (see EventDispatcher).
 */
public interface ChangeListener extends EventListener
{
	public void itemAdded(ChangeEvent e);

	public void itemRemoved(ChangeEvent e);

	public void itemUpdated(ChangeEvent e);
}
