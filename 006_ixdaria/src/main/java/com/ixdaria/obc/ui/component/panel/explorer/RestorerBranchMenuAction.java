/*
 * Popup action that passes the node selected in the restorer's branch popup menu to its restore
 * handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestorerBranchMenuAction implements ActionListener
{
	private final JTreeRestorer restorer;

	RestorerBranchMenuAction(JTreeRestorer restorer)
	{
		this.restorer = restorer;
	}

	public void actionPerformed(ActionEvent e)
	{
		restorer.onRestoreBranchMenuItem(restorer.branchPopupMenu.getSelectedNode());
	}
}
