package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateForwarder implements ItemListener
{

    private final ItemBrowserPanel owner;

    ItemStateForwarder(ItemBrowserPanel itembrowserpanel)
    {
        owner = itembrowserpanel;
    }

    public final void itemStateChanged(ItemEvent evt)
    {
        // 1 is ItemEvent.SELECTED. Deselect events, and any event before the owner is ready, are
        // ignored.
        if(evt.getStateChange() == 1 && owner.ready)
            owner.onPageSizeChanged(evt);
    }
}
