/*
 * An Oracle explorer tree node that passes its flags to ExplorerNode with the last one fixed to
 * false. It adds no children of its own, since createChildNode returns null and loadChildren is
 * empty.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.BackupParams;

import javax.swing.Icon;

public class OracleTreeNode extends ExplorerNode
{
    private final JOracleTreeExplorer explorer;

    public OracleTreeNode(JOracleTreeExplorer joracletreeexplorer, Object userobject, BackupParams backupparams, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        super(userobject, backupparams, icon, s, flag, flag1, flag2, false);
        explorer = joracletreeexplorer;
    }

    protected ExplorerNode createChildNode(Object userobject, boolean flag)
    {
        return null;
    }

    protected void loadChildren()
    {
    }
}
