/*
 * Handles a click on the branch popup menu by taking the node the menu was opened on and passing
 * it to the restorer's search opener.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BranchPopupActionListener implements ActionListener
{
	private final JTreeRestorer restorer;
	
	BranchPopupActionListener(JTreeRestorer restorer)
	{
	    this.restorer = restorer;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		ExplorerNode2 selectedNode = restorer.branchPopupMenu.getMenuNode();
        restorer.openSearch(selectedNode);
	}
	
}
