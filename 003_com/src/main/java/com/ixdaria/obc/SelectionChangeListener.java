/*
 * Refreshes the owning FilterPanel's button states through its static accessor on every list
 * selection event, including events fired while the selection is still adjusting.
 */
package com.ixdaria.obc;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener
{
	private final FilterPanel owner;

	SelectionChangeListener(FilterPanel owner)
	{
		this.owner = owner;
	}

	public final void valueChanged(ListSelectionEvent input)
	{
		FilterPanel.accessUpdateButtonStates(this.owner);
	}
}
