/*
 * Enables the custom retention controls to match the item's selection.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RetentionItemListener implements ItemListener
{
	private final JOBMRetentionSettingPanel panel;

	RetentionItemListener(JOBMRetentionSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		boolean retentionPolicyEnabled = (e.getStateChange() == ItemEvent.SELECTED);
		panel.setCustomRetentionEnabled(retentionPolicyEnabled);
		
		// Selection with a loaded setting forces the type to CUSTOMIZE; deselection leaves the
		// stored type unchanged.
		if (retentionPolicyEnabled && panel.setting != null)
		{
			panel.setting.getRetentionSetting().setType("CUSTOMIZE");
		}
	}
}
