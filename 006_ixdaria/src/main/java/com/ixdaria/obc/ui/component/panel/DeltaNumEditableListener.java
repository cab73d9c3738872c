/*
 * Makes the full-delta-number combo box editable unless the panel's getFullDeltaNum reports -1,
 * rechecked on every item event.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DeltaNumEditableListener implements ItemListener
{
	private final JOBMInFileDeltaSettingPanel panel;

	DeltaNumEditableListener(JOBMInFileDeltaSettingPanel iadapter)
	{
		panel = iadapter;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// If reading the number throws, the editable state is left as it was.
		try
		{
			int value = panel.getFullDeltaNum();

			if (value == -1)
			{
				panel.jFullDeltaNumComboBox.setEditable(false);
			}
			else
			{
				panel.jFullDeltaNumComboBox.setEditable(true);
			}
		}
		catch (Exception ex)
		{ }
	}
}
