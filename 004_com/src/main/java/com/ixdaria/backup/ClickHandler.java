/*
 * Text-and-icon panel that, on each handled mouse event, calls the owner panel's static click
 * callback with its owner and a null second argument.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickHandler extends AbstractIconTextPanel
{
    private final OwnerPanel owner;


    ClickHandler(OwnerPanel owner, String text, Icon icon)
    {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e)
    {
        OwnerPanel.onButtonClick(owner, null);
    }
}  // end of class ClickHandler
