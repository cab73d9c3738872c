/*
 * A label with a name and icon that calls the owning action panel's showCdpPanel for every mouse
 * event it handles, whatever the event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseForwarder extends BaseLabel
{
    private final ActionPanel owner;
    
    MouseForwarder(ActionPanel panel, String name, Icon cdpIcon)
    {
        super(name, cdpIcon);
        owner = panel;
    }
    
    public final void handleMouse(MouseEvent event)
    {
        owner.showCdpPanel();
    }
}
