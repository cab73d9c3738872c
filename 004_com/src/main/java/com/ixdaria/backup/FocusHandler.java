/*
 * Focus listener that forwards both focus gained and focus lost events unchanged to its owning
 * FocusOwnerPanel, which holds all the handling.
 */
package com.ixdaria.backup;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * FocusListener for handling focus change events
 */
class FocusHandler extends FocusAdapter
{
    /* REFERENCE */
    private final FocusOwnerPanel panel;

    /* CONSTRUCTOR */

    FocusHandler(FocusOwnerPanel owner)
    {
        panel = owner;
    }

    /* METHODS */

    public final void focusGained(FocusEvent e)
    {
        this.panel.onFocusGained(e);
    }

    public final void focusLost(FocusEvent e)
    {
        this.panel.onFocusLost(e);
    }
}
