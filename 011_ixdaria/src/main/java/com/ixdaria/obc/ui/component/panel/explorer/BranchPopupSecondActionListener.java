/*
 * Handles the branch popup's second action by passing the node the menu was opened on to the
 * explorer's openSecond.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchPopupSecondActionListener implements ActionListener {

    private final JTreeExplorer explorer;

    BranchPopupSecondActionListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void actionPerformed(ActionEvent e) {
        explorer.openSecond(explorer.branchPopupMenu.getMenuNode());
    }
}
