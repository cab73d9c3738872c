/*
 * Icon button tied to a CdpSettingsPanel; its mouse handler ignores the event and calls the
 * panel's addSourceDialog.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ToolbarIconButton extends IconButton3
{
    private final CdpSettingsPanel owner;

    ToolbarIconButton(CdpSettingsPanel panel, String title, Icon icon)
    {
        super(title, icon);
        owner = panel;
    }

    public final void handleMouse(MouseEvent e)
    {
        owner.addSourceDialog();
    }
}
