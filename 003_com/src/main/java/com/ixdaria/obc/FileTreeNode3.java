/*
 * A tree node that shows one BackupFile with a display name, an icon, a formatted modified date
 * and a size, and builds child nodes of the same kind. The one-argument constructor fills the date
 * and size text. The config constructor also derives the icon, name, selectability and child flags
 * from the record and a restore base path. createNode passes each child this node's client path as
 * that base path.
 */
package com.ixdaria.obc;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

public class FileTreeNode3 extends BaseTreeNode
{
    /**
     * Both stay empty unless the record reports isTypeNonZero.
     */
    protected String modifiedDate = "";
    protected String fileSize = "";

    public FileTreeNode3()
    {
        super();
    }

    public FileTreeNode3(BackupFile backupFile)
    {
        super(backupFile);

        if(backupFile != null)
        {
            if(backupFile.isTypeNonZero())
            {
                Date date = TimestampParser.parseTimestamp(backupFile);
                if(date != null)
                {
                    modifiedDate = DateUtil.format(date, AppInfo.getDateFormat());
                }

                // Size text that is not a valid long is shown as "-".
                try
                {
                    String size = backupFile.getAoSizeText();
                    fileSize = SizeFormatter.formatSizeByMode(Long.parseLong(size));
                }
                catch(Exception e)
                {
                    fileSize = "-";
                }
            }
        }
    }

    public FileTreeNode3(BackupFile backupFile, CopyConfig config, String restoreBasePath)
    {
        this(backupFile);
        this.copyConfig = config;
        // A record with isTypeNonZero false counts as having children; backupFile must be non-null
        // here because it is read directly.
        hasChildren = !backupFile.isTypeNonZero();

        if(hasChildren)
        {
            // A null or empty base path marks a top-level node, which gets a root icon; nodes
            // built by createNode get their parent's client path as the base path, so they get a
            // directory icon unless that path is empty.
            if(restoreBasePath == null || restoreBasePath.equals(""))
            {
                icon = FileIcons.getRootIconForPath(backupFile.getClientPath());
            }
            else
            {
                icon = FileIcons.getDirIconForPath(backupFile.getClientPath());
            }
        }
        else
        {
            icon = FileIcons.getIconForFileName(backupFile.getClientPath());
        }

        displayName = resolveDisplayName(backupFile.getClientPath(), restoreBasePath);

        // Falls back to the full client path when no shorter name could be derived.
        if("".equals(displayName))
        {
            displayName = backupFile.getClientPath();
        }

        // Leaf nodes are always selectable; nodes with children are selectable only when a config
        // with a non-empty base path is present.
        selectable = !hasChildren || (config != null && !"".equals(config.getBasePath()));

        loaded = hasChildren;
    }

    public FileTreeNode3(BackupFile backupFile, CopyConfig config, Icon icon, String displayName, boolean hasChildren, boolean selectable, boolean loaded)
    {
        this(backupFile);
        this.copyConfig = config;
        this.icon = icon;
        this.displayName = displayName;
        this.hasChildren = hasChildren;
        this.selectable = selectable;
        this.loaded = loaded;
    }

    public FileTreeNode3(BackupFile backupFile, CopyConfig config, Icon icon, String displayName, boolean hasChildren, boolean selectable, boolean loaded, boolean readable)
    {
        this(backupFile, config, icon, displayName, hasChildren, selectable, loaded);
        this.readable = readable;
    }

    public final String getModifiedDate()
    {
        return modifiedDate;
    }

    public final String getFileSize()
    {
        return fileSize;
    }

    /**
     * A non-BackupFile object yields an empty node rather than null.
     */
    protected FileTreeNode createChildNode(Object obj, boolean programmatically)
    {
        if(!(obj instanceof BackupFile))
        {
            return new FileTreeNode3();
        }

        return createNode((BackupFile)obj);
    }

    protected FileTreeNode3 createNode(BackupFile backupFile)
    {
        String restoreBasePath = "";
        // When this node holds no BackupFile, the child gets an empty base path and so a root icon
        // if it has children.
        if(userObject instanceof BackupFile)
        {
            restoreBasePath = ((BackupFile)userObject).getClientPath();
        }

        return new FileTreeNode3(backupFile, copyConfig, restoreBasePath);
    }

    protected final void addChildren()
    {
        if(!(userObject instanceof BackupFile))
        {
            return;
        }

        // Non-BackupFile entries are skipped here, unlike in createChildNode, which turns them
        // into empty nodes; a null or empty result adds nothing.
        Collection children = loadChildren((BackupFile) userObject);

        if(children != null && children.size() > 0)
        {
            FileTreeNode3 child = null;

            for(Iterator c = children.iterator(); c.hasNext();)
            {
                Object obj = c.next();

                if(!(obj instanceof BackupFile))
                {
                    continue;
                }

                child = createNode((BackupFile)obj);

                add(child);
            }
        }
    }
}
