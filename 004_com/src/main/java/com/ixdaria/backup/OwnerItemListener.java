/*
 * Forwards every item state change to the owning OwnerPanel's onItemChanged, ignoring the event's
 * details.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class OwnerItemListener implements ItemListener
{
	private final OwnerPanel owner;

	OwnerItemListener(OwnerPanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		owner.onItemChanged();
	}
}
