/*
 * Validates the retention-count combo box selection and stores it as the retention number.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SimpleRetentionNumListener implements ItemListener
{
	private final JOBMRetentionSettingPanel panel;

	SimpleRetentionNumListener(JOBMRetentionSettingPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
	{
		String value = panel.jSimpleRetentionNumComboBox.getSelectedItem().toString();

		// An empty entry is reset to 1 without touching the setting.
		if ("".equals(value))
		{
			panel.jSimpleRetentionNumComboBox.setSelectedItem("1");

			return;
		}

		if (panel.setting == null)
		{
			return;
		}

		try
		{
			panel.setting.getRetentionSetting().setRetentionNum(Integer.parseInt(value));
		}
		catch (Exception ex)
		{
			// A non-numeric entry, such as abc, is replaced by the stored count.
			panel.jSimpleRetentionNumComboBox.setSelectedItem(Integer.toString(panel.setting.getRetentionSetting().getRetentionNum()));
		}
	}
}
