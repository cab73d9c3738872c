/*
 * Enables or disables the retention-policy settings of the local-copy panel to follow the item's
 * selection.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RetentionPolicyItemListener implements ItemListener
{
	private final JOBMLocalCopySettingPanel panel;

	RetentionPolicyItemListener(JOBMLocalCopySettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Events arriving while jRetentionPolicyCheckBox is disabled change nothing.
		if (!panel.jRetentionPolicyCheckBox.isEnabled())
		{
			return;
		}

		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			JOBMLocalCopySettingPanel.setRetentionPolicyEnabled(panel, true);
		}
		else
		{
			JOBMLocalCopySettingPanel.setRetentionPolicyEnabled(panel, false);
		}
	}
}
