/*
 * Handles the branch popup's third action by passing the node the menu was opened on to the
 * explorer's openThird.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchPopupThirdActionListener implements ActionListener {

    private final JTreeExplorer explorer;

    BranchPopupThirdActionListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }
    
    public void actionPerformed(ActionEvent e) {
        explorer.openThird(explorer.branchPopupMenu.getMenuNode());
    }
}
