/*
 * An icon-and-text panel that cancels its ConfirmDialog on every mouse event passed to
 * handleMouse, whatever its kind.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MenuButton2 extends AbstractIconTextPanel {
    private final ConfirmDialog owner;
    
    MenuButton2(ConfirmDialog dialog, String text, Icon icon) {
        super(text, icon);
        
        owner = dialog;
    }
    
    public final void handleMouse(MouseEvent e) {
        owner.onCancel();
    }
}
