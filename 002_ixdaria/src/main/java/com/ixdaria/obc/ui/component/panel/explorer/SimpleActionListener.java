/*
 * Menu action that sets the recovery model of the database under the leaf popup menu to SIMPLE,
 * through the SQL Server tree explorer.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SimpleActionListener implements ActionListener
{
	private final JMSSQLTreeExplorer explorer;
	
	SimpleActionListener(JMSSQLTreeExplorer explorer)
	{
	    this.explorer = explorer;
	}
	
    public void actionPerformed(ActionEvent e) 
    {   
        // Get the last activated leaf node
        ExplorerNode2 activeLeafNode = explorer.leafPopupMenu.getMenuNode();
        
        // Other node kinds, and a null menu node, do nothing, since instanceof is false for null.
        if(activeLeafNode instanceof SqlDatabaseNode) {
            explorer.setRecoveryModel(
                ((SqlDatabaseNode)activeLeafNode).getInstanceName(), 
                ((SqlDatabaseNode)activeLeafNode).getDatabase(),
                "SIMPLE"
            );
        }
    }
}
