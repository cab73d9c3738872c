/*
 * Passes item selections to the owning FileFilterPanel's onDateSelected handler, gated by the
 * panel's eventsEnabled flag.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards selection events to the owner panel.<br>
 */
class SelectionItemListener5 implements ItemListener {
    private final FileFilterPanel owner;

    SelectionItemListener5(FileFilterPanel owner) {
        super();
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent event) {
        // Deselection events are ignored, so turning an item off never reaches the handler.
        if(event.getStateChange() == ItemEvent.SELECTED && owner.eventsEnabled) {
            owner.onDateSelected(event);
        }
    }
}
