/*
 * Mirrors the owner's option check box into the option's enabled state: a SELECTED event enables
 * it and any other change disables it. Nothing happens while the check box itself is disabled.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxItemListener implements ItemListener
{
	private final BackupOptionsPanel owner;

	CheckBoxItemListener(final BackupOptionsPanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(final ItemEvent event)
	{
		if (!owner.optionCheckBox.isEnabled())
		{
			return;
		}
		else if (event.getStateChange() == ItemEvent.SELECTED)
		{
			BackupOptionsPanel.setOptionEnabled(owner, true);
		}
		else
		{
			BackupOptionsPanel.setOptionEnabled(owner, false);
		}
	}
}
