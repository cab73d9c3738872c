package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * <p>Passes item state changes to the handler method in its owner panel.</p>
 */
class ItemStateBridge implements ItemListener
{
    private final RestoreFilterPanel owner;


    ItemStateBridge(RestoreFilterPanel owner)
    {
        this.owner = owner;
    }


    /**
     * Every item state change is passed to onShowAllChanged.
     */
    public final void itemStateChanged(ItemEvent stateEvent)
    {
        owner.onShowAllChanged(stateEvent);
    }
}
