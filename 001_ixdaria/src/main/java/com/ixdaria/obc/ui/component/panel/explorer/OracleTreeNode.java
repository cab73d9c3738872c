/*
 * Explorer node for Oracle entries where the caller chooses the bIsAllowsChildren_ flag, yet
 * loadChildren adds nothing and createChildNode returns null, so no children are ever created
 * here.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetInfo;

import javax.swing.Icon;

public class OracleTreeNode extends BaseExplorerNode
{
    private final JOracleTreeExplorer explorer;
 
    public OracleTreeNode( JOracleTreeExplorer explorer, Object obj, BackupSetInfo oBkSetEntry_, Icon icon, String nodeText, boolean bIsLocal_, boolean bIsAllowsChildren_, boolean bIsSelectable_ )
    {
        super(obj, oBkSetEntry_, icon, nodeText, bIsLocal_, bIsAllowsChildren_, bIsSelectable_, false);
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
