/*
 * Forwards each action event to the owning TreeSelectionPanel, toggling its parent according to
 * whether its all menu item is selected.
 */
package com.ixdaria.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionPanelListener implements ActionListener {
    private final TreeSelectionPanel owner;
    
    ActionPanelListener(TreeSelectionPanel panel) {
        owner = panel;
    }
    
    public final void actionPerformed(ActionEvent e) {
        owner.toggleParent(owner.allMenu.isSelected());
    }
}
