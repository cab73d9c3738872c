/*
 * Enables the local-copy settings of JOBMLocalCopySettingPanel when the watched item is selected
 * and disables them when deselected, through the panel's static setLocalCopyEnabled.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class LocalCopyItemListener implements ItemListener
{
	private final JOBMLocalCopySettingPanel panel;

	LocalCopyItemListener(JOBMLocalCopySettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			JOBMLocalCopySettingPanel.setLocalCopyEnabled(panel, true);
		}
		else
		{
			JOBMLocalCopySettingPanel.setLocalCopyEnabled(panel, false);
		}
	}
}
