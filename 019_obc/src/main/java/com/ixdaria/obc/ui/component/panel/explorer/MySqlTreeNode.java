/*
 * A MySQL explorer tree node that passes its settings to ExplorerNode with two of that
 * constructor's flags fixed (true, then false). It builds no children: createChildNode returns
 * null and loadChildren does nothing.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.BackupParams;

import javax.swing.Icon;

public class MySqlTreeNode extends ExplorerNode
{
    private final JMySQLTreeExplorer explorer;

    public MySqlTreeNode(JMySQLTreeExplorer jmysqltreeexplorer, Object userobject, BackupParams backupparams, Icon icon, String s, boolean flag, boolean flag1)
    {
        super(userobject, backupparams, icon, s, flag, true, flag1, false);
        explorer = jmysqltreeexplorer;
    }

    protected ExplorerNode createChildNode(Object userobject, boolean flag)
    {
        return null;
    }

    protected void loadChildren()
    {
    }
}
