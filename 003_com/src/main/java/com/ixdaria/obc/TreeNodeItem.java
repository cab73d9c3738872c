package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * Tree node for one item, without children.
 */ 
public class TreeNodeItem extends FileTreeNode
{
    private final TreeModel2 owner;
    
    /**
     * Constructor for TreeNodeItem.
     */
    public TreeNodeItem(TreeModel2 _owner, Object object, BackupSet backupSet,
                        Icon icon, String path, boolean leaf, boolean hasKey)
    {
        // The final flag is passed as false. This node never has children: populateChildren does
        // nothing and createChild returns null.
        super(object, backupSet, icon, path, leaf, hasKey, false);
        
        owner= _owner;
    }

    /**
     * Does nothing.
     */
    protected final void populateChildren() { }
    
    /**
     * Creates no child.
     */
    protected final FileTreeNode createChild(Object object, boolean leaf) { return null; }
    
}
