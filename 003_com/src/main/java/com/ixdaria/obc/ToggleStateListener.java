package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ToggleStateListener - Passes the selected state of a toggle on to the owning
 * CopyToLocalPanel.
 */
class ToggleStateListener implements ItemListener 
{
	private final CopyToLocalPanel owner;

	ToggleStateListener(CopyToLocalPanel owner) 
	{
		this.owner = owner;
	}
	public final void itemStateChanged(ItemEvent i) 
	{
		// Any state other than SELECTED, that is DESELECTED, disables the destination.
		if (i.getStateChange() == ItemEvent.SELECTED)
		{
			CopyToLocalPanel.setDestinationEnabledFromInner(owner, true);
		}
		else
		{
			CopyToLocalPanel.setDestinationEnabledFromInner(owner, false);
		}
	}
}
// End of Class ToggleStateListener
