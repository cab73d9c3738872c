/*
 * Tree node for backup configuration entries. It switches to the computer icon when the entry's
 * node type is "MSSVR08_NODE_MACHINE", and it creates its children as MachineNodes that carry this
 * node's path.
 */
package com.ixdaria.backup;

import javax.swing.Icon;

public class MachineNode extends TreeNodeBase
{

    public MachineNode(BackupFile backupfile, BackupConfig backupconfig, String s)
    {
        super(backupfile, backupconfig, s);
        initMachineType(backupfile);
    }

    public MachineNode(BackupFile backupfile, BackupConfig backupconfig, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        super(backupfile, backupconfig, icon, s, flag, flag1, flag2);
        initMachineType(backupfile);
    }

    private final void initMachineType(BackupFile backupfile)
    {
        // A null node type leaves the icon from the superclass unchanged. The backup file itself
        // must be non-null.
        String s = backupfile.getNodeType();
        if(s != null && "MSSVR08_NODE_MACHINE".equals(s))
            icon = FileIcons.computerIcon;
    }

    protected final BackupSetTreeNode createChildNode(BackupFile backupfile)
    {
        String s = "";
        // Returns no child when the config is not a BackupConfig.
        if(!(config instanceof BackupConfig))
            return null;
        // The parent path is this node's BackupFile path, or "" when the user object is something
        // else.
        if(userObject instanceof BackupFile)
            s = ((BackupFile)userObject).getPath();
        return new MachineNode(backupfile, (BackupConfig)config, s);
    }
}
