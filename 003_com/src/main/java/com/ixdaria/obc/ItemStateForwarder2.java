/*
 * Passes item events to the search panel's page-size handler only for selections and only once the
 * panel's listenersReady flag is set; deselection events are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateForwarder2 implements ItemListener
{
    private final SearchPanel owner;
    
    ItemStateForwarder2(SearchPanel panel)
    {
        owner = panel;
    }
    
    public final void itemStateChanged(ItemEvent event)
    {
        if (event.getStateChange() == ItemEvent.SELECTED && owner.listenersReady)
        {
            owner.onPageSizeChanged(event);
        }
    }
}
