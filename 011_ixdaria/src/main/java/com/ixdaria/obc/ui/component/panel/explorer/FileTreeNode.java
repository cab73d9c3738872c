package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SortUtil;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * <p>
 * Description: FileTreeNode extends ExplorerNode2.
 * FileTreeNode keeps a filtered list of child paths which are added to the
 * children found on the file system.
 */
public class FileTreeNode extends ExplorerNode2
{
    /**
     * Shared by all nodes. When false, isFileSystemFile treats every file as a file system file. A
     * failed reflective lookup clears it for the rest of the run.
     */
    public static boolean useFileSystemView = false;

    /**
     * Filtered child list of files
     */
    protected ArrayList filteredChildren = null;

    public FileTreeNode()
    {
    }

    /**
     * Constructor for creating root node.
     */
    public FileTreeNode(Object userObject, ArrayList filteredChildren)
    {
        // Default holder constructor
        super(userObject);

        // The filtered list is narrowed to this node's subtree. A removable drive node is also
        // made non-expandable.
        setChildList(filteredChildren);
    }

    /**
     * Constructor for creating data holder node.
     */
    public FileTreeNode(File file, BackupSet provider, boolean isLeaf, boolean isVisibleNode, ArrayList filteredChildren)
    {
        // Basic constructor
        super(file, provider, isLeaf, isVisibleNode);
        // Nodes whose file fails the file system check are shown disabled.
        enabled = isFileSystemFile(file);

        setChildList(filteredChildren);
    }

    /**
     * Constructor for creating single node.
     */
    public FileTreeNode(Object userObject, BackupSet provider, Icon icon, String text, boolean isDirectory,
            boolean enabled, boolean isVisibleNode, boolean expandable)
    {
        // Icon constructor
        super(userObject, provider, icon, text, isDirectory, enabled, isVisibleNode, expandable);

        // Get Backup set for roots
        ArrayList filteredRoots = null;

        // Check backup set
        if(provider != null)
        {
            // Included paths come first, then excluded paths. Both go into a new list, so the
            // provider's own included list is not modified by the addAll.
            filteredRoots = new ArrayList(provider.getIncludedPaths());
            filteredRoots.addAll(provider.getExcludedPaths());
        }

        // Set child list
        setChildList(filteredRoots);
    }

    public FileTreeNode(Object userObject, BackupSet provider, Icon icon, String text, boolean isDirectory,
            boolean enabled, boolean isVisibleNode, boolean expandable, ArrayList filteredChildren)
    {
        // Icon constructor
        super(userObject, provider, icon, text, isDirectory, enabled, isVisibleNode, expandable);

        setChildList(filteredChildren);
    }

    /**
     * Set child list.
     */
    protected void setChildList(ArrayList filteredChildren)
    {
        // Filter list with path
        this.filteredChildren = this.filterByPath(filteredChildren);

        // Node for a removable drive is not expandable
        Object userObject = this.getUserObject();
        // This runs after filtering, so it overrides any expandable value set by the constructor.
        if(userObject != null
           && userObject instanceof File
           && FileOps.isRemovableDrive((File)userObject)) {
            this.expandable = false;
        }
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
        // A null list stays null, which makes loadFiles skip merging filtered paths.
        if(list == null) {
            return null;
        }

        Object userObject = this.userObject;
        // Without a File user object there is no path to compare against, so the same list
        // instance is returned unfiltered.
        if(!(userObject instanceof File))
        {
            return list;
        }
        else
        {
            // Create filtered list
            ArrayList filtered = new ArrayList();

            // Define path
            String nodePath = ((File)userObject).getPath();

            // Loop to filter list
            for(int i = 0; i < list.size(); i++)
            {
                // Check path
                Object obj = list.get(i);
                // Only String paths are kept; any other element is dropped.
                if(!(obj instanceof String)) {
                    continue;
                }

                // Add to filtered list
                String path = (String)obj;
                // Keeps only entries that JTreeExplorer.isSubPath accepts against this node's
                // path. Each level therefore passes a smaller list to its children.
                if(JTreeExplorer.isSubPath(nodePath, path))
                {
                    filtered.add(path);
                }
            }

            return filtered;
        }
    }

    /**
     * Get sub-nodes of the user object.
     */
    protected synchronized void loadFiles()
    {
        // Check file loaded
        if(this.filesLoaded) {
            // Synchronized plus this flag means the listing and merge run once per node.
            return;
        }

        // Get array of children files of the user object
        Object userObject = this.userObject;
        // Library-aware files and removable drives are not listed from disk. Their children come
        // only from the filtered paths below.
        if(!(userObject instanceof LibraryAwareFile)
           && !(userObject instanceof File && FileOps.isRemovableDrive((File)userObject)))
        {
            super.loadFiles();
        }

        // Check child list
        if(this.filteredChildren != null && userObject instanceof File)
        {
            // Create child file list
            ArrayList childFiles = new ArrayList();

            // Add all files to child list
            int cnt = (this.files != null) ? this.files.length : 0;
            // The disk listing goes first; cnt is 0 when nothing was listed.
            for(int i = 0; i < cnt; i++)
            {
                childFiles.add(this.files[i]);
            }

            // Loop filtered list - add path to child file list
            ArrayList filteredChildren = this.filteredChildren;
            for(int i = 0; i < filteredChildren.size(); i++)
            {
                // Check path
                Object obj = filteredChildren.get(i);
                if(!(obj instanceof String)) {
                    continue;
                }

                // Check path
                String filteredPath = (String)obj;
                // A filtered path that is already a listed child is not added again.
                if(JFileTreeExplorer.isPathInList(childFiles, filteredPath)) {
                    continue;
                }

                // Add to child file list as library aware file
                String filePath = ((File)this.userObject).getPath();
                // The search starts one past the node path to skip the separator after it. For
                // example, node "C:\a" (length 4) and filtered "C:\a\b\c.txt" find "\" at index 6
                // and trim to "C:\a\b", a direct child with children of its own.
                int lastChildEndIdx = filteredPath.indexOf(FileOps.getSeparator(filteredPath), (filePath.length() + 1));
                if(lastChildEndIdx >= 0) {
                    // Trim path name
                    filteredPath = filteredPath.substring(0, lastChildEndIdx);
                }

                // Define hasChildren flag
                boolean hasChildren = (lastChildEndIdx >= 0);

                // Check other filtered children
                if(!hasChildren)
                {
                    // A direct child can still have children when a later filtered entry lies
                    // under it. Only entries after i are checked.
                    for(int idx = i + 1; idx < filteredChildren.size(); idx++)
                    {
                        // Check children
                        String nextPath = (String)filteredChildren.get(idx);
                        hasChildren = JTreeExplorer.isSubPath(filteredPath, nextPath);
                        if(hasChildren) {
                           break;
                        }
                    }
                }

                // Add path to file list
                LibraryAwareFile libraryAwareFile = new LibraryAwareFile(filteredPath, hasChildren);
                // Entries added here exist only because of the filtered list, not because they
                // were found on disk.
                childFiles.add(libraryAwareFile);
            }

            // Check size of child file
            if(childFiles.size() > cnt)
            {
                // Set to file array
                this.files = (File[])childFiles.toArray(new File[0]);

                // Perform sorting
                if(AppFlags.SORT_IGNORE_CASE)
                {
                    SortUtil.sortFilesIgnoreCase(this.files);
                }
                else
                {
                    SortUtil.sortFiles(this.files);
                }
            }
        }

        // Mark file loaded
        this.filesLoaded = true;
    }

    /**
     * Create child node instance for the given user object.
     */
    protected ExplorerNode2 createChild(Object obj, boolean isLeaf)
    {
        // Check object
        if(!(obj instanceof File))
        {
            // A non-File child cannot filter by path, so it receives this node's whole filtered
            // list.
            return new FileTreeNode(obj, this.filteredChildren);
        }
        else
        {
            if(obj instanceof LibraryAwareFile)
            {
                LibraryAwareFile childFile = (LibraryAwareFile)obj;
                // Library-aware children take their icon and name from the file and are always
                // enabled and expandable.
                return new FileTreeNode((File)obj, this.provider, childFile.getIcon(), childFile.getName(),
                                        isLeaf, true, this.isVisibleNode(), true, this.filteredChildren);
            }
            else
            {
                // Passing the list down lets each child narrow it to its own path.
                return new FileTreeNode((File)obj, this.provider, isLeaf, this.isVisibleNode(), this.filteredChildren);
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

        // Check debug
        if(JFileTreeExplorer.DEBUG)
        {
            System.out
                .println("[info][JFileTreeExplorer.insertAllChlidren] chlidrenList.length: " + this.files.length);
        }

        // Insert all chlidren
        for(int i = 0; i < this.files.length; i++)
        {
            // Check debug
            if(JFileTreeExplorer.DEBUG)
            {
                System.out.println("[info][JFileTreeExplorer.insertAllChlidren] " + i + ": " + this.files[i].getPath());
                System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isDirectory(): "
                                   + this.files[i].isDirectory());
                System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isFile(): " + this.files[i].isFile());
            }

            // Check directory
            if(!this.files[i].isDirectory()) {
                // This assumes directories come before files in this.files. Everything after the
                // first non-directory is left out of the tree.
                break;
            }

            // Debug
            if(JFileTreeExplorer.DEBUG) {
                System.out.println("[info][JFileTreeExplorer.insertAllChlidren] Insert to Directory Tree Node.");
            }

            // Create child node
            ExplorerNode2 childNode = this.createChild(this.files[i], true);
            this.add(childNode);
        }
    }

    /**
     * <p>
     * Check if file is a actual file system file. Included file check for desktop interface
     * 
     * @param file File to check
     * @return True if file is file system file
     */
    protected static boolean isFileSystemFile(File file)
    {
        if(!useFileSystemView) {
            return true;
        }
        
        // Skip the check for removable drives
        if(FileOps.isRemovableDrive(file)) {
            // Removable drives always count as file system files and never reach the reflective
            // check.
            return true;
        }
        
        boolean found = true;

        // Check File System View
        try
        {
            // FileSystemView is reached by reflection. Any failure leaves found true for this call
            // and turns the check off for all later calls.
            Class systemView = Class.forName("javax.swing.filechooser.FileSystemView");
            Method method = systemView.getMethod("isFileSystem", File.class);

            Object args[] = { file };
            found = (Boolean)method.invoke(IconFactory.getFileSystemView(), args);
        }
        catch(Exception e)
        {
            // Fail to obtain method
            useFileSystemView = false;
        }

        return found;
    }
}
