/*
 * Key listener that hands every typed key event to the input validator's name-key filter.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyTypedHandler extends KeyAdapter {
    private final ContactDialog owner;

    KeyTypedHandler(final ContactDialog owner) {
        this.owner = owner;
    }

    public final void keyTyped(final KeyEvent e) {
        InputValidator.filterNameKey(e);
    }
}
