/*
 * Popup-menu action that calls the explorer's first branch-menu handler with the node the branch
 * popup menu reports as selected.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchMenuFirstAction implements ActionListener
{
	private final JTreeExplorer explorer;

	BranchMenuFirstAction(JTreeExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void actionPerformed(ActionEvent e)
	{
		explorer.onBranchMenuFirstItem(explorer.branchPopupMenu.getSelectedNode());
	}
}
