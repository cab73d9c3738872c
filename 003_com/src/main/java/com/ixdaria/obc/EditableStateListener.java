/*
 * Makes the owner panel's delta count combo editable unless getDeltaNumber returns -1, and
 * silently ignores any exception raised by that lookup or update.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EditableStateListener implements ItemListener
{
	private final DeltaSettingsPanel owner;

	EditableStateListener(DeltaSettingsPanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent input)
	{
		try
		{
			int currentState = this.owner.getDeltaNumber();
			this.owner.deltaCountCombo.setEditable(currentState != -1);
		}
		catch (Exception localException)
		{}
	}
}
