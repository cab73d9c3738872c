/*
 * Passes every item event, together with the owning panel, to SelectionPanel's static handler.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemForwarder implements ItemListener {
    private final SelectionPanel owner;

    ItemForwarder(SelectionPanel owner) {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent ev) {
        SelectionPanel.onItemStateChanged(owner, ev);
    }

}
