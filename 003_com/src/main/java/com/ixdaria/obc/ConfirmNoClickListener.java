/*
 * Icon button whose mouse handling calls the owning ConfirmDialog's onNo, so each handled click
 * takes the dialog's no path.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ConfirmNoClickListener extends IconButton3 {
    private final ConfirmDialog owner;

    ConfirmNoClickListener(ConfirmDialog owner, String text, Icon icon) {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e) {
        owner.onNo();
    }

}
