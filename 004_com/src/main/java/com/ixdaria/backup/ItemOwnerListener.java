/*
 * Passes every item state change to ItemSelectionPanel.onItemStateChanged, together with the panel
 * it was built for.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * An ItemListener for ItemSelectionPanel.
 */
class ItemOwnerListener
implements ItemListener
{
	private final ItemSelectionPanel panel;

	ItemOwnerListener(ItemSelectionPanel panel)
	{
		super();
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		ItemSelectionPanel.onItemStateChanged(panel, e);
	}
}
