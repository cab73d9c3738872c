/*
 * Backup source tree node that passes every constructor argument to the base node unchanged but
 * reports selection as disabled, so its selection state cannot be changed. It keeps its own
 * reference to the owning tree panel.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * Inner class for nodes whose selection cannot be changed
 */
class FixedSelectionNode extends BackupSourceTreeNode
{
    private final BackupSourceTreePanel owner;
    
    FixedSelectionNode(
        BackupSourceTreePanel panel,
        Object value,
        BackupSet set,
        Icon icon,
        String itemName,
        boolean isDir,
        boolean isAllowed,
        boolean isSelected) 
    {
        super(panel, value, set, icon, itemName, isDir, isAllowed, isSelected);
        this.owner = panel;
    }
    
    public final boolean isSelectionEnabled() {
        return false;
    }
}
