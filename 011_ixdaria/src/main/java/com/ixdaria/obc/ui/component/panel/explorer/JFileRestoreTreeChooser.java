package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * A JTreeChooser listing the backup files of a backup set under a backup server node.
 */
public class JFileRestoreTreeChooser extends JTreeChooser
{
    /**
     * Passed to every listDirectory call. Null until setBackupSet is called.
     */
    protected BackupPathCollector backupSet;

    /**
     * Created once and rebuilt in place by buildTree, so existing references to it stay valid
     * across reloads.
     */
    protected FileObjectNode serverNode = new FileObjectNode(null, null, IconFactory.SERVER_ICON, Messages.messages.getMessage( "BACKUP_SERVER" ), 
            true, false, false, true);

    public void setBackupSet(BackupPathCollector backupSet) {
        // The tree is rebuilt at once from the new set.
        this.backupSet = backupSet;
        this.reloadTree();
    }

    /**
     * Builds the tree for explorer component.
     * The backup server is the top level node and the root entries of the backup set
     * are added as its sub-nodes.
     */
    protected ExplorerNode2 buildTree()
    {
        if (serverNode == null) {
            return null;
        }
        // Clears earlier entries so a reload does not duplicate them.
        serverNode.removeAllChildren();

        // collect root entries from backup set
        Collection rootEntries = this.getServerEntries();
        // handle UNC path of Windows if any
        BackupFile uncFile = null;
        // process root entries
        if (rootEntries != null && rootEntries.size() > 0) {
            Iterator iter = rootEntries.iterator();
            while (iter.hasNext())
            {
                Object obj = iter.next();
                if (!(obj instanceof BackupFile))
                {
                    continue;
                }
                else if ("\\\\".equals(((BackupFile)obj).getFullPath()) == true)
                {
                    uncFile = (BackupFile) obj;
                }
                else
                {
                    this.addRootEntry( (BackupFile)obj) ;
                }
            }
            // handle UNC path of Windows if any
            this.addChildNodes(uncFile);
            return serverNode;
        }
        // The server node is returned even when the backup set has no entries.
        return serverNode;
    }

    /**
     * Retrieves the root entries of the backup set.
     * @return the root entries of the backup set.
     */
    protected Collection getServerEntries()
    {
        Collection files = FileObjectNode.listDirectory(backupSet, "", "");
        return files;
    }


    /**
     * Add the root entry (a backup file) as sub-node to the backup server.
     * @param rootEntry a backup file entry to be added to the tree.
     */
    protected void addRootEntry(BackupFile rootEntry)
    {
        if (serverNode == null
             || rootEntry == null)
        {
             return;
         }

        FileObjectNode newEntryNode = this.createEntryNode(
            rootEntry,
            backupSet,
            IconFactory.getPathIcon(rootEntry.getFullPath()),
            rootEntry.getFullPath(),
            true,
            true,
            true
            );
         
        if (newEntryNode == null) {
            return;
        }
        // Gives the node a child before its entries are listed, so the node shows as expandable.
        newEntryNode.addLazyChild();
        serverNode.add(newEntryNode);
    }

    protected void addEntryNode(BackupFile rootEntry)
    {
        if (serverNode == null
             || rootEntry == null)
        {
             return;
         }

        // The label is the local canonical path when the path exists on this machine, and the
        // backup path otherwise. The node itself still holds the BackupFile.
        String path = rootEntry.getFullPath();
        File entry = new File(path);
        if(entry.exists())
        {
        	path = IconFactory.getCanonicalPath(entry);
        }

        FileObjectNode newEntryNode = this.createEntryNode(
            rootEntry,
            backupSet,
            IconFactory.getFileIcon(rootEntry.getFullPath()),
            path,
            true,
            true,
            true
            );
         
        if (newEntryNode == null) {
            return;
        }
        newEntryNode.addLazyChild();
        serverNode.add(newEntryNode);
    }

    /**
     * Adds the grandchildren of the given backup file to the tree as sub-nodes of the backup server.
     * @param parent the backup file whose grandchildren are added to the tree.
     */
    protected void addChildNodes(BackupFile parent)
    {
        // null when there is no UNC entry
        if (parent == null){
            return;
        }
        Collection childEntries = this.getChildEntries(parent);
        
        if (childEntries == null || childEntries.size() <= 0) {
            return;
        }
        
        ArrayList folder = new ArrayList();
        
        for (Iterator iter = childEntries.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if (!(obj instanceof BackupFile)) {
                continue;
            }
            Collection files = this.getChildEntries((BackupFile)obj);
            if(files!=null && files.size()>0){
                folder.addAll(files);
            }
        }
        
        if(folder.isEmpty()){
            return;
        }
        
        for (int i=0; i<folder.size(); i++)
        {
            Object obj = folder.get(i);
            if (!(obj instanceof BackupFile)) {
                continue;
            }
            this.addEntryNode((BackupFile)obj);
        }
    }

    protected FileObjectNode createEntryNode(BackupFile backupFile, BackupPathCollector backupSet, Icon icon, String text, boolean isEnabled, boolean isVisible, boolean allowsChildren)
    {
        return new FileObjectNode(backupFile, backupSet, icon, text, isEnabled, isVisible, allowsChildren);
    }

    protected Collection getChildEntries(BackupFile parent)
    {
        return FileObjectNode.listDirectory(backupSet, parent);
    }

    protected boolean selectPath(ExplorerNode2 currentNode, String path)
    {
        // Children are expanded before being counted, so a tree that has not been opened yet can
        // still be searched.
        currentNode.expandChildren();
        jExplorerTree.expandPath(new TreePath(currentNode.getPath()));

        int count = currentNode.getChildCount();
        for (int i = 0; i < count; i++)
        {
            ExplorerNode2 childNode = null;
            Object obj = currentNode.getChildAt(i);
            if (obj instanceof ExplorerNode2)
            {
                childNode = (ExplorerNode2) obj;
                obj = childNode.getUserObject();
                if (obj instanceof BackupFile)
                {
                    BackupFile child = (BackupFile) obj;
                    String childPath = child.getFullPath();
                    if (childPath != null)
                    {
                        // Matching is depth-first. An exact full-path match is selected. A child
                        // whose path is a parent of the target is searched next, and if that
                        // branch fails the remaining siblings are tried. Returns false when
                        // nothing matches.
                        if (childPath.equals(path))
                        {
                            jExplorerTree.setSelectionPath(new TreePath(childNode.getPath()));
                            return true;
                        }

                        if (JTreeExplorer.isParentPath(childPath, path))
                        {
                            if (selectPath(childNode, path)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
}
