/*
 * Menu action that asks the SQL tree explorer to set a database's recovery model to FULL.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMSSQLPopupFullListener implements ActionListener
{
	private final JMSSQLTreeExplorer explorer;
	
	JMSSQLPopupFullListener(JMSSQLTreeExplorer explorer)
	{
		this.explorer = explorer;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// The popup keeps the node it was opened on; nodes that are not SqlDatabaseNode are
		// ignored.
		ExplorerNode2 node = this.explorer.leafPopupMenu.getMenuNode();
		if (node instanceof SqlDatabaseNode)
		{
			this.explorer.setRecoveryModel(((SqlDatabaseNode)node).getInstanceName(), ((SqlDatabaseNode)node).getDatabase(), "FULL");
		}
	}
}
