package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The add button of the user profile dialog's contact list.
 */
class ClickableButton extends AbstractIconTextPanel {
    private final UserProfileDialog owner;

    ClickableButton(UserProfileDialog dialog, String text, Icon icon) {
        super(text, icon);

        owner = dialog;
    }

    public final void handleMouse(MouseEvent e) {
        UserProfileDialog.dispatchAddContact(owner);
    }
}
