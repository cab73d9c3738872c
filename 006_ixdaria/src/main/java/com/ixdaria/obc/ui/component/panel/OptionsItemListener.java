/*
 * Inverts the item's state onto the options panel: selecting the item disables the options and
 * deselecting re-enables them, via setOptionsEnabled.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class OptionsItemListener implements ItemListener
{
	private final JOBMOptionsSettingPanel panel;

	OptionsItemListener(JOBMOptionsSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			JOBMOptionsSettingPanel.setOptionsEnabled(panel, false);
		}
		else
		{
			JOBMOptionsSettingPanel.setOptionsEnabled(panel, true);
		}
	}
}
