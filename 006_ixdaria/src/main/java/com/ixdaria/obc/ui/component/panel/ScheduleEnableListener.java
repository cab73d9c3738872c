/*
 * Writes the item's selection straight into the panel's backup set as its schedule-enabled flag:
 * selected turns scheduling on, deselected turns it off.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ScheduleEnableListener implements ItemListener
{
	private final JOBMScheduleSettingPanel panel;

	ScheduleEnableListener(JOBMScheduleSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		panel.backupSet.setScheduleEnabled(e.getStateChange() == ItemEvent.SELECTED);
	}
}
