/*
 * Text-and-icon panel that calls its owner's activate method on each handled mouse event.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseClickAction extends AbstractIconTextPanel
{
    private final ActionOwner owner;


    MouseClickAction(ActionOwner owner, String text, Icon icon)
    {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e)
    {
        owner.activate();
    }
}  // end of class MouseClickAction
