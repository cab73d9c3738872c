/*
 * Handles the leaf popup's first action by passing the node the menu was opened on to the
 * explorer's editNode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LeafPopupFirstActionListener implements ActionListener {
    
    private final JTreeExplorer explorer;

    LeafPopupFirstActionListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void actionPerformed(ActionEvent e) {
        explorer.editNode(explorer.leafPopupMenu.getMenuNode());
    }
}
