/*
 * Forwards checkbox selection events to the owning OverviewDialog's handleSelection, but only
 * while its active flag is set; deselections are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckboxListener implements ItemListener
{

    private final OverviewDialog owner;

	CheckboxListener( OverviewDialog owner )
	{
		this.owner = owner;

	}

	public final void itemStateChanged( ItemEvent itemEvent )
	{

		if ( itemEvent.getStateChange() == ItemEvent.SELECTED && owner.active )
		{		 
		    owner.handleSelection();
			return;
		}
	}
}
