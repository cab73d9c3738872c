package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SortUtil;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * <p>
 * Description: LotusTreeNode is used with JLotusTreeExplorer. It facilitates easy collection
 * and classification of children contained with in the node.
 * 
 */
public class LotusTreeNode extends ExplorerNode2
{

    /**
     * LotusFile array.
     */
    protected LotusFile[] children = null;

    /**
     * Filtered child list of node.
     */
    protected ArrayList filteredChildren = null;

    /**
     * Supplies startPath and backupManager for every node in this tree.
     */
    private final JLotusTreeExplorer lotusTreeExplorer;

    /**
     * Constructor for creating single node.
     */
    public LotusTreeNode(JLotusTreeExplorer lotusTreeExplorer, Object userObject, BackupSet provider, Icon icon,
                         String text, boolean isDirectory, boolean enabled, boolean isVisibleNode, boolean expandable,
                         ArrayList filteredChildren)
    {
        // Icon constructor
        super(userObject, provider, icon, text, isDirectory, enabled, isVisibleNode, expandable);

        this.lotusTreeExplorer = lotusTreeExplorer;

        // Filter children list
        this.filteredChildren = this.filterByPath(filteredChildren);
    }

    /**
     * <p>
     * Filter given list base on childPath
     * 
     * @param list List to filter
     * @return Filtered list if list and user object are path, otherwise return unchanged list.
     */
    protected ArrayList filterByPath(ArrayList list)
    {
        if(list == null) {
            return null;
        }

        Object userObject = this.userObject;
        if(!(userObject instanceof LotusFile))
        {
            return list;
        }
        else
        {
            // Get node path
            String nodePath = ((LotusFile)userObject).getRelativeFilePath();
            // The root has an empty relative path and keeps the whole list. FileTreeNode has no
            // such case.
            if(nodePath.length() == 0) {
                return list;
            }

            // Create filtered list
            ArrayList filtered = new ArrayList();

            // Loop to filter list
            for(int i = 0; i < list.size(); i++)
            {
                // Check path
                Object obj = list.get(i);
                if(!(obj instanceof String)) {
                    continue;
                }

                // Add to filtered list
                String path = (String)obj;
                // Keeps only entries that JTreeExplorer.isSubPath accepts against the node's
                // relative path.
                if(JTreeExplorer.isSubPath(nodePath, path))
                {
                    filtered.add(path);
                }
            }

            return filtered;
        }
    }

    /**
     * Get selection path of lotus tree node.
     */
    public String getSelectionPath()
    {
        if(this.userObject == null || !(this.userObject instanceof LotusFile))
        {
            return "";
        }
        else
        {
            LotusFile lf = (LotusFile)userObject;

            String relPath = lf.getRelativeFilePath();

            // Relative paths are resolved against the explorer's startPath.
            String path = (new File(this.lotusTreeExplorer.startPath, relPath)).getPath();
            if(com.ixdaria.obc.core.ObcLog.UI)
            {
                System.out
                    .println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.getSelectionPath(); call BackupSet.isSelected and/or BackupSet.isPartial");
                System.out.println("LotusFile full path: " + lf.getFullPath());
                System.out.println("LotusFile relative path: " + relPath);
                System.out.println("Return: " + path);
            }

            return path;
        }
    }

    public boolean isFiltered()
    {
        if(this.userObject == null || !(this.userObject instanceof LotusFile))
        {
            return false;
        }
        else
        {
            LotusFile lf = (LotusFile)userObject;

            String path = lf.getFullPath();
            if(com.ixdaria.obc.core.ObcLog.UI)
            {
                System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.isFiltered()");
                System.out.println("LotusFile full path: " + path);
            }

            // Any exception, including one from a null provider, reports the node as not filtered.
            try
            {
                return provider.isFiltered(new File(path));
            }
            catch(Exception ex)
            {
                return false;
            }
        }
    }

    /**
     * Load child nodes of the user object.
     */
    protected void loadChildren()
    {
        // Check file count
        if(getFileCount() <= 0) {
            return;
        }

        // Insert all chlidren
        for(int i = 0; i < this.children.length; i++)
        {
            // Check folder
            if(!this.children[i].isDir()) {
                // sortFiles puts folders before files, so this loop adds exactly the folders.
                break;
            }

            // Create child node
            ExplorerNode2 childNode = this.createChild(this.children[i], true);
            this.add(childNode);
        }
    }

    /**
     * Get the number of files under the current directory.
     */
    public int getFileCount()
    {
        // Load files
        this.loadFiles();

        // Calling this loads the children on first use.
        return (this.children == null) ? 0 : this.children.length;
    }

    /**
     * Load list of files under the current directory
     */
    protected synchronized void loadFiles()
    {
        // Check files loaded
        if(this.filesLoaded) {
            return;
        }

        // Scan user object
        Object userObject = this.userObject;
        if(userObject instanceof LotusFile)
        {
            try
            {
                // Any failure leaves children null. The node is still marked loaded, so it shows
                // empty and the listing is not retried.
                this.children = this.listLotusFiles();
            }
            catch(Throwable th) {
            }
        }

        // Perform sorting
        if(this.children != null) {
            // Sorting also drops null entries, so the array can get shorter.
            this.children = this.sortFiles(this.children);
        }

        this.filesLoaded = true;
    }

    /**
     * List files under the directory.
     */
    protected LotusFile[] listLotusFiles()
    {
        if(com.ixdaria.obc.core.ObcLog.UI)
        {
            System.out.println("[UI - pre] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles()");
        }

        // Only directory LotusFile objects are listed; anything else yields null.
        if(this.userObject == null || !(this.userObject instanceof LotusFile) || !isDirectory(userObject))
        {
            return null;
        }
        else
        {
            LotusFile lf = (LotusFile)userObject;
            String relPath = lf.getRelativeFilePath();

            if(com.ixdaria.obc.core.ObcLog.UI)
            {
                System.out
                    .println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles(); call LotusBackupManager.listFiles");
                System.out.println("LotusFile full path: " + lf.getFullPath());
                System.out.println("LotusFile relative path: " + relPath);
            }

            LotusFile[] children = this.lotusTreeExplorer.backupManager.listFiles(relPath);

            // Check filtered children
            if(this.filteredChildren != null)
            {
                // Create child list
                ArrayList childList = new ArrayList();
                for(int i = 0; i < children.length; i++)
                    childList.add(children[i]);

                // Loop to append filtered child
                // and then convert to children array
                for(int i = 0; i < this.filteredChildren.size(); i++)
                {
                    // Check path
                    Object obj = this.filteredChildren.get(i);
                    if(!(obj instanceof String)) {
                        continue;
                    }

                    // Check child list
                    String filteredPath = (String)obj;
                    if(JLotusTreeExplorer.isPathInList(childList, filteredPath)) {
                        continue;
                    }

                    // Convert to path node
                    relPath = ((LotusFile)this.userObject).getRelativeFilePath();
                    // Relative path "mail" (length 4) and filtered "mail\sub\a.nsf" find "\" at 8
                    // and trim to "mail\sub", a folder. At the root ("" length 0), "mail\a.nsf"
                    // trims to "mail".
                    int lastFolderIdx = filteredPath.indexOf(FileOps.getSeparator(filteredPath), (relPath.length() + 1));
                    if(lastFolderIdx >= 0)
                    {
                        filteredPath = filteredPath.substring(0, lastFolderIdx);
                    }

                    // Define isFolder flag
                    boolean isFolder = (lastFolderIdx >= 0);
                    if(!isFolder)
                    {
                        // A direct child is still a folder when a later filtered entry lies under
                        // it. Only entries after i are checked.
                        for(int idx = i + 1; idx < this.filteredChildren.size(); idx++)
                        {
                            // Check leaf
                            String tmpPath = (String)this.filteredChildren.get(idx);
                            isFolder = JTreeExplorer.isSubPath(filteredPath, tmpPath);
                            if(isFolder) {
                                break;
                            }
                        }
                    }

                    // Add to child list
                    LotusPathFile lpf = new LotusPathFile(filteredPath, this.lotusTreeExplorer.startPath,
                                                          isFolder);
                    childList.add(lpf);
                }

                // Check size of child list
                if(childList.size() > children.length)
                {
                    // Set to children array
                    children = (LotusFile[])childList.toArray(new LotusFile[0]);
                }
            }

            return children;
        }
    }

    /**
     * Sort files in LotusFile array.
     */
    protected LotusFile[] sortFiles(LotusFile[] files)
    {
        // Classify sub-nodes of file as leaf or not
        ArrayList leafList = new ArrayList();
        ArrayList folderList = new ArrayList();
        for(int i = 0; i < files.length; i++)
        {
            LotusFile file = files[i];
            if(file == null) {
                continue;
            }

            if(file.isDir())
            {
                folderList.add(file);
            }
            else
            {
                leafList.add(file);
            }
        }

        // Sort folders and leafs
        Object[] folders = folderList.toArray();
        Object[] leafs = leafList.toArray();
        if(AppFlags.SORT_IGNORE_CASE)
        {
            SortUtil.sortIgnoreCase(folders);
            SortUtil.sortIgnoreCase(leafs);
        }
        else
        {
            SortUtil.sort(folders);
            SortUtil.sort(leafs);
        }

        // Create sorted array of tree nodes
        int folderCnt = folders.length;
        int leafCnt = leafs.length;
        LotusFile[] nodes = new LotusFile[folderCnt + leafCnt];
        for(int i = 0; i < folderCnt; i++) {
            nodes[i] = (LotusFile)folders[i];
        }

        for(int i = 0; i < leafCnt; i++) {
            nodes[folderCnt + i] = (LotusFile)leafs[i];
        }

        return nodes;
    }

    /**
     * Collect or load files from the current directory.
     */
    protected int collectChildren(Collection destList, int startIdx, int count)
    {
        // Adds at most count children starting at startIdx, and returns the total file count
        // rather than the number added. With 10 files, startIdx 8 and count 5, it adds 2 and
        // returns 10.
        int fileCnt = getFileCount();

        for(int idx = startIdx, cnt = 0; idx < fileCnt && cnt < count; idx++, cnt++)
        {
            destList.add(this.createChild(this.children[idx], false));
        }

        return fileCnt;
    }

    /**
     * Check if the user object is directory or not.
     */
    protected boolean isDirectory(Object userObject)
    {
        if(!(userObject instanceof LotusFile)) {
            return false;
        }

        return ((LotusFile)userObject).isDir();
    }

    /**
     * Get icon for the given user object, first by file type and then from the file path.
     */
    protected Icon getIcon(Object userObject, boolean isDirectory)
    {
        // Order: the directory icon, then an extension match on the object's file name, then the
        // system icon for the full path.
        Icon iconRet = null;

        // Check directory
        if(isDirectory)
        {
            iconRet = JLotusTreeExplorer.dirClosedIcon;
        }
        else
        {
            // Determine file icon by file type
            String name = this.getText(userObject);
            if(name.endsWith(".box"))
            {
                iconRet = JLotusTreeExplorer.boxIcon;
            }
            else if(name.endsWith(".nsf"))
            {
                iconRet = JLotusTreeExplorer.nsfIcon;
            }
            else if(name.endsWith(".ntf"))
            {
                iconRet = JLotusTreeExplorer.ntfIcon;
            }
        }

        // Check icon
        if(iconRet == null && userObject instanceof LotusFile)
        {
            LotusFile lf = (LotusFile)userObject;
            iconRet = IconFactory.getFileIcon(new File(lf.getFullPath()));
        }

        return iconRet;
    }

    /**
     * Return filename of the Object.
     */
    protected String getText(Object userObject)
    {
        String filename = "";
        if(userObject instanceof LotusFile)
        {
            LotusFile lf = (LotusFile)userObject;
            filename = lf.getFileName();
        }

        return filename;
    }

    /**
     * Create a child LotusTreeNode instance based on present properties.
     */
    protected ExplorerNode2 createChild(Object userObject, boolean isDirectory)
    {
        // Children share this node's filtered list and narrow it again in their own constructor.
        // loadChildren passes true for isDirectory; collectChildren passes false.
        LotusTreeNode child = new LotusTreeNode(this.lotusTreeExplorer, userObject, this.provider,
                                                this.getIcon(userObject, isDirectory),
                                                this.getText(userObject), isDirectory, true,
                                                this.isVisibleNode(), true, this.filteredChildren);
        return child;
    }
}
