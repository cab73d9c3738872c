/*
 * Forwards every list selection change, including intermediate adjusting events, to
 * CheckOwner.onSelectionChanged for its owner.
 */
package com.ixdaria.backup;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionHandler implements ListSelectionListener
{
	private final CheckOwner owner;

	ListSelectionHandler(final CheckOwner owner)
	{
		this.owner = owner;
	}

	public final void valueChanged(final ListSelectionEvent listselectionevent)
	{
		CheckOwner.onSelectionChanged(owner);
	}
}
