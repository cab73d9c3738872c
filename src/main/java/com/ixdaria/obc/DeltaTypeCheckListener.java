package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * DeltaTypeCheckListener - Enables the delta type choice of the owning DeltaTypePanel while its
 * check box is selected.
 */
class DeltaTypeCheckListener implements ItemListener
{
	private final DeltaTypePanel owner;

	DeltaTypeCheckListener(DeltaTypePanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		owner.setItemsEnabled(e.getStateChange() == ItemEvent.SELECTED);
	}
}
