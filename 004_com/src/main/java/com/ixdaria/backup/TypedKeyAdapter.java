/*
 * Key listener for a ContactDialog that hands each key-typed event to
 * InputValidator.filterEmailKey and keeps KeyAdapter's empty handlers for the other key events.
 */
package com.ixdaria.backup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TypedKeyAdapter extends KeyAdapter
{

    TypedKeyAdapter(ContactDialog dialog)
    {
        owner = dialog;
    }

    public final void keyTyped(KeyEvent e)
    {
        InputValidator.filterEmailKey(e);
    }

    private final ContactDialog owner;
}
