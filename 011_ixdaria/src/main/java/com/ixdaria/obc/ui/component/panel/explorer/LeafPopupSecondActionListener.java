/*
 * Handles the leaf popup's second action by passing the node the menu was opened on to the
 * explorer's previewNode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LeafPopupSecondActionListener implements ActionListener {

    private final JTreeExplorer explorer;

    LeafPopupSecondActionListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void actionPerformed(ActionEvent e) {
        explorer.previewNode(explorer.leafPopupMenu.getMenuNode());
    }
}
