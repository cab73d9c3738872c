/*
 * Builds a browse tree for a backup source under one server root node. createRootNode clears that
 * root and lists the top-level entries of source2. Each entry is added as a root node, except the
 * one whose path is the network prefix. For that entry, the entries two levels below it are added
 * as top-level file nodes with network icons. When a listing fails, the error is shown in an info
 * dialog and the result is null, which the callers treat as an empty listing.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

public class BackupSourceTree extends SourceTreeBase
{

    public BackupSourceTree()
    {
        // The root is created once, here, and reused; createRootNode rebuilds only its children.
        rootNode = new BackupSetTreeNode(null, null, FileIcons.serverIcon, UiRes.res.getString("BACKUP_SERVER"), true, false, false, true);
    }

    protected final BaseTreeNode createRootNode()
    {
        if(rootNode == null)
            return null;
        // Clearing first makes repeated calls rebuild the tree instead of appending duplicate
        // nodes.
        rootNode.removeAllChildren();
        Collection collection = listRoots();
        if(collection != null && collection.size() > 0)
        {
            BackupFile backupfile = null;
            Iterator iterator;
            for(iterator = collection.iterator(); iterator.hasNext();)
            {
                Object obj = iterator.next();
                if(obj instanceof BackupFile)
                {
                    BackupFile root = (BackupFile)obj;
                    String s = root.getPath();
                    // The Java literal "\\\\" is a two-backslash string. A matching entry is held
                    // back, not added, and if several entries match, the last one wins.
                    if("\\\\".equals(s))
                        backupfile = root;
                    else
                        addRootNode(root);
                }
            }

            // A null argument returns at once, so a listing with no network entry adds nothing
            // more.
            addChildNodes(backupfile);
            return rootNode;
        } else
        {
            // A null listing, which is what a failed listing returns, or an empty one, leaves the
            // root with no children.
            return rootNode;
        }
    }

    protected Collection listRoots()
    {
        Collection collection = null;
        try
        {
            collection = BackupSetTreeNode.listRootEntries(source2, "");
        }
        catch(RuntimeException runtimeexception)
        {
            // Only RuntimeException is caught; the message is shown to the user and null is
            // returned.
            ActionHandler.showInfoDialog(this, runtimeexception.getMessage());
        }
        return collection;
    }

    protected void addRootNode(BackupFile backupfile)
    {
        if(rootNode == null || backupfile == null)
            return;
        String s = backupfile.getPath();
        boolean flag = false;
        // The flag, passed as the sixth constructor argument, is true only when a source exists
        // and its root path is non-empty.
        if(source2 != null && !"".equals(source2.getRootPath()))
            flag = true;
        BackupSetTreeNode backupsettreenode = createNode(backupfile, source2, FileIcons.getRootIconForPath(s), backupfile.getPath(), true, flag, true);
        if(backupsettreenode == null)
            return;
        // Each node is loaded before it is attached to the root.
        backupsettreenode.load();
        rootNode.add(backupsettreenode);
    }

    protected final void addFileNode(BackupFile backupfile)
    {
        if(rootNode == null || backupfile == null)
            return;
        String s = backupfile.getPath();
        File file = new File(s);
        boolean flag = false;
        // The friendly display name is used only when the path exists on the local file system;
        // otherwise the raw path is the label.
        if(file.exists())
            s = FileIcons.getDisplayName(file);
        if(source2 != null && !"".equals(source2.getRootPath()))
            flag = true;
        BackupSetTreeNode backupsettreenode = createNode(backupfile, source2, FileIcons.getNetworkIcon(backupfile.getPath()), s, true, flag, true);
        if(backupsettreenode == null)
            return;
        backupsettreenode.load();
        rootNode.add(backupsettreenode);
    }

    // adds the grandchildren of the network root as top-level nodes
    protected final void addChildNodes(BackupFile backupfile)
    {
        if(backupfile == null)
            return;
        Collection collection = listChildren(backupfile);
        if(collection != null && collection.size() > 0)
        {
            // Grandchildren from every child are gathered first and then added in listing order,
            // child by child.
            ArrayList arraylist = new ArrayList();
            for(Iterator iterator = collection.iterator(); iterator.hasNext();)
            {
                Object obj = iterator.next();
                if(!(obj instanceof BackupFile))
                    continue;
                BackupFile backupfile1 = (BackupFile)obj;
                Collection collection2 = listChildren(backupfile1);
                if(collection2 != null && collection2.size() > 0)
                    arraylist.addAll(collection2);
            }

            if(arraylist.isEmpty())
                return;
            for(int i = 0; i < arraylist.size(); i++)
            {
                Object obj1 = arraylist.get(i);
                if(obj1 instanceof BackupFile)
                    addFileNode((BackupFile)obj1);
            }

        }
    }

    protected BackupSetTreeNode createNode(BackupFile backupfile, Destination destination, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        return new BackupSetTreeNode(backupfile, destination, icon, s, flag, flag1, flag2);
    }

    /**
     * Uses the same error handling as listRoots: the message goes to an info dialog and null is
     * returned.
     */
    protected Collection listChildren(BackupFile backupfile)
    {
        Collection collection = null;
        try
        {
            collection = BackupSetTreeNode.listChildEntries(source2, backupfile);
        }
        catch(RuntimeException runtimeexception)
        {
            ActionHandler.showInfoDialog(this, runtimeexception.getMessage());
        }
        return collection;
    }

    protected BackupSetTreeNode rootNode;
}
