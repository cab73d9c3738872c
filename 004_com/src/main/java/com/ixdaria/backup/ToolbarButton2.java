/*
 * An icon-and-text panel that, on every mouse event passed to handleMouse, has UserProfileDialog
 * dispatch its edit-contact action for the owning dialog.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ToolbarButton2 extends AbstractIconTextPanel {
    private final UserProfileDialog owner;
    
    ToolbarButton2(UserProfileDialog dialog, String text, Icon icon) {
        super(text, icon);
        
        owner = dialog;
    }
    
    public final void handleMouse(MouseEvent e) {
        UserProfileDialog.dispatchEditContact(owner);
    }
}
