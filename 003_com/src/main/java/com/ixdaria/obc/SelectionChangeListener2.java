/*
 * Refreshes the OverviewDialog by calling refresh(null) when an item becomes selected. DESELECTED
 * events are ignored, so a change of choice, which fires both kinds of event, triggers one
 * refresh, and none happens while owner.ready is false.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionChangeListener2 implements ItemListener
{
//----------------------------------------------------------------------------
    // fields
    private final OverviewDialog owner;

//----------------------------------------------------------------------------
    // constructor
    SelectionChangeListener2(OverviewDialog dlg)
    {
        owner = dlg;
    }

//----------------------------------------------------------------------------
    // interface implementations
    public final void itemStateChanged(ItemEvent e)	
    {
        int stateChange = e.getStateChange();
	if (stateChange == ItemEvent.SELECTED && owner.ready)
        {
            owner.refresh(null);
        }
    }

} // end of SelectionChangeListener2
