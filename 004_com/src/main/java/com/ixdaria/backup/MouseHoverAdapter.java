/*
 * Forwards mouse enter and exit events to the owning PasswordField's handleMouseEntered and
 * handleMouseExited; other mouse events keep MouseAdapter's empty defaults.
 */
package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseHoverAdapter extends MouseAdapter
{
    private final PasswordField owner;

    MouseHoverAdapter(PasswordField owner)
    {
        this.owner = owner;
    }

    public final void mouseEntered(MouseEvent event)
    {
        this.owner.handleMouseEntered(event);
    }

    public final void mouseExited(MouseEvent event)
    {
        this.owner.handleMouseExited(event);
    }
}
