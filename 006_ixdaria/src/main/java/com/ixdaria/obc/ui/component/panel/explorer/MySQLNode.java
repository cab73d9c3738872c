/*
 * A fixed MySQL explorer node that never has children. Its constructor always passes isLeafNode
 * true and isSymbolicNode false.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSet;

import javax.swing.Icon;

public class MySQLNode extends ExplorerTreeNode
{
    private final JMySQLTreeExplorer explorer;

    public MySQLNode(JMySQLTreeExplorer explorer, Object object,
            BackupSet fileOps, Icon icon, String label, boolean isRestorable, boolean isVisible)
    {
        super(object, fileOps, icon, label, isRestorable, true, isVisible, false);  // not symbolic node for non-virtual node
        this.explorer = explorer;
    }

    /**
     * Left empty, so expanding the node adds nothing.
     */
    protected void populateChildren() { }

    /**
     * Returns null because this node never creates children.
     */
    protected ExplorerTreeNode createChild(Object aUserObject, boolean isRestorable)
    {
        return null;
    }
}
