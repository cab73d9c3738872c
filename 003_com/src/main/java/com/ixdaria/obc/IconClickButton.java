/*
 * Icon button that, on each mouse event passed to handleMouse, calls openAdvanced on the
 * MacFileSourcePanel that owns it.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickButton extends IconButton3
{
    private final MacFileSourcePanel owner;

    IconClickButton(MacFileSourcePanel owner, String text, Icon icon)
    {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e)
    {
        owner.openAdvanced();
    }
}
