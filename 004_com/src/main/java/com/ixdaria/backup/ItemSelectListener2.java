/*
 * Refreshes the owner retention panel's enabled states when an item becomes selected; deselection
 * events are ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectListener2 implements ItemListener
{
	private final RetentionPolicyPanel owner;

	ItemSelectListener2(final RetentionPolicyPanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(final ItemEvent itemevent)
	{
		if (itemevent.getStateChange() == ItemEvent.SELECTED)
		{
			owner.updateEnabledStates();
		}
	}
}
