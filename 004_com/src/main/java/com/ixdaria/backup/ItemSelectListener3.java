package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Updates the enabled states of the panel when an item gets selected.
 */
class ItemSelectListener3 implements ItemListener
{
    private final RetentionPolicyPanel panel;

    /* CONSTRUCTOR */

    ItemSelectListener3(RetentionPolicyPanel owner)
    {
        panel = owner;
    }

    /* METHODS */

    public final void itemStateChanged(ItemEvent e)
    {
        // Deselection events are ignored, so the panel updates once for each new selection.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            this.panel.updateEnabledStates();
        }
    }
}
