/*
 * On an action event, sets the recovery model of the database behind the tree's selected node to
 * BULK_LOGGED through the panel.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BulkLoggedActionListener implements ActionListener
{
	private final MssqlRecoveryTreePanel panel;
	
	BulkLoggedActionListener(final MssqlRecoveryTreePanel panel)
	{
		this.panel = panel;
	}
	
	public final void actionPerformed(final ActionEvent event)
	{
		final FileTreeNode rightClickedNode = this.panel.tree.getSelectedNode();
		// Any other node type, or no selection at all, fails this check, so the action then does
		// nothing.
		if (rightClickedNode instanceof SQLDatabaseNode)
		{
			this.panel.setRecoveryModel(((SQLDatabaseNode) rightClickedNode).getDatabaseName(),
			                        ((SQLDatabaseNode) rightClickedNode).getDatabase(),
			                        "BULK_LOGGED");
		}
	}
}
