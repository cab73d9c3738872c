/*
 * File node for hypervisor restore trees that picks its icon from the file's node type and hands
 * its childrenVisible setting down to each child it creates.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;

public class VmTreeNode extends FileNode
{
    public VmTreeNode(BackupFile file, BackupSetConfig p, String l, boolean childrenVisible)
    {
        super(file, p, l);
        // Must be set before applyIconForType, which reads it to decide whether VMFILE_NODE
        // entries are selectable.
        this.childrenVisible = childrenVisible;
        applyIconForType(file);
    }

    public VmTreeNode(BackupFile file, BackupSetConfig p, Icon i, String l, boolean e, boolean s, boolean lazy,
            boolean isProtected, boolean childrenVisible)
    {
        super(file, p, i, l, e, s, lazy, isProtected);
        this.childrenVisible = childrenVisible;
        applyIconForType(file);
    }

    private void applyIconForType(BackupFile f)
    {
        if (f == null)
        {
            return;
        }

        String type = f.getNodeType();
        // A null or unmatched type leaves whatever icon the super constructor set.
        if ("HYPERVISOR_NODE".equals(type))
        {
            icon = JVMwareTreeRestorer.serverIcon;
        }
        else if ("VMFOLDER_NODE".equals(type))
        {
            icon = JVMwareTreeRestorer.vmIcon;
        }
        else if ("VMFILE_NODE".equals(type))
        {
            icon = IconFactory.FILE_ICON;
            // A VM file is selectable only while children are hidden; for example, childrenVisible
            // true makes selectable false.
            selectable = !childrenVisible;
        }
    }

    protected FileNode createChildNode(BackupFile file)
    {
        String name = "";
        if (userObject instanceof BackupFile)
        {
            name = ((BackupFile) userObject).getPath();
        }

        return new VmTreeNode(file, provider, name, childrenVisible);
    }
}
