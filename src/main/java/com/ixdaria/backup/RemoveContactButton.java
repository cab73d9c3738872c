package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The remove button of the user profile dialog's contact list.
 */
class RemoveContactButton extends AbstractIconTextPanel {
    private final UserProfileDialog owner;

    RemoveContactButton(UserProfileDialog dialog, String text, Icon icon) {
        super(text, icon);

        owner = dialog;
    }

    public final void handleMouse(MouseEvent e) {
        UserProfileDialog.dispatchRemoveContact(owner);
    }
}
