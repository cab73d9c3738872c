package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A click removes the selected entries from the owning schedule list panel.
 */
class ConfirmButton extends AbstractIconTextPanel {
    private final BackupScheduleListPanel owner;

    ConfirmButton(BackupScheduleListPanel owner, String text, Icon icon) {
        super(text, icon);

        this.owner = owner;
    }

    public final void handleMouse(MouseEvent evt) {
        this.owner.removeSelected();
    }
}
