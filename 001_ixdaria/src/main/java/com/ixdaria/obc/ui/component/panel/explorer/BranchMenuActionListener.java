/*
 * Forwards a click on the branch popup menu to the explorer, along with the node that menu reports
 * as selected at the moment of the click.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchMenuActionListener implements ActionListener {

	private final JTreeExplorer explorer;

	BranchMenuActionListener(JTreeExplorer explorer) {
		this.explorer = explorer;
	}

	public void actionPerformed(ActionEvent event) {
		this.explorer.onBranchAction(this.explorer.branchPopupMenu.getSelectedNode());
	}

}
