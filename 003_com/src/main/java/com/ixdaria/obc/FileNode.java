/*
 * Tree node for a LotusFile that lists its children on demand through the explorer's backup
 * manager. The first getFileCount call runs loadFiles once for the node. loadFiles fetches the
 * directory listing, sorts directories ahead of files and caches the result in files2.
 * populateChildren and collectFiles then read that cached array and build child nodes through
 * createChild. Paths come from the owning LotusFolderPanel's folder name, and the filter BackupSet
 * decides whether a node is hidden.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

public class FileNode
    extends FileTreeNode
{
    /**
     * Cached child listing, with directories first. It is null until loadFiles runs, and it stays
     * null after a listing that failed or was not for a directory.
     */
    protected LotusFile[] files2;

    /**
     * Owning panel, which supplies the base folder for paths and the backup manager for listings.
     */
    private final LotusFolderPanel explorer;

    public FileNode(LotusFolderPanel explorer, Object userObject, BackupSet fileFilter, Icon icon, String displayName, boolean isDirectory, boolean hasChildren, boolean selectable)
    {
        super(userObject, fileFilter, icon, displayName, isDirectory, hasChildren, selectable);

        this.explorer = explorer;
        this.files2 = null;
    }

    public final String getFilePath()
    {
        // Joins the explorer's folder name with the file's relative path. For example, folder
        // /data and relative path mail/a.nsf give /data/mail/a.nsf. A user object that is not a
        // LotusFile yields the empty string.
        String filePath = "";

        if (this.userObject != null && this.userObject instanceof LotusFile)
        {
            LotusFile lotusFile = (LotusFile) this.userObject;

            String fileRelativePath = lotusFile.getRelativeFilePath();
            File file = new File(this.explorer.folderName, fileRelativePath);
            filePath = file.getPath();

            if (IdMapping.debugEnabled)
            {
                System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.getSelectionPath(); call BackupSet.isSelected and/or BackupSet.isPartial");
                System.out.println("LotusFile full path: " + lotusFile.getFullPath());
                System.out.println("LotusFile relative path: " + fileRelativePath);
                System.out.println("Return: " + filePath);
            }
        }

        return filePath;
    }

    public final boolean isHidden()
    {
        // Asks the filter BackupSet about the file at its full path. A user object that is not a
        // LotusFile counts as not hidden, and so does any exception thrown by the check.
        if (this.userObject != null && this.userObject instanceof LotusFile)
        {
            LotusFile lotusFile = (LotusFile) this.userObject;
            String fileFullPath = lotusFile.getFullPath();

            if (IdMapping.debugEnabled)
        	{
        		System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.isFiltered()");
        		System.out.println("LotusFile full path: " + fileFullPath);
        	}

            try
        	{
        		File file = new File(fileFullPath);

				return this.fileFilter.isFiltered(file);
			}
            catch (Exception e)
            {
            	// ignore exception
			}
        }

        return false;
    }

    // populate the children if necessary
    protected final void populateChildren()
    {
        FileTreeNode child = null;

        // getFileCount also loads and sorts the listing on first use, so files2 is ready for the
        // loop below.
        if (this.getFileCount() <= 0)
        {
            return;
        }

        for (int i = 0; i < this.files2.length; i++)
        {
            // sortFiles puts directories first, so the first plain file ends the loop and only
            // directories become tree children here.
            if (!this.files2[i].isDir())
            {
                break;
            }

            child = createChild(this.files2[i], true);
            this.add(child);
        }
    }

    /**
     * Gets the number of children of the real file represented by this node.
     *
     * @return no of child file, 0 if none
     */
    public final int getFileCount()
    {
        // Because this calls loadFiles, every count read makes sure the one-time listing has
        // happened.
        this.loadFiles();
        return (this.files2 == null) ? 0 : this.files2.length;
    }

    /**
     * Loads the file list on demand.
     */
    protected final synchronized void loadFiles()
    {
        // filesListed limits listing to once per node, even when that listing failed or returned
        // null. Since the method is synchronized, a second caller waits and then finds the flag
        // already set.
        if (this.filesListed)
        {
            return;
        }

        if (this.userObject instanceof LotusFile)
        {
            try
	    	{
                // Any Throwable from the listing is swallowed. files2 then stays null, because
                // loading runs only once.
                this.files2 = this.listLotusFiles();
	    	}
            catch (Throwable lr)
            {
            	// ignore exception
			}
        }

        if (this.files2 != null)
        {
            this.files2 = this.sortFiles(files2);
        }

        this.filesListed = true;
    }

    protected final LotusFile[] listLotusFiles()
    {
        if (IdMapping.debugEnabled)
        {
            System.out.println("[UI - pre] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles()");
        }

        // Only a LotusFile that is a directory is listed; anything else returns null and leaves
        // the node with no files.
        if (this.userObject != null && this.userObject instanceof LotusFile && this.isDirectory(this.userObject))
        {
            LotusFile lotusFile = (LotusFile) this.userObject;
            String fileRelativePath = lotusFile.getRelativeFilePath();

            if (IdMapping.debugEnabled)
            {
                System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles(); call LotusBackupManager.listFiles");
                System.out.println("LotusFile full path: " + lotusFile.getFullPath());
                System.out.println("LotusFile relative path: " + fileRelativePath);
            }

            return this.explorer.backupManager.listFiles(fileRelativePath);
        }

        return null;
    }

    // sort the files, directories before files
    protected final LotusFile[] sortFiles(LotusFile[] files)
    {
        // the Files are separated into two groups - dir and file since we want
        // to list dir before file
        // each Files are sort independently
        Object[] dirArray;
        Object[] fileArray;
        LotusFile[] tmp;
        // Null entries are dropped, so the returned array can be shorter than the input.
        ArrayList dirVector = new ArrayList();
        ArrayList fileVector = new ArrayList();
        LotusFile file;

        for (int i = 0; i < files.length; i++)
        {
            file = files[i];

            if (file != null)
            {
                if (file.isDir())
                {
                    dirVector.add(file);
                }
                else
                {
                    fileVector.add(file);
                }
            }
        }

        dirArray = dirVector.toArray();
        fileArray = fileVector.toArray();

        // sort each separately
        if (SystemEnvironment.IS_WINDOWS)
        {
	        ArraySorter.sortObjectsByKey(dirArray);
	        ArraySorter.sortObjectsByKey(fileArray);
        }
        else
        {
	        ArraySorter.sortObjects(dirArray);
	        ArraySorter.sortObjects(fileArray);
        }

        int dirLength = dirArray.length;
        int fileLength = fileArray.length;

        // For example, 2 directories and 3 files give a 5-slot array with the directories in slots
        // 0 to 1 and the files in slots 2 to 4.
        tmp = new LotusFile[dirLength + fileLength];

        int index = 0;

        // now append
        for (int i = 0; i < dirLength; i++, index++)
        {
            tmp[index] = (LotusFile) dirArray[i];
        }

        for (int i = 0; i < fileLength; i++, index++)
        {
            tmp[index] = (LotusFile) fileArray[i];
        }

        return tmp;
    }

    /*
     * Collects from index to index + length-1 of the files2 array
     *
     */
    protected final int collectFiles(Collection coll, int index, int length)
    {
        // Adds up to length children into coll, starting at index and stopping at the end of the
        // listing. For example, index 8 and length 5 with 10 files add entries 8 and 9. Each child
        // is created with isDir false, and the method returns the total file count, not the number
        // added.
        int size = this.getFileCount();

        int toAdd = 0;

        for (int i = index; i < size && toAdd < length; i++, toAdd++)
        {
            coll.add(this.createChild(this.files2[i], false));
        }

        return size;
    }

    // Support method to indicate the state of isDirectory of the node
    protected final boolean isDirectory(Object obj)
    {
        // Anything that is not a LotusFile, including null, counts as not a directory.
        if (!(obj instanceof LotusFile))
        {
            return false;
        }

        return ((LotusFile) obj).isDir();
    }

    /**
     * Gets the icon for this node's file.
     *
     * @return the file's icon
     */
    protected final Icon getIcon(Object obj, boolean isDirectory)
    {
        Icon icon = null;

        // Directories get the folder icon. Otherwise the displayName field's suffix picks the
        // .box, .nsf or .ntf icon, and the system file icon for the full path is the fallback.
        if (isDirectory)
        {
            icon = LotusFolderPanel.dirIcon;
        }
        else
        {
            if (displayName.endsWith(".box"))
            {
                icon = LotusFolderPanel.boxIcon;
            }
            else if (displayName.endsWith(".nsf"))
            {
                icon = LotusFolderPanel.nsfIcon;
            }
            else if (displayName.endsWith(".ntf"))
            {
                icon = LotusFolderPanel.ntfIcon;
            }
        }

        if (icon == null)
        {
            if (obj instanceof LotusFile)
            {
                icon = FileIcons.getFileIcon(new File(((LotusFile) obj).getFullPath()));
            }
        }

        return icon;
    }

    /**
     * Gets the string to be used to display this node.
     *
     * @return this node's file's name
     */
    protected final String getDisplayName(Object obj)
    {
        String text = "";

        if (obj instanceof LotusFile)
        {
            text = ((LotusFile) obj).getFileName();
        }

        return text;
    }

    /**
     * Factory method to creates a child of this node for the specified user object.
     *
     * @param obj the user object for which to create the child node
     * @return a new FileTreeNode for obj
     */
    protected final FileTreeNode createChild(Object obj, boolean isDir)
    {
        // Each child shares this node's explorer and filter and is created with hasChildren and
        // selectable set to true. Its icon and name come from getIcon and getDisplayName.
        return new FileNode(this.explorer, obj, this.fileFilter,
            this.getIcon(obj, isDir), this.getDisplayName(obj), isDir, true, true);
    }
}
