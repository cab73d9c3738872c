/*
 * PathExplorerNode that shows entries whose ext type is MSSVR08_NODE_MACHINE with the computer
 * icon. Each constructor applies this after the base constructor has run, so its assignment
 * replaces any icon set there. Children are built as the same class over the node's DecryptSet,
 * with this node's full path as their parent path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.backup.DecryptSet;
import com.ixdaria.encryptedio.FileEntry;

import javax.swing.Icon;

public class MssvrMachineNode extends PathExplorerNode
{
    //constructors
    public MssvrMachineNode(FileEntry file)
    {
        super(file);
        applyMachineIcon(file);
    }

    public MssvrMachineNode(FileEntry file, DecryptSet set, String newPath)
    {
        super(file, set, newPath);
        applyMachineIcon(file);
    }

    public MssvrMachineNode(FileEntry file, DecryptSet set, Icon icon, String text, boolean isOpen, boolean isLeaf, boolean isDir, boolean expandable)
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

        // A null file, or any other ext type, keeps the icon the base class chose.
        if (extendType != null
                && "MSSVR08_NODE_MACHINE".equals(extendType))
        {
            icon = FileSystemIcons.COMPUTER_ICON;
        }
    }

    //overrides
    protected ExplorerNode createRestoreNode(FileEntry child)
    {
        String parentPath = "";

        // A restore set that is not a DecryptSet, null included, produces no child node at all.
        if (!(restoreSet instanceof DecryptSet))
        {
            return null;
        }

        if (userObject instanceof FileEntry)
        {
            parentPath = ((FileEntry) userObject).getFullPath();
        }

        return new MssvrMachineNode(child, (DecryptSet) restoreSet, parentPath);
    }
}
