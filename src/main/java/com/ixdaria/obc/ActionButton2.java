package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The change button of a PathChooserPanel: a click asks the panel for a new path.
 */
class ActionButton2
    extends IconButton3
{
    private final PathChooserPanel panel;

    ActionButton2( PathChooserPanel panel, String name, Icon icon )
    {
        super( name, icon );
        this.panel = panel;
    }

    public final void handleMouse( MouseEvent evt )
    {
        PathChooserPanel.requestPathChange( panel );
    }
}
