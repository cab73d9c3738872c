package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.backup.FileFilter;
import com.ixdaria.backup.RestoreListCmd;
import com.ixdaria.obc.ui.ClientContext;
import com.ixdaria.obc.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * An <code>ExplorerTreeNode</code> for an item or folder whose BackupFile is accessed through a
 * <code>BackupSetConfig</code> provider.
 */
public abstract class ProviderTreeNode extends ExplorerTreeNode
{
    /**
     * Fixed at construction from the file's existence; never recomputed.
     */
    protected boolean deleted = false;
    protected String deletedMessage = "";
    protected BackupSetConfig provider = null;
    protected boolean childrenVisible = true;

    /**
     * Creates a node with no data object.
     */
    public ProviderTreeNode()
    {
        super();
    }

    /**
     * Creates a node for the given file. A file that no longer exists marks the node as deleted.
     */
    public ProviderTreeNode(BackupFile file)
    {
        super(file);

        // A null file is never treated as deleted. exists() is checked only here.
        deleted = (file != null ? !file.exists() : false);
        if (deleted)
        {
            deletedMessage = Messages.messages.getMessage("DELETED");
        }
    }

    /**
     * Creates a node for the given file, provider, icon and label.
     */
    public ProviderTreeNode(BackupFile file, BackupSetConfig p, Icon i, String l, boolean e, boolean s, boolean lazy)
    {
        // Delegates first, so the deleted state is set before the provider and display fields.
        // Nodes built with only a file keep a null provider.
        this(file);
        provider = p;
        icon = i;
        label = l;
        expandable = e;
        selectable = s;
        this.lazy = lazy;
    }

    /**
     * Creates a node for the given file, provider, icon and label, with the given locked state.
     */
    public ProviderTreeNode(BackupFile file, BackupSetConfig p, Icon i, String l, boolean e, boolean s, boolean lazy,
            boolean isProtected)
    {
        this(file, p, i, l, e, s, lazy);
        this.locked = isProtected;
    }

    /**
     * A string uniquely identifying the node by its BackupFile.
     *
     * @return the identifying string, null if no BackupFile object.
     */
    protected String getNodePath()
    {
        if (userObject != null && userObject instanceof BackupFile)
        {
            BackupFile file = (BackupFile) userObject;
            // Path, name, id and version are joined with no separator, so two versions of the same
            // file get different paths.
            return file.getPath() + file.getName() + file.getId() + file.getVersion();
        }
        else
        {
            return null;
        }
    }

    /**
     * Return the BackupFile object of this node if userObject is BackupFile, otherwise return null.
     *
     * @return the BackupFile object.
     */
    protected BackupFile getDataObject()
    {
        if (userObject != null && userObject instanceof BackupFile)
        {
            return (BackupFile) userObject;
        }
        else
        {
            return null;
        }
    }

    /**
     * Return the deleted message of the node. Return empty string if
     * the message is null or empty.
     */
    protected String getDeletedMessage()
    {
        if (deletedMessage != null && !"".equals(deletedMessage))
        {
            return deletedMessage;
        }
        else
        {
            return "";
        }
    }

    /**
     * Rename item represented by this node, using the provider.
     */
    protected void renameItem()
    {
        BackupFile file = getDataObject();
        // Does nothing without a provider or a file. Any failure is ignored, so callers cannot
        // tell whether the rename happened.
        if (provider != null && file != null)
        {
            try
            {
                provider.rename(file);
            }
            catch (Exception e)
            {
                // Ignore.
            }
        }
    }

    /**
     * Whether this node represents a BackupFile that can be written to.
     */
    protected boolean isWritable()
    {
        BackupFile file = getDataObject();
        if (provider != null && file != null)
        {
            return provider.isWritable(file);
        }
        else
        {
            return false;
        }
    }

    /**
     * Whether this node represents a BackupFile that is hidden, using the provider.
     */
    protected boolean isHidden()
    {
        BackupFile file = getDataObject();
        if (provider != null && file != null)
        {
            return provider.isHidden(file);
        }
        else
        {
            return false;
        }
    }

    /**
     * Copy item represented by this node, using the provider.
     */
    protected void copyItem()
    {
        BackupFile file = getDataObject();
        if (provider != null && file != null)
        {
            try
            {
                provider.copy(file);
            }
            catch (Exception e)
            {
                // Ignore.
            }
        }
    }

    /**
     * Move item represented by this node, using the provider.
     */
    protected void moveItem()
    {
        BackupFile file = getDataObject();
        if (provider != null && file != null)
        {
            try
            {
                provider.move(file);
            }
            catch (Exception e)
            {
                // Ignore.
            }
        }
    }

    /**
     * Adds up to <code>number</code> children items, starting from the <code>start</code> index,
     * to a list.
     *
     * @param list Collection
     * @param start int
     * @param number int
     * @return int
     */
    public int addChildren(Collection list, int start, int number)
    {
        // Unfiltered form of fetchChildrenFiltered.
        return fetchChildrenFiltered(list, start, number, null);
    }

    /**
     * Fetches up to <code>number</code> children of this node, starting from the
     * <code>start</code> index, into <code>list</code>. If the filter is not null,
     * only items passing this filter are added.
     *
     * @param list a list to add items to.
     * @param start the starting item index to add from.
     * @param number the number of items to add.
     * @param filter whether to only add certain items matching this filter.
     * @return the count returned by the listing, 0 if nothing was fetched.
     */
    public int fetchChildrenFiltered(Collection list, int start, int number, FileFilter filter)
    {
        // Nothing is fetched without a list, or with a zero or invalid start or number.
        if (list == null || start == 0 || start < -1 || number == 0 || number < -1)
        {
            // -1 is the only negative value accepted for start and number, and it is passed on to
            // the listing unchanged.
            return 0;
        }

        // Collect children file items into a List.
        int added = 0;
        ArrayList moreChildFids = new ArrayList();
        // A node without a BackupFile lists anything only when locked. It then lists the whole
        // backup set from the root with an empty base path.
        if (!(userObject instanceof BackupFile))
        {
            // Not a file node.
            if (!locked)
            {
                return 0;
            }
            else
            {
                // Fetch all children files.
                added = collectFromPath(provider, moreChildFids, "", start, number, filter, "");
            }
        }
        else
        {
            // Fetch children of this folder node.
            added = collectItems(provider, moreChildFids, (BackupFile) userObject, start, number, filter);
        }

        // Copy the children files into the output list.
        for (int i = 0; i < moreChildFids.size(); i++)
        {
            BackupFile childFile = (BackupFile) moreChildFids.get(i);
            // Every child gets this node's file as its parent before its node is built.
            childFile.setParent((BackupFile) userObject);

            // Fetched children are always created non-expandable.
            list.add(createChild(childFile, false));
        }

        // The value is the listing's count; it is 0 when the arguments were rejected or the
        // listing failed.
        return added;
    }

    /**
     * Return true if the node represents a deleted file.
     *
     * @return true if node represents a deleted file.
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Returns whether this tree node should be displayed: only a visible node whose
     * item has children is shown.
     *
     * @return    a node should be visible when true
     */
    public boolean isVisible()
    {
        if (!visible)
        {
            return false;
        }

        // A node whose item has no children is hidden even when the visible flag is set.
        if (isLeafItem())
        {
            return false;
        }

        return true;
    }

    /**
     * The item of this node is a leaf if the provider reports no children for it.
     */
    public boolean isLeafItem()
    {
        BackupFile file = getDataObject();
        if (provider != null && file != null)
        {
            return !provider.hasChildren(file);
        }
        else
        {
            // Without a provider or a file, the item counts as non-leaf and so stays visible.
            return false;
        }
    }

    /**
     * Return the path relative to basePath, without a leading separator. If path is not
     * under basePath, the full path is returned. If path is empty or equals basePath, or
     * basePath is empty, an empty string is returned.
     *
     * @param path  Path to be relativized.
     * @param basePath  Base path used in relativizing the specified path.
     * @return the relative path, or full path if path is not under basePath.
     */
    public static String relativePath(String path, String basePath)
    {
        // A null basePath is allowed here; only path is checked for null.
        if (path == null || "".equals(path) || path.equals(basePath))
        {
            return "";
        }

        String relativePath = "";

        // With no base path the result stays empty for any path. For example, ("C:\\a\\b", "")
        // gives "".
        if (basePath == null || "".equals(basePath))
        {
            // No base path, the relative path stays empty.
        }
        else if (!path.startsWith(basePath)
                || !(basePath.endsWith("\\") || basePath.endsWith("/")
                     || path.charAt(basePath.length()) == '\\' || path.charAt(basePath.length()) == '/'))
        {
            // Source path not under base path. Return the full path.
            return path;
        }
        else
        {
            // For example, ("C:\\data\\a.txt", "C:\\data") leaves "\\a.txt", and the step below
            // then gives "a.txt".
            relativePath = path.substring(basePath.length());
        }

        // Removes exactly one leading separator, either slash kind. A lone separator becomes "".
        if (relativePath.startsWith("\\") || relativePath.startsWith("/"))
        {
            if (relativePath.length() > 1)
            {
                relativePath = relativePath.substring(1);
            }
            else
            {
                relativePath = "";
            }
        }

        return relativePath;
    }

    /**
     * Lists the directory entries under the given path.
     *
     * @param provider BackupSetConfig
     * @param relativePath String
     * @param basePath String
     * @return the entries, or null if the listing fails
     */
    public static Collection listDirectory(BackupSetConfig provider, String relativePath, String basePath)
    {
        // Returns null for a null provider or relative path, the same as for a failed listing.
        if (provider == null || relativePath == null)
        {
            return null;
        }

        try
        {
            // An empty provider base path marks the owner view. That view uses the caller's base
            // path and lists "ALL"; otherwise the provider's own base path is used.
            boolean isOwner = provider.getBasePath().equals("");
            return RestoreListCmd.listBackupFiles(ClientContext.getInstance(), relativePath, provider.getBackupSetId(),
                                                          isOwner ? basePath : provider.getBasePath(),
                                                          "DIR", isOwner ? "ALL" : "");
        }
        catch (Throwable t)
        {
            // Any Throwable is printed and turned into null, so callers must handle a null result.
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the directory entries under the given directory.
     *
     * @param provider  Backup set configuration.
     * @param file      the directory.
     * @return the entries, or null if file is not an existing directory.
     */
    public static Collection listDirectory(BackupSetConfig provider, BackupFile file)
    {
        if (file == null || !file.isDirectory())
        {
            return null;
        }
        // Lists by the directory's own path and base path.
        return listDirectory(provider, file.getPath(), file.getBasePath());
    }

    /**
     * Lists the directory entries under the given directory, using this node's provider.
     *
     * @param file      the directory.
     * @return the entries, or null if file is not an existing directory.
     */
    public Collection listChildren(BackupFile file)
    {
        if (file == null || !file.isDirectory())
        {
            return null;
        }
        // Same as the static form, but with this node's provider.
        return listDirectory(provider, file.getPath(), file.getBasePath());
    }

    /**
     * Collects the BackupFile items under a path into a list.
     *
     * @param provider Backup set configuration
     * @param list  List of BackupFile to be returned.
     * @param fullPath  Path under which all BackupFile to be collected.
     * @param start  Index of the first BackupFile to be collected.
     * @param number  Maximum number of BackupFile to be collected.
     * @param filter If not null, only files pass this filter is included in list.
     * @param basePath base path of the items.
     * @return the count returned by the listing, 0 on failure.
     */
    protected int collectFromPath(BackupSetConfig provider, List list, String fullPath,
                                  int start, int number, FileFilter filter, String basePath)
    {
        // Missing arguments give 0, the same as an empty listing.
        if (provider == null || list == null || fullPath == null)
        {
            return 0;
        }

        try
        {
            // Same owner test as listDirectory: the caller's base path is used only when the
            // provider's base path is empty.
            boolean isOwner = provider.getBasePath().equals("");
            return RestoreListCmd.listFilesInto(ClientContext.getInstance(), list, fullPath, provider.getBackupSetId(),
                                                        isOwner ? basePath : provider.getBasePath(),
                                                        start, number, "ALL", filter,
                                                        isOwner ? "ALL" : "");
        }
        catch (Throwable t)
        {
            // Failures are swallowed and give 0, which cannot be told apart from an empty folder.
            return 0;
        }
    }

    /**
     * Collects the children of a folder into a list. A restricted folder is only listed when
     * its backup set is available and enabled.
     *
     * @param file the folder.
     * @param start  The first entry index in the folder to be added.
     * @param number  Maximum number of children file nodes to be copied to list.
     * @param filter  Only collect files that pass this filter.
     *
     * @return the count returned by the listing, 0 if nothing was collected.
     */
    protected int collectItems(BackupSetConfig provider, List list, BackupFile file, int start, int number, FileFilter filter)
    {
        if (file != null && file.isDirectory())
        {
            if (file.isRestricted())
            {
                // A restricted folder is listed only when the profile has its backup set and that
                // set is enabled.
                BackupSet backupSet = provider == null ? null
                        : ClientContext.getInstance().getProfile().getBackupSet(provider.getBackupSetId());
                if (backupSet == null || !backupSet.isEnabled())
                {
                    return 0;
                }
            }

            return collectFromPath(provider, list, file.getPath(), start, number, filter, file.getBasePath());
        }
        // A null file or a non-directory has no children to collect.
        return 0;
    }

    /**
     * Sets whether children are visible, for this node and all its descendant provider nodes.
     * @param v boolean
     */
    public void setChildrenVisible(boolean v)
    {
        // Recurses only through ProviderTreeNode children. A child of another type ends the
        // descent on its branch, and its own children are left unchanged.
        childrenVisible = v;
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++)
        {
            TreeNode tn = getChildAt(i);
            if (!(tn instanceof ProviderTreeNode))
            {
                continue;
            }

            ((ProviderTreeNode) tn).setChildrenVisible(v);
        }
    }
}
