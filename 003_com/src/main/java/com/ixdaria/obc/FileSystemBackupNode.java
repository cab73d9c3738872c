/*
 * Builds a tree of backup nodes for one backup set by walking its directory, after rolling it
 * forward to a timestamp. addEntries recurses from the set's directory: files join the node of the
 * directory that holds them, and each subdirectory becomes a child node named by its path relative
 * to the root. Missing entries and unreadable directories or files are warned about and skipped,
 * and .nsf files are left out unless the backup plan enables them. Errors from the walk propagate
 * to the caller, and the tree listener is attached only while buildTree runs.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

public class FileSystemBackupNode extends DirectoryList
{
    private DirectoryCleaner fileHelper = new DirectoryCleaner();

    /**
     * Absolute path of the set's directory, set before the walk; relative names drop this prefix
     * plus one separator character.
     */
    private String rootPath;

    private BackupContext options;

    public FileSystemBackupNode(SftIndexFile directory, BackupContext options, BackupSetEvent backupEvent)
    {
        this(directory, "", options, backupEvent);
    }

    public FileSystemBackupNode(SftIndexFile directory, String name, BackupContext options, BackupSetEvent backupEvent)
    {
        super(directory, name, backupEvent);
        this.options = options;
    }

    public final FileSystemBackupNode buildTree(BackupSet set, long timestamp) throws IOException
    {
        // aborted is cleared so an earlier stop does not carry over; the finally block detaches
        // the listener on every exit.
        this.aborted = false;
        this.backupEvent.addListener(treeListener);

        try
        {
            final FileSystemBackupNode root = new FileSystemBackupNode(getDirectory(), "ROOT", options, backupEvent);
            final File directory = new File(set.getBaseDirectory(), set.getRelativePath());
            fileHelper.rollForward(directory, timestamp, true);
            rootPath = directory.getAbsolutePath();

            addEntries(directory, root, set, timestamp);
            return root;
        }
        catch (Exception t)
        {
            // The exception is rethrown unchanged, so the caller receives the failure and no tree
            // is returned.
            throw t;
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
        // Existence is checked first for any entry; readability is checked here only for
        // directories, and for files in addSingleFile.
        if (!current.exists())
        {
            final String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", currentPath);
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
            if (!current.canRead())
            {
                final String message = messages.getMessage("BS_ACCESS_DENIED", current.getAbsolutePath());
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
                    final FileSystemBackupNode childDirectory = new FileSystemBackupNode(getDirectory(), childName, options, backupEvent);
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
        // This warning does not stop the method; only the checks below return early.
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

        final BackupPlan plan = options.getBackupPlan();
        // The suffix test is case-insensitive, so FOO.NSF is skipped too when the plan's flag is
        // off; the warning names the file by its root-relative path.
        if (!plan.isLotusNotesEnabled() && fileName.toLowerCase().endsWith(".nsf"))
        {
            final String message = decodeRootPath(fileName.substring(rootPath.length() + 1));
            backupEvent.fireLogWarnEvent(messages.getMessage("BS_LOTUS_NOTES_NOT_ENABLED", message));
            backupEvent.fireLogServerWarnEvent(messages.getMessage("BS_LOTUS_NOTES_NOT_ENABLED", message));
            return;
        }

        // The same prefix cut as for directories gives the root-relative name stored with the
        // file.
        final String encodedFileName = decodeRootPath(fileName.substring(rootPath.length() + 1));
        fileOwner.addFile(new FileNode2(current, encodedFileName));
    }
}
