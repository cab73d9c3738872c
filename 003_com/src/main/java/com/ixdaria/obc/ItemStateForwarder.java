package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateForwarder implements ItemListener
{

    private final ItemBrowserPanel owner;

    ItemStateForwarder(ItemBrowserPanel panel)
    {
        owner = panel;
    }

    public final void itemStateChanged(ItemEvent evt)
    {
        // Deselect events, and any event before the owner is ready, are ignored.
        if(evt.getStateChange() == ItemEvent.SELECTED && owner.ready)
            owner.onPageSizeChanged(evt);
    }
}
