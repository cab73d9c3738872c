/*
 * Item listener that passes each item state change, with its event, to the owner's static change
 * callback.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener implements ItemListener
{
    private final ItemOwner owner;


    ItemChangeListener(ItemOwner owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent ie)
    {
        ItemOwner.onItemChanged(owner, ie);
    }
}  // end of class ItemChangeListener
