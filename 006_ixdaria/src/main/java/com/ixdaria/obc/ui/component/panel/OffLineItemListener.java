/*
 * Enables or disables the offline-backup settings to match the item's selection, then fires the
 * panel's change notifier.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class OffLineItemListener implements ItemListener
{
	private final JOffLineBackupPanel panel;

	OffLineItemListener(JOffLineBackupPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			JOffLineBackupPanel.setOffLineBackupEnabled(panel, true);
		}
		else
		{
			JOffLineBackupPanel.setOffLineBackupEnabled(panel, false);
		}

		// Fires for selection and deselection alike, after the enabled state is applied.
		panel.obSettingEvent.fireChanged();
	}
}
