/*
 * Icon button that, when handleMouse is called, ignores the event and asks its owning
 * FilterListPanel, through a static dispatcher, to remove a filter.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickableIconLabel extends IconButton3
{
    private final FilterListPanel owner;

    ClickableIconLabel( FilterListPanel owner, String tooltipText, Icon icon)
    {
        super( tooltipText, icon);
        this.owner = owner;
    }


    public final void handleMouse( MouseEvent e)
    {
        FilterListPanel.dispatchRemoveFilter( owner);
    }

}


/* ClickableIconLabel.java */
