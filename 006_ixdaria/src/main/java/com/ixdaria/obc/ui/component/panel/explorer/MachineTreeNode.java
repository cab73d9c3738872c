/*
 * Tree node for server backup files that shows a computer icon for machine-type entries and builds
 * each child as a node of the same class. Every constructor runs applyIconForType after super, so
 * for MSSVR08_NODE_MACHINE files the computer icon replaces any icon passed in.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.ServerBackupSetConfig;

import javax.swing.Icon;

public class MachineTreeNode extends PlatformNode
{
    public MachineTreeNode(BackupFile file)
    {
        super(file);
        applyIconForType(file);
    }

    public MachineTreeNode(BackupFile file, ServerBackupSetConfig p, String l)
    {
        super(file, p, l);
        applyIconForType(file);
    }

    public MachineTreeNode(BackupFile file, ServerBackupSetConfig p, Icon i, String l, boolean e, boolean s,
            boolean lazy)
    {
        super(file, p, i, l, e, s, lazy);
        applyIconForType(file);
    }

    public MachineTreeNode(BackupFile file, ServerBackupSetConfig p, Icon i, String l, boolean e, boolean s,
            boolean lazy, boolean isProtected)
    {
        super(file, p, i, l, e, s, lazy, isProtected);
        applyIconForType(file);
    }

    private void applyIconForType(BackupFile f)
    {
        if (f == null)
        {
            return;
        }

        String type = f.getNodeType();
        if ((type != null) && "MSSVR08_NODE_MACHINE".equals(type))
        {
            icon = IconFactory.COMPUTER_ICON;
        }
    }

    protected FileNode createChildNode(BackupFile file)
    {
        String name = "";
        // Children are only created under a ServerBackupSetConfig provider; with any other
        // provider, or none, this returns null. Each child receives this node's file path, or an
        // empty string.
        if (!(provider instanceof ServerBackupSetConfig))
        {
            return null;
        }
        if (userObject instanceof BackupFile)
        {
            name = ((BackupFile) userObject).getPath();
        }

        return new MachineTreeNode(file, (ServerBackupSetConfig) provider, name);
    }
}
