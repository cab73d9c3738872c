/*
 * Forwards every item state change to FileChooserOwner's static dispatcher, along with the owner
 * given at construction.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener6
	implements ItemListener
{
	private final FileChooserOwner owner;

	ItemChangeListener6(FileChooserOwner owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent event)
	{
		FileChooserOwner.dispatchItemStateChanged(owner, event);
	}
}
