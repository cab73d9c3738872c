/*
 * Icon button that passes its owning UserProfilePanel to the static
 * UserProfilePanel.forwardEditContact on each handled mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class EditContactClickListener extends IconButton3 {
    private final UserProfilePanel owner;

    EditContactClickListener(UserProfilePanel owner, String text, Icon icon) {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e) {
        UserProfilePanel.forwardEditContact(owner);
    }

}
