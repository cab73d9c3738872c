/*
 * Passes item selections to the filter panel's onTimeSelected only while its selectionEnabled flag
 * is set; deselection events are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionItemListener3 implements ItemListener
{
	private final FileFilterPanel owner;

	SelectionItemListener3(FileFilterPanel panel)
	{
		this.owner = panel;
	}

	public final void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			if (owner.selectionEnabled)
			{
				owner.onTimeSelected( e );
			}
		} // otherwise we skip
	}
}
