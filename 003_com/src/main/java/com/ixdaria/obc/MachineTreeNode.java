package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * This class represents the tree node for machine nodes.
 */
public class MachineTreeNode extends DirectoryTreeNode {
    public MachineTreeNode(BackupFile fileref, DecryptSetOptions options, String alias) {
        super(fileref, options, alias);
        applyMachineType(fileref);
    }

    public MachineTreeNode(BackupFile fileref, DecryptSetOptions options, Icon photo, String alias, boolean sourceTree, boolean multiLine, boolean inactive, boolean internalNode) {
        super(fileref, options, photo, alias, sourceTree, multiLine, inactive, internalNode);
        applyMachineType(fileref);
    }

    /**
     * Only the "MSSVR08_NODE_MACHINE" type replaces the icon. Called after the superclass
     * constructor so that its icon is overridden. A null node or any other type keeps the existing
     * icon.
     */
    private final void applyMachineType(BackupFile fileref) {
        if(fileref == null) {
            return;
        }

        String type = fileref.getEtype();
        if(type != null) {
            if("MSSVR08_NODE_MACHINE".equals(type)) {
                nodeIcon = FileIcons.MACHINE_ICON;
            }
        }
    }

    /**
     * Returns null unless the options are DecryptSetOptions. Each child gets this node's client
     * path as its alias, or "" when the user object is not a BackupFile.
     */
    protected final BaseTreeNode createNode(BackupFile fileref) {
        String alias = "";
        if(!(nodeOptions instanceof DecryptSetOptions)) {
            return null;
        }
        DecryptSetOptions options = ( DecryptSetOptions)nodeOptions;
        if(userObject instanceof BackupFile) {
            alias = ((BackupFile)userObject).getClientPath();
        }

        return new MachineTreeNode(fileref, options, alias);
    }
}
