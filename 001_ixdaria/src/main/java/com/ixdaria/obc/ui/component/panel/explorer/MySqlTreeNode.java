/*
 * Explorer node for MySQL entries that keeps its explorer but never has children: loadChildren
 * does nothing and createChildNode returns null, so expanding it adds nothing.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetInfo;

import javax.swing.Icon;

public class MySqlTreeNode extends BaseExplorerNode
{
    private final JMySQLTreeExplorer explorer;
 
    public MySqlTreeNode( JMySQLTreeExplorer explorer, Object obj, BackupSetInfo oBkSetEntry_, Icon icon, String nodeText, boolean bIsLocal_, boolean bIsSelectable_ )
    {
        super(obj, oBkSetEntry_, icon, nodeText, bIsLocal_, true, bIsSelectable_, false);
        this.explorer = explorer;
    }
    
    protected void loadChildren()
    {
    }
 
    protected BaseExplorerNode createChildNode(Object o, boolean b)
    {
        return null;
    }
}
