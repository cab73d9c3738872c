/*
 * Builds a tree of backup nodes for one backup set by walking its directory on disk. buildTree
 * first rolls the directory forward to a timestamp, then addEntries recurses: files are added to
 * the node of the directory that holds them, and each subdirectory gets its own child node named
 * by its path relative to the set's root. Unreadable or missing entries are reported as warnings
 * and skipped, and the walk returns early once aborted is set. Any failure is logged as an error
 * and yields null instead of a tree.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

public class DirectoryBackupNode extends DirectoryList
{
    private DirectoryCleaner fileHelper = new DirectoryCleaner();

    /**
     * Absolute path of the set's directory, set in buildTree before the walk; names are made
     * relative by dropping this prefix plus one separator character.
     */
    private String rootPath;

    private BackupContext options;

    public DirectoryBackupNode(SftIndexFile directory, BackupContext options, BackupSetEvent backupEvent)
    {
        this(directory, "", options, backupEvent);
    }

    public DirectoryBackupNode(SftIndexFile directory, String name, BackupContext options, BackupSetEvent backupEvent)
    {
        super(directory, name, backupEvent);
        this.options = options;
    }

    public final DirectoryBackupNode buildTree(BackupSet set, long timestamp)
    {
        // aborted is cleared so an earlier stop does not carry over; the listener is attached only
        // while walking, and the finally block detaches it on every exit.
        this.aborted = false;
        this.backupEvent.addListener(treeListener);

        try
        {
            // The tree hangs under a fresh node named ROOT; this object drives the walk and holds
            // rootPath.
            final DirectoryBackupNode root = new DirectoryBackupNode(getDirectory(), "ROOT", options, backupEvent);
            final File directory = new File(set.getBaseDirectory(), set.getRelativePath());
            fileHelper.rollForward(directory, timestamp, true);
            rootPath = directory.getAbsolutePath();

            addEntries(directory, root, set, timestamp);
            return root;
        }
        catch (Exception t)
        {
            // The exception's message is used as a message key; after logging, null is returned,
            // so callers must check for it.
            final String msg = messages.getMessage(t.getMessage());
            this.backupEvent.fireLogErrorEvent(msg);
            return null;
        }
        finally
        {
            this.backupEvent.removeListener(treeListener);
        }
    }

    private final void addEntries(final File current, final FileListNode parent, final BackupSet set, final long timestamp) throws IOException
    {
        if (aborted)
        {
            return;
        }

        final String currentPath = current.getAbsolutePath();
        // Readability is checked before the file or directory test, so an unreadable entry of
        // either kind is warned about and skipped.
        if (!current.canRead())
        {
            final String message = messages.getMessage("BS_ACCESS_DENIED", current.getAbsolutePath());
            this.backupEvent.fireLogWarnEvent(message);
            backupEvent.fireLogServerWarnEvent(message);
            return;
        }

        if (current.isFile())
        {
            this.addSingleFile(current, parent, set);
        }
        else if (current.isDirectory())
        {
            if (!current.exists())
            {
                final String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", currentPath);
                this.backupEvent.fireLogWarnEvent(message);
                backupEvent.fireLogServerWarnEvent(message);
                return;
            }

            Iterator it = fileHelper.listFiles(current, timestamp).iterator();
            while (it.hasNext())
            {
                final VersionedFile file = (VersionedFile) it.next();
                final File child = file.getFile();
                // Files stay under the current parent node; only directories open a new level.
                if (child.isFile())
                {
                    addEntries(child, parent, set, timestamp);
                }
                else if (child.isDirectory())
                {
                    // For example, with root /data/set and child /data/set/a/b, the substring is
                    // a/b before decodeRootPath is applied.
                    final String childName = decodeRootPath(child.getAbsolutePath().substring(rootPath.length() + 1));
                    final DirectoryBackupNode childDirectory = new DirectoryBackupNode(getDirectory(), childName, options, backupEvent);
                    parent.addChild(childDirectory);
                    addEntries(child, childDirectory, set, timestamp);
                }
            }
        }
    }

    private final void addSingleFile(final File current, final FileListNode fileOwner, final BackupSet set) throws IOException
    {
        if (aborted)
        {
            return;
        }

        final String currentPath = current.getAbsolutePath();
        final String fileName = fileHelper.parseFileName(currentPath).getPath();
        // This warning does not stop the method; only the readability check below returns early.
        if (!current.exists() || !current.isFile())
        {
            backupEvent.fireLogWarnEvent("File expected");
        }

        if (!current.canRead())
        {
            backupEvent.fireLogWarnEvent(messages.getMessage("BS_ACCESS_DENIED", fileName));
            backupEvent.fireLogServerWarnEvent(messages.getMessage("BS_ACCESS_DENIED", fileName));
            return;
        }

        // The same prefix cut as for directories gives the root-relative name stored with the
        // file.
        final String encodedFileName = decodeRootPath(fileName.substring(rootPath.length() + 1));
        fileOwner.addFile(new FileCache(current, encodedFileName));
    }
}
