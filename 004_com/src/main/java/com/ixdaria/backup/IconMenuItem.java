/*
 * Icon button that forwards each click to its owner's handleIconClick, without reading the mouse
 * event's details such as position or button.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconMenuItem extends AbstractIconButton
{
    private final BackgroundConfig owner;

    IconMenuItem(BackgroundConfig _backgroundconfig, Icon icon, String name)
    {
        super(icon, name);
        owner = _backgroundconfig;
    }

    public final void onClick(MouseEvent mouseevent)
    {
        owner.handleIconClick();
    }
}
