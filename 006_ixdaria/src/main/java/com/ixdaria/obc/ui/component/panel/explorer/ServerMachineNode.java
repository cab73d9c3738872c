/*
 * File node that swaps in the computer icon for MSSVR08_NODE_MACHINE entries and creates each
 * child as another node of this class, so the icon rule reaches the whole subtree. The check runs
 * after super in every constructor, overriding any icon argument.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;

public class ServerMachineNode extends FileNode
{
    public ServerMachineNode(BackupFile file)
    {
        super(file);
        applyIconForType(file);
    }

    public ServerMachineNode(BackupFile file, BackupSetConfig p, String l)
    {
        super(file, p, l);
        applyIconForType(file);
    }

    public ServerMachineNode(BackupFile file, BackupSetConfig p, Icon i, String l, boolean e,
            boolean s, boolean lazy)
    {
        super(file, p, i, l, e, s, lazy);
        applyIconForType(file);
    }

    public ServerMachineNode(BackupFile file, BackupSetConfig p, Icon i, String l, boolean e,
            boolean s, boolean lazy, boolean isProtected)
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
        // Any provider, including null, is accepted. The child gets this node's file path, or an
        // empty string when the data object is not a BackupFile.
        if (userObject instanceof BackupFile)
        {
            name = ((BackupFile) userObject).getPath();
        }

        return new ServerMachineNode(file, provider, name);
    }
}
