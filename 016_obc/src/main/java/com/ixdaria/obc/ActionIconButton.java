/*
 * Any mouse event passed to handleMouse triggers PathPanel.onChangeClicked for the owning panel,
 * whatever kind of event it is.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionIconButton extends IconButton3
{
    private final PathPanel owner;

    ActionIconButton(PathPanel owner, String text, Icon icon)
    {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e)
    {
        PathPanel.onChangeClicked(owner);
    }
}
