/*
 * Recomputes retention through updateRetention only when the item becomes selected; deselection is
 * ignored, unlike RetentionRefreshListener, which reacts to both.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RetentionCheckListener implements ItemListener
{
	private final JOBMRetentionSettingPanel panel;

	RetentionCheckListener(JOBMRetentionSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			panel.updateRetention();
		}
	}
}
