/*
 * Tree node for a backup source that adjusts its label and icon by the BackupFile's etype, and
 * creates children of the same type.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

public class BackupSourceNode extends FileTreeNode3
{
    public BackupSourceNode(BackupFile file, CopyConfig selection, String backupSet)
    {
        super(file, selection, backupSet);
        applyNodeType(file);
    }

    public BackupSourceNode(BackupFile file, CopyConfig selection, Icon cachedIcon, String cachedDisplayName,
            boolean hasChildren, boolean selectable, boolean loaded, boolean readable)
    {
        super(file, selection, cachedIcon, cachedDisplayName, hasChildren, selectable, loaded, readable);
        applyNodeType(file);
    }

    /**
     * A null file or etype keeps the name and icon set by the superclass; for the FORMAT_VERSION
     * type a display name "C" becomes "C:\" with the root icon, and the machine node type gets the
     * computer icon.
     */
    private final void applyNodeType(BackupFile file)
    {
        if (file == null)
        {
            return;
        }
        String etype = file.getEtype();
        if (etype != null)
        {
            if (BareMetalPaths.FORMAT_VERSION.equals(etype))
            {
                displayName = new StringBuffer().append(displayName).append(":\\").toString();
                icon = FileIcons.rootIcon;
            }
            else if ("SHADOW_PROTECT_NODE_MACHINE".equals(etype))
            {
                icon = FileIcons.computerIcon;
            }
        }
    }

    protected final FileTreeNode3 createNode(BackupFile child)
    {
        // Children take this node's client path as their backup set argument, or an empty string
        // when the user object is not a BackupFile.
        String rootPath = "";
        if (userObject instanceof BackupFile)
        {
            rootPath = ((BackupFile) userObject).getClientPath();
        }
        return new BackupSourceNode(child, selection, rootPath);
    }
}
