/*
 * Label that, on any mouse event passed to handleMouse, asks its owning ActionPanel to show the
 * local copy panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseActionButton2 extends BaseLabel {
    private final ActionPanel owner;

    MouseActionButton2(ActionPanel owner, String label, Icon icon) {
        super(label, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent event) {
        owner.showLocalCopyPanel();
    }
}
