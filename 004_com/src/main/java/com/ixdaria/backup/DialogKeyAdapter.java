/*
 * Routes key presses on a dialog to its owner: Enter calls onEscape and Escape calls onClose, and
 * every other key is ignored.
 */
package com.ixdaria.backup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogKeyAdapter extends KeyAdapter
{
    private final BaseDialog2 owner;

    DialogKeyAdapter(final BaseDialog2 owner)
    {
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent e)
    {
        int key_code = e.getKeyCode();

        switch (key_code)
        {
        case KeyEvent.VK_ENTER:
            this.owner.onEscape();
            break;

        case KeyEvent.VK_ESCAPE:
            this.owner.onClose();
            break;
        }
    }
}
