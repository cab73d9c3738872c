package com.ixdaria.backup;

import javax.swing.Icon;

/**
 * A leaf node of a MyComputerTree: it never creates children and has no state to reset.
 */
public class ComputerTreeNode extends BaseTreeNode {
    /** The computer tree this node belongs to. */
    private final MyComputerTree owner;

    /**
     * Only the owning tree is set. Info, icon and label are left to the base class defaults.
     */
    public ComputerTreeNode(MyComputerTree dialog) {
        this.owner = dialog;
    }

    /**
     * Build a node of the given computer tree.
     * 
     * @param dialog The computer tree this node belongs to.
     */
    public ComputerTreeNode(MyComputerTree dialog, Object info,
            BackupSet backupSet, Icon icon, String label, boolean isLocalDrive,
            boolean accessible, boolean getProperties) {
        super(info, backupSet, icon, label, isLocalDrive, accessible,
            getProperties);

        this.owner = dialog;
    }

    // @see BaseTreeNode@resetState().
    protected final void resetState() {
        // No need to do anything.
    }

    /**
     * No child nodes are created for this node.
     * 
     * @return Always null.
     */
    protected final BaseTreeNode createChild(Object entry, boolean fileshareConnection) {
        return null;
    }
}
