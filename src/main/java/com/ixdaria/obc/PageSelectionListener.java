package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PageSelectionListener implements ItemListener
{
    private final ItemBrowserPanel owner;

    PageSelectionListener(ItemBrowserPanel panel)
    {
        owner = panel;
    }

    public final void itemStateChanged(ItemEvent evt)
    {
        // Only selections count, and only once the owner is ready, as for the page size.
        if(evt.getStateChange() == ItemEvent.SELECTED && owner.ready)
            owner.onPageChanged(evt);
    }
}
