/*
 * Applies the owning settings panel's settings when an item becomes selected and the panel's
 * autoApply flag is set.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ToggleItemListener implements ItemListener
{
	private final SettingsPanel owner;

	ToggleItemListener(SettingsPanel panel)
	{
		owner = panel;
	}

	public final void itemStateChanged(ItemEvent itemevent)
	{
		// The value 1 is ItemEvent.SELECTED, so deselection never applies.
		if(itemevent.getStateChange() == 1 && owner.autoApply)
		{
			owner.applySettings();
			return;
		}
	}
}
