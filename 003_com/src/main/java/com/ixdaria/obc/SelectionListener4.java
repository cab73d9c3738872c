package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener4 implements ItemListener
{
	/**
	 * the panel being listened to.
	 */
	private final RetentionPolicyPanel owner;

	/**
	 * Constructs an instance.
	 *
	 * @param retentionPolicyPanel the <code>RetentionPolicyPanel</code> being listened to.
	 */
	SelectionListener4(RetentionPolicyPanel retentionPolicyPanel)
	{
		this.owner = retentionPolicyPanel;
	}

	/**
	 * Invokes saveRetentionUnit() when an item is selected.
	 *
	 * @param e an ItemEvent object
	 */
	public final void itemStateChanged(ItemEvent e)
	{
		// A selection change can also deliver a DESELECTED event for the previous item. Acting
		// only on SELECTED saves the unit once per change.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			this.owner.saveRetentionUnit();
		}
	}
}
