/*
 * Panel item showing text and an icon; any mouse event it handles is reported to its owning
 * IconActionPanel through the static itemClicked call.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconActionItem extends AbstractIconTextPanel {
    private final IconActionPanel owner;
    IconActionItem(IconActionPanel owner,String s, Icon icon) {
        super(s, icon);
        this.owner = owner;
    }
    public final void handleMouse(MouseEvent evt) {
        IconActionPanel.itemClicked(owner);
    }
}
