package com.ixdaria.backup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TypedKeyAdapter extends KeyAdapter
{

    TypedKeyAdapter(ContactDialog contactdialog)
    {
        owner = contactdialog;
    }

    public final void keyTyped(KeyEvent keyevent)
    {
        // Every typed key passes through the e-mail filter before the field handles it.
        InputValidator.filterEmailKey(keyevent);
    }

    private final ContactDialog owner;
}
