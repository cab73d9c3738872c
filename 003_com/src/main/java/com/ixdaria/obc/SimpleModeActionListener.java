/*
 * On any action, sets the recovery model "SIMPLE" for the database node selected in the panel's
 * recovery tree. Other selections, including no selection, are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SimpleModeActionListener implements ActionListener
{
    private final MssqlRecoveryTreePanel m_panel;

    SimpleModeActionListener( MssqlRecoveryTreePanel panel )
    {
        m_panel = panel;
    }

    public final void actionPerformed( ActionEvent e )
    {
        FileTreeNode node = m_panel.recoveryTree.getSelectedNode();

        // instanceof is false for null, so having no selected node needs no extra check.
        if( node instanceof SQLDatabaseNode )
        {
            m_panel.setRecoveryModel( ( (SQLDatabaseNode) node ).getDatabaseName(),
                                      ( (SQLDatabaseNode) node ).getDatabase(),
                                      "SIMPLE" );
        }
    }
}
