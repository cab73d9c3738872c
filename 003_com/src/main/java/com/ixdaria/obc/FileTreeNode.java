/*
 * Base for lazily filled Swing tree nodes whose user object is usually a File. Child nodes are
 * built on first demand by loadChildren through the subclass's populateChildren. Each loaded child
 * with hasChildren then gets a placeholder ChildGroupNode, so it can be shown as expandable.
 * loadFiles lists a directory once and caches the result in files; collectChildren and
 * collectFiles hand it out in pages through the subclass's createChild. Hidden, readable and
 * writable checks and setters all go through fileFilter, using the node's path.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class FileTreeNode extends DefaultMutableTreeNode
{
    protected    Icon       icon = null;
    protected    String     displayName = "";
    protected    boolean    hasChildren = false;
    protected    boolean    selectable  = true;
    protected    boolean    loaded      = false;
    protected    boolean    readable    = false;

    /**
     * childrenLoaded and filesListed make loadChildren and loadFiles run once each; files stays
     * null when listing fails.
     */
    protected    boolean    childrenLoaded = false;
    protected    boolean    filesListed = false;
    protected    File[]     files = null;
    /**
     * When fileFilter is null, every hidden, readable and writable check returns false and the
     * setters do nothing.
     */
    protected    BackupSet  fileFilter = null;

    public FileTreeNode()
    {
        super();
    }

    public FileTreeNode(Object userObject)
    {
        super(userObject);
    }

    /**
     * Nodes built from a File take their icon and label from FileIcons and are marked loaded, so
     * loadChildren will populate them.
     */
    public FileTreeNode(File file, BackupSet fileFilter, boolean hasChildren)
    {
        super(file);
        this.fileFilter = fileFilter;
        this.icon = FileIcons.getFileIcon(file);
        this.displayName = FileIcons.getDisplayName(file);
        this.hasChildren = hasChildren;
        this.selectable  = true;
        this.loaded = true;
    }

    public FileTreeNode(Object userObject, BackupSet fileFilter, Icon cachedIcon, String cachedDisplayName,
        boolean hasChildren, boolean selectable, boolean loaded)
    {
        this(userObject);
        this.fileFilter  = fileFilter;
        this.icon        = cachedIcon;
        this.displayName = cachedDisplayName;
        this.hasChildren = hasChildren;
        this.selectable  = selectable;
        this.loaded      = loaded;
    }

    public final Icon getIcon()
    {
        return icon;
    }

    protected String getFilePath()
    {
        String filePath = null;
        if (userObject != null && userObject instanceof File)
        {
            filePath = ((File) userObject).getPath();
        }
        return filePath;
    }

    /**
     * Packs the two flags as bits, readable as 1 and writable as 2: both give 3, writable only
     * gives 2, readable only gives 1, and neither gives 0.
     */
    protected static final int getStateCode(boolean readable, boolean writable)
    {
        int stateCode;
        if (writable)
        {
            if (readable)
            {
                stateCode = 3;
            }
            else
            {
                stateCode = 2;
            }
        }
        else if (readable)
        {
            stateCode = 1;
        }
        else
        {
            stateCode = 0;
        }
        return stateCode;
    }

    protected int getStateFlags()
    {
        return getStateCode(isReadable(), isWritable());
    }

    public final boolean hasChildren()
    {
        return hasChildren;
    }

    /**
     *  Returns whether a file is hidden.
     */
    public boolean isHidden()
    {
        boolean isHidden = false;
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            isHidden = fileFilter.isHidden(new File(path));
        }
        return isHidden;
    }

    protected boolean isWritable()
    {
        boolean isWritable = false;
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            isWritable = fileFilter.isWritable(path);
        }
        return isWritable;
    }

    public final boolean isSelectable()
    {
        return selectable;
    }

    protected boolean isReadable()
    {
        boolean isReadable = false;
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            isReadable = fileFilter.isReadable(path);
        }
        return isReadable;
    }

    public static final File[] listFilesSafe(File dir)
    {
        File[] files = null;
        if (dir != null)
        {
            try
            {
                // listFiles returns null for a non-directory or an I/O failure, and any Throwable
                // is swallowed too, so callers must handle a null result.
                files = dir.listFiles();
            }
            catch (Throwable t)
            {
            }
        }
        return files;
    }

    public int getFileCount()
    {
        loadFiles();
        return (files == null ? 0 : files.length);
    }

    /**
     *  Collects up to count items, child nodes first and then file nodes.
     *  Returns the number of listed files, or -1 if the arguments are invalid.
     *  @param collection to transfer items to
     *  @param startOffset zero-based index at which to start collecting
     *  @param count number of items to collect total
     */
    public int collectChildren(Collection collection, int startOffset, int count)
    {
        // Paging example: with 3 child nodes, startOffset 1 and count 4, children 1 and 2 are
        // added and childIndex ends at 3. Files are then collected from file offset 0 for 2 more
        // items. With startOffset 5 the child loop is skipped and files start at offset 2.
        int totalCount = -1;
        if (collection != null && startOffset >= 0 && count > 0)
        {
            loadChildren();
            int collectedCount = 0;

            /*  Children.
             */
            int childCount = getChildCount();
            int childIndex = startOffset;
            if (startOffset < childCount)
            {
                for (; childIndex < childCount && collectedCount < count; ++childIndex, ++collectedCount)
                {
                    collection.add(getChildAt(childIndex));
                }
            }

            /*  Files.
             */
            totalCount = collectFiles(collection, (childIndex - childCount), (count - collectedCount));
        }
        // The returned value is the total file count from collectFiles, not the number of items
        // added, or -1 when collection is null, startOffset is negative or count is not positive.
        return totalCount;
    }

    /**
     *  Returns the number of listed files.
     */
    protected int collectFiles(Collection collection, int startOffset, int count)
    {
        /*  Files.
         */
        int fileCount = getFileCount();
        // When collectChildren filled count from child nodes alone, the offset passed here is
        // negative but count is 0, so the loop adds nothing and only the file count is returned.
        int fileIndex = startOffset;
        int collectedCount = 0;
        for (; fileIndex < fileCount && collectedCount < count; ++fileIndex, ++collectedCount)
        {
            // Each file node is created through the subclass's createChild with false as its
            // loaded argument.
            collection.add(createChild(files[fileIndex], false));
        }
        return fileCount;
    }

    protected abstract FileTreeNode createChild(Object userObject, boolean loaded);

    /**
     * Synchronized, so concurrent callers list the directory once; filesListed is set even when
     * listing failed, so a failure is not retried.
     */
    protected synchronized void loadFiles()
    {
        if (filesListed)
        {
            return;
        }
        if (userObject instanceof File)
        {
            files = listFilesSafe((File) userObject);
        }
        if (files != null)
        {
            // Sort order depends on LicenseFlags.IS_WINDOWS: by name when it is set, otherwise by
            // size.
            if (LicenseFlags.IS_WINDOWS)
            {
                ArraySorter.sortFilesByName(files);
            }
            else
            {
                ArraySorter.sortFilesBySize(files);
            }
        }
        filesListed = true;
    }

    public final String toString()
    {
        return displayName;
    }

    protected void setAsHidden()
    {
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            fileFilter.setHidden(path);
        }
    }

    protected void setAsReadable()
    {
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            fileFilter.setReadable(path);
        }
    }

    protected void setAsWritable()
    {
        String path = getFilePath();
        if (fileFilter != null && path != null && ! "".equals(path))
        {
            fileFilter.setWritable(path);
        }
    }

    /**
     *  Loads temporary child nodes to represent children.
     *  Returns true if not previously loaded.
     */
    public boolean loadChildren()
    {
        boolean anyChange = false;
        // Runs only for loaded nodes that are not yet populated, and returns true only on the call
        // that did the work.
        if (! childrenLoaded && loaded)
        {
            // Existing children, including a placeholder from addLazyChild, are removed before
            // populateChildren rebuilds the list.
            removeAllChildren();
            populateChildren();
            
            for (Enumeration e = children(); e.hasMoreElements(); )
            {
                Object child = e.nextElement();
                // Only children marked loaded get a placeholder, which gives them a child, so they
                // can show as expandable before their own children are built.
                if (child instanceof FileTreeNode && ((FileTreeNode)child).loaded)
                {
                    ((FileTreeNode)child).addLazyChild();
                }
            }
            childrenLoaded = true;
            anyChange = true;
        }
        return anyChange;
    }

    protected abstract void populateChildren();

    /**
     *  Inserts a temporary child node to represent its children.
     */
    public final void addLazyChild()
    {
        if (! hasChildren)
        {
            return;
        }
        add(new ChildGroupNode(this));
    }
}
