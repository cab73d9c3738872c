/*
 * Icon button that calls editCustomPath on its owning CdpSettingsPanel for every mouse event
 * passed to handleMouse.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickableLabel
        extends IconButton3 {

    ClickableLabel(CdpSettingsPanel cdpsettingspanel, String s, Icon icon) {
        super(s, icon);
        owner = cdpsettingspanel;
    }

    public final void handleMouse(MouseEvent mouseevent) {
        owner.editCustomPath();
    }

    private final CdpSettingsPanel owner;
}
