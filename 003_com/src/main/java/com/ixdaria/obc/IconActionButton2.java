/*
 * A button that starts the restore of the panel it was given whenever handleMouse receives a mouse
 * event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconActionButton2
    extends IconButton3
{
    private final RestorePanel restorePanel;

    IconActionButton2( RestorePanel restorePanel, String name, Icon icon )
    {
        super( name, icon );
        this.restorePanel = restorePanel;
    }

    public final void handleMouse( MouseEvent evt )
    {
        restorePanel.startRestore();
    }
}
