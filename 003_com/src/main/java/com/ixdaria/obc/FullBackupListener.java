/*
 * Starts a full backup of the database selected in the panel's database tree. On each action it
 * reads the selected node and, when it is an SQLDatabaseNode, passes that node's instance name,
 * database name and the type "FULL" to panel.startBackup. Any other selection, including none,
 * makes the action do nothing.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FullBackupListener implements ActionListener
{
//----------------------------------------------------------------------------
    // fields
    private final MssqlRecoveryTreePanel panel;

//----------------------------------------------------------------------------
    // constructor
    FullBackupListener(MssqlRecoveryTreePanel panel)
    {
        this.panel = panel;
    }

//----------------------------------------------------------------------------
    // implemented interface methods
    public final void actionPerformed(ActionEvent e)
    {
        FileTreeNode selNode = panel.databaseTree.getSelectedNode();
        if (selNode instanceof SQLDatabaseNode)
        {
        	panel.startBackup(((SQLDatabaseNode)selNode).getInstanceName(), ((SQLDatabaseNode)selNode).getDatabaseName(), "FULL");
        }
    }

} // end of FullBackupListener
