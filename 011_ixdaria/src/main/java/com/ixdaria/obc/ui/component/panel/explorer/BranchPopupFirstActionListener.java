/*
 * Handles the branch popup's first action by passing the node the menu was opened on to the
 * explorer's openFirst.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchPopupFirstActionListener implements ActionListener {

    private final JTreeExplorer explorer;
    
    BranchPopupFirstActionListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void actionPerformed(ActionEvent e) {
        explorer.openFirst(explorer.branchPopupMenu.getMenuNode());
    }
}
