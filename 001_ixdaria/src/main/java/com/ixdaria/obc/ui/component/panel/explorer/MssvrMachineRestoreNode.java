/*
 * ExplorerNode counterpart over a plain RestoreSet. Every constructor sets the computer icon for
 * MSSVR08_NODE_MACHINE entries once the base constructor has finished, so the base class's icon is
 * replaced for those entries. Children are created as this class, with the same restore set.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.backup.RestoreSet;

import javax.swing.Icon;

public class MssvrMachineRestoreNode extends ExplorerNode
{
    public MssvrMachineRestoreNode(FileEntry file)
    {
        super(file);
        applyMachineIcon(file);
    }

    public MssvrMachineRestoreNode(FileEntry file, RestoreSet set, String newPath)
    {
        super(file, set, newPath);
        applyMachineIcon(file);
    }

    public MssvrMachineRestoreNode(FileEntry file, RestoreSet set, Icon icon, String text, boolean isOpen, boolean isLeaf, boolean isDir)
    {
        super(file, set, icon, text, isOpen, isLeaf, isDir);
        applyMachineIcon(file);
    }

    public MssvrMachineRestoreNode(FileEntry file, RestoreSet set, Icon icon, String text, boolean isOpen, boolean isLeaf, boolean isDir, boolean expandable)
    {
        super(file, set, icon, text, isOpen, isLeaf, isDir, expandable);
        applyMachineIcon(file);
    }

    private void applyMachineIcon(FileEntry file)
    {
        if (file == null)
        {
            return;
        }

        String extendType = file.getExtType();

        // A null file or any other ext type leaves the icon unchanged.
        if (extendType != null
                && "MSSVR08_NODE_MACHINE".equals(extendType))
        {
            icon = FileSystemIcons.COMPUTER_ICON;
        }
    }

    protected ExplorerNode createRestoreNode(FileEntry child)
    {
        String parentPath = "";
        // When the user object is not a FileEntry, the child gets an empty parent path. The
        // restore set is passed on without a type check, unlike the DecryptSet test in
        // MssvrMachineNode.
        if (userObject instanceof FileEntry)
        {
            parentPath = ((FileEntry) userObject).getFullPath();
        }

        return new MssvrMachineRestoreNode(child, restoreSet, parentPath);
    }
}
