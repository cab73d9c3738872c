package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes the parent dialog when an item gets selected.
 */
class ToggleItemListener2 implements ItemListener
{
	// --Members---------------------------------------------
	private final OverviewDialog parent;

	// --Constructor-----------------------------------------
	/**
	 * Main constructor of the listener.
	 */
	ToggleItemListener2(OverviewDialog parent)
	{
		this.parent = parent;
	}

	// --Abstract methods------------------------------------
	/**
	 * Process the item change.
	 */
	public final void itemStateChanged(ItemEvent event)
	{
		// Only SELECTED events refresh, and only once parent.initialized is set; deselections and
		// earlier events are dropped.
		if (event.getStateChange() != ItemEvent.SELECTED) { return; }
		if (!parent.initialized) { return; }

		parent.refresh();
	}
}
