/*
 * Selecting the watched item enables the panel's delta settings; deselecting clears the merge
 * checkbox, recomputes type visibility and then disables the delta settings, in that order.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DeltaMergeListener implements ItemListener
{
	private final JOBMInFileDeltaSettingPanel panel;

	DeltaMergeListener(JOBMInFileDeltaSettingPanel iadapter)
	{
		panel = iadapter;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{ //selected
			JOBMInFileDeltaSettingPanel.applyDeltaSettingsEnabled(panel, true);
		}
		else
		{ //deselected
			panel.jDeltaMergeCheckBox.setChecked(false);
			JOBMInFileDeltaSettingPanel.applyTypeVisibility(panel);
			JOBMInFileDeltaSettingPanel.applyDeltaSettingsEnabled(panel, false);
		}
	}
}
