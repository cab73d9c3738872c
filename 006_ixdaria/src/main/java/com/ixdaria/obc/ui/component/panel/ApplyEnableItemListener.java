/*
 * Turns the restore filter panel's Apply button on for every item state change, whether the item
 * was selected or deselected.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ApplyEnableItemListener implements ItemListener
{
	private final JRestoreFilterPanel panel;

	ApplyEnableItemListener(JRestoreFilterPanel iadapter)
	{
		panel = iadapter;
	}

	public void itemStateChanged(ItemEvent e)
	{
		panel.jApplyButton.setEnabled(true);
	}
}
