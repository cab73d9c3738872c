/*
 * Wraps a backup file as a tree node and links it to a Destination held in connection. The
 * constructor marks the node deleted when the file does not exist. A key made from the file's
 * attributes is passed to the destination for the add, has, flag, lock, unlock and missing checks.
 * Children come one page at a time, either from a server listing through RestoreCommand or, for
 * nodes without a backup file, from children already attached. The static helpers list directories
 * and cut a reference prefix off a path.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>A tree node whose user object is a backup file.</p>
 */
public abstract class BackupTreeNode extends BaseTreeNode
{
    /**
     * Set only by the file constructor, so nodes built with the no-argument constructor are never
     * deleted.
     */
    protected boolean deleted = false;
    protected String deletedText = "";

    /**
     * While this is null, the key methods do nothing or return false, and the server listing gives
     * 0 children because listAllMatching rejects a null server.
     */
    protected Destination connection = null;

    public BackupTreeNode()
    {
        super();
    }

    public BackupTreeNode(BackupFile file)
    {
        super(file);

        // A null file leaves the node not deleted; only a non-null file whose exists() is false
        // marks it.
        deleted = file != null && !file.exists();

        if (deleted)
        {
            // The label comes from the UI resources under "DELETED" and stays "" for files that
            // exist.
            deletedText = UIResources.UI.getString("DELETED");
        }
    }


    /**
     * <p>Returns the key of the backup file in this node, or <code>null</code>
     * if the user object is not a backup file.</p>
     */
    protected final String getKey()
    {
        if (userObject != null && userObject instanceof BackupFile)
        {
            BackupFile bf = (BackupFile)userObject;

            // The key joins full path, backup job, last-modified value and size with no separator;
            // for example path "/a", job "J", time 5 and size 10 give "/aJ510".
            return bf.getFullPath() + bf.getBackupJob() + bf.getLastModified() + bf.getSize();
        }
        else
        {
            return null;
        }
    }

    protected final String getDeletedText()
    {
        // Maps both null and "" to "", so callers can append the result without a check.
        return deletedText != null && !"".equals(deletedText) ? deletedText : "";
    }

    protected final void addKey()
    {
        String key = getKey();

        // The same guard starts every key method: without a connection or a non-empty key the
        // destination is not called.
        if (connection == null || key == null || "".equals(key)) { return; }

        try
        {
            // Any exception from the destination is swallowed, so a caller cannot tell whether the
            // key was recorded; unlockKey and lockKey behave the same way.
            connection.addKey(key);
        }
        catch (Exception t)
        {
            // ignored
        }
    }

    protected final boolean hasKey()
    {
        String key = getKey();

        if (connection == null || key == null || "".equals(key)) { return false; }

        // Unlike the add, lock and unlock calls, this call has no try block, so an exception from
        // the destination reaches the caller.
        return connection.hasKey(key);
    }

    protected final boolean isKeyFlagged()
    {
        String key = getKey();

        if (connection == null || key == null || "".equals(key)) { return false; }

        return connection.isKeyFlagged(key);
    }

    protected final void unlockKey()
    {
        String key = getKey();

        if (connection == null || key == null || "".equals(key)) { return; }

        try
        {
            connection.unlockKey(key);
        }
        catch (Exception t)
        {
            // ignored
        }
    }

    protected final void lockKey()
    {
        String key = getKey();

        if (connection == null || key == null || "".equals(key)) { return; }

        try
        {
            connection.lockKey(key);
        }
        catch (Exception t)
        {
            // ignored
        }
    }


    /**
     * <p>Adds one page of child nodes to <code>out</code> and returns the
     * count reported by the listing.</p>
     */
    public int listChildren(Collection out, int page, int size)
    {
        return listChildrenFiltered(out, page, size, null);
    }

    /**
     * <p>Adds one page of child nodes to <code>out</code>, listed with the
     * given options, and returns the count reported by the listing.</p>
     */
    public int listChildrenFiltered(Collection out, int page, int size,
                                    RestoreOptions filter)
    {
        // Page and size must each be positive or -1; anything else, or a null collection, adds
        // nothing and returns 0.
        if (out == null || page == 0 || page < -1 || size == 0 || size < -1)
        {
            // error condition: invalid input arguments
            return 0;
        }

        if (!(userObject instanceof BackupFile))
        {
            // Nodes without a backup file page through their existing children only when
            // staticChildren is set; otherwise they report no children.
            return staticChildren ? listChildPage(out, page, size) : 0;
        }

        int available = 0;

        ArrayList list = new ArrayList();
        // The listing fills list with raw entries and returns its own count, which can differ from
        // the number of entries in this page.
        available = listChildrenOf(connection, list, (BackupFile)userObject, page, size, filter);

        Object node = null;

        for (int i = 0; i < list.size(); i++)
        {
            // Each entry is wrapped by createChildNode with false and added to out in listing
            // order.
            node = createChildNode(list.get(i), false);
            out.add(node);
        }

        return available;
    }

    /**
     * <p>Adds one page of the existing child nodes to <code>out</code>.
     * A page of -1 means the last page; a size of -1 means all children.</p>
     */
    protected final int listChildPage(Collection out, int page, int size)
    {
        if (out == null || page == 0 || page < -1 || size == 0 || size < -1)
        {
            // error condition: invalid input arguments
            return 0;
        }

        // Works only on children already attached to this node; nothing is fetched from the
        // server.
        int count = getChildCount();

        if (count == 0)
        {
            // no more child nodes to add
            return 0;
        }

        if (size == -1)
        {
            // A size of -1 turns all children into one page, so a page of -1 then resolves to page
            // 1.
            size = count;
        }

        if (page == -1)
        {
            // Finds the last page by rounding up: 7 children with size 3 give 7 / 3 = 2, and the
            // remainder 1 raises it to page 3.
            page = count / size;

            if ((count % size) > 0)
            {
                page++;
            }
        }

        int current = 0;
        int added = 0;

        // Copies indexes (page - 1) * size up to page * size - 1, cut off at count; page 3, size 3
        // and 7 children copy only index 6, and a page past the end copies nothing.
        for (current = (page - 1) * size; current < count && current < page * size; current++)
        {
            out.add(getChildAt(current));
            added++;
        }

        // Returns the number of children actually added, unlike listChildrenFiltered, which
        // returns the listing's count.
        return added;
    }


    public final boolean isDeleted()
    {
        return deleted;
    }

    public final boolean isExistingOnServer()
    {
        String key = getKey();

        if (connection == null || key == null || "".equals(key)) { return false; }

        // True unless the destination reports the key as missing; with no connection or key the
        // answer is false.
        return !connection.isMissingKey(key);
    }


    public static final String relativePath(String path, String withReference)
    {
        // A blank path, or one equal to the reference, has an empty relative path.
        if (path == null || "".equals(path) || path.equals(withReference))
        {
            // input: path is blank or identical to withReference
            // output: "" (relative path is blank)
            return "";
        }

        String relative = path;

        if (withReference != null && !"".equals(withReference))
        {
            // The reference is matched as a plain string prefix; a path outside it comes back
            // unchanged.
            if (!path.startsWith(withReference))
            {
                // input: path is neither identical to nor a subset of reference
                // output: path itself
                return path;
            }

            relative = path.substring(withReference.length());
        }

        // Removes one leading separator of either kind; for example path "/data/x" with reference
        // "/data" leaves "/x", then "x".
        if (relative.startsWith("\\") || relative.startsWith("/"))
        {
            if (relative.length() > 1)
            {
                relative = relative.substring(1);
            }
            else
            {
                // A remainder made of a single separator becomes "".
                relative = "";
            }
        }

        return relative;
    }

    public static Collection listDirectory(Destination server, String path)
    {
        // Missing arguments give null, not an empty collection, so callers must check for null.
        if (server == null || path == null) { return null; }

        Collection list = null;

        try
        {
            // Lists in "DIR" mode; runtime exceptions and errors pass through unchanged, and
            // checked throwables are wrapped in a RuntimeException.
            list = RestoreCommand.listBackupFiles(ClientContext.getCurrent(),
                                                  path,
                                                  server.getBackupSetId(),
                                                  server.getId(),
                                                  "DIR");
        }
        catch (RuntimeException ex) { throw ex; }
        catch (Error e) { throw e; }
        catch (Throwable t) { throw new RuntimeException(t); }

        return list;
    }

    public static Collection listItemDirectory(Destination server, BackupFile bf)
    {
        // Files and null give null; only directories are listed, through the given server.
        if (bf == null || bf.isFile()) { return null; }

        return listDirectory(server, bf.getFullPath());
    }

    public Collection listDirectoryOf(BackupFile bf)
    {
        if (bf == null || bf.isFile()) { return null; }

        // The same as listItemDirectory, but it uses this node's own connection.
        return listDirectory(connection, bf.getFullPath());
    }

    protected static int listAllMatching(Destination server,
                                         List list,
                                         String path,
                                         int page,
                                         int size,
                                         RestoreOptions filter)
    {
        // Returns 0 for missing arguments; a failure of the listing is thrown.
        if (server == null || list == null || path == null) { return 0; }

        try
        {
            // Lists in "ALL" mode and passes page, size and filter straight through; list is
            // filled by the call and the returned count comes from the listing.
            return RestoreCommand.listBackupFilesMatching(ClientContext.getCurrent(),
                                                          list,
                                                          path,
                                                          server.getBackupSetId(),
                                                          server.getId(),
                                                          page,
                                                          size,
                                                          "ALL",
                                                          filter);
        }
        catch (RuntimeException ex) { throw ex; }
        catch (Error e) { throw e; }
        catch (Throwable t) { throw new RuntimeException(t); }
    }

    protected int listChildrenOf(Destination server,
                                 List list,
                                 BackupFile bf,
                                 int page,
                                 int size,
                                 RestoreOptions filter)
    {
        // A file, or no file, has no children, so no listing is requested.
        if (bf == null || bf.isFile()) { return 0; }

        return listAllMatching(server, list, bf.getFullPath(), page, size, filter);
    }
}
