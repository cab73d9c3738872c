/*
 * Toggles full-override availability opposite to the item's selection and refreshes type
 * visibility, ignoring events while jDeltaMergeCheckBox is disabled.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DeltaMergeSettingListener implements ItemListener
{
	private final JOBMInFileDeltaSettingPanel panel;

	DeltaMergeSettingListener(JOBMInFileDeltaSettingPanel iadapter)
	{
		panel = iadapter;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (!panel.jDeltaMergeCheckBox.isEnabled())
		{
			return;
		}

		// Selected disables full override; deselected enables it.
		JOBMInFileDeltaSettingPanel.applyFullOverrideEnabled(panel, !(e.getStateChange() == ItemEvent.SELECTED));
		JOBMInFileDeltaSettingPanel.applyTypeVisibility(panel);
	}
}
