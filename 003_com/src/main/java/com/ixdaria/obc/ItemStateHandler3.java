/*
 * Item listener that passes state changes to PreBackupPanel's static handler, but only while
 * isSuppressEvents returns true for the owning panel.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateHandler3
	implements ItemListener
{
	private final PreBackupPanel owner;

	ItemStateHandler3(PreBackupPanel panel)
	{
		owner = panel;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		if (PreBackupPanel.isSuppressEvents(owner))
		{
			PreBackupPanel.handleItemEvent(owner, e);
		}
	}
}
