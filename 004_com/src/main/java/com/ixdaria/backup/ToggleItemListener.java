/*
 * Turns retention on or off in a RetentionSettingsPanel as its item is selected or deselected, and
 * ignores changes while removeDeletedCheck is disabled.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ToggleItemListener implements ItemListener 
{
	
	/** Holds value of property retentionPanel. */
	private final RetentionSettingsPanel retentionPanel;
	
	ToggleItemListener(RetentionSettingsPanel retentionPanel)
	{
		super();
		this.retentionPanel = retentionPanel;
	}
	
	public final void itemStateChanged(ItemEvent ie) 
	{
		//do nothing while the checkbox is disabled
		if (!retentionPanel.removeDeletedCheck.isEnabled()) return;
				
		// Any state other than SELECTED, such as DESELECTED, turns retention off.
		if (ie.getStateChange() == ItemEvent.SELECTED)
			RetentionSettingsPanel.setRetentionEnabledFor( retentionPanel, true);
		else
			RetentionSettingsPanel.setRetentionEnabledFor( retentionPanel, false);
	}	
}
