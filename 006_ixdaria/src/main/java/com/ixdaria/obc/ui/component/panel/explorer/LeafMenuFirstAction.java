/*
 * Popup action that passes the node selected in the leaf popup menu to the explorer's first
 * leaf-menu handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LeafMenuFirstAction implements ActionListener
{
	private final JTreeExplorer explorer;

	LeafMenuFirstAction(JTreeExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void actionPerformed(ActionEvent e)
	{
		explorer.onLeafMenuFirstItem(explorer.leafPopupMenu.getSelectedNode());
	}
}
