/*
 * A fixed Oracle explorer node with no children, built as a non-symbolic node. Whether it is a
 * leaf is left to the caller.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSet;

import javax.swing.Icon;

public class OracleNode extends ExplorerTreeNode
{
    private final JOracleTreeExplorer explorer;

    public OracleNode(JOracleTreeExplorer explorer, Object aUserObject,
                            BackupSet fileOps, Icon icon, String label, boolean isRestorable, boolean isLeafNode, boolean isVisible)
    {
        super(aUserObject, fileOps, icon, label, isRestorable, isLeafNode, isVisible, false);  // not symbolic node for non-virtual node
        this.explorer = explorer;
    }

    /**
     * Left empty, so this node is never filled with children.
     */
    protected void populateChildren() { }

    /**
     * Returns null because no child nodes are made here.
     */
    protected ExplorerTreeNode createChild(Object aUserObject, boolean isRestorable)
    {
        return null;
    }

}
