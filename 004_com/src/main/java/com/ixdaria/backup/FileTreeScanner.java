/*
 * Walks a backup session directory and builds a tree of nodes that mirrors it. scanRoot locates
 * the session directory under the backup set's destination, prepares the FileScanner and then
 * recurses: each subdirectory becomes a child FileTreeScanner node, and each readable file becomes
 * a FileEntry in the node of the directory holding it. Node and entry names are paths relative to
 * the session directory, files taking theirs from the original path the scanner recorded.
 * Unreadable or missing paths are logged as warnings, locally and to the server, and skipped,
 * while the inherited cancelled flag stops the walk early.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class FileTreeScanner extends LocalFileTree
{
    /**
     * Shared message resource the log calls use to build message text from keys such as
     * "BS_ACCESS_DENIED".
     */
    private static ObcRes res = ObcConfig.getRes();

    /**
     * Only the instance whose scanRoot runs uses its scanner; prepare must be called on it before
     * listEntries and getEntry, and the child nodes built during the walk never use theirs.
     */
    private FileScanner scanner = new FileScanner();
    /**
     * Both directory and file names strip this path plus one separator character, so every scanned
     * path has to lie under the session directory.
     */
    private String sessionDirPath;
    private ObcConfig context;

    public FileTreeScanner(SftIndexFile job, ObcConfig context, BackupSetEvent event)
    {
        this(job, "", context, event);
    }

    public FileTreeScanner(SftIndexFile job, String name, ObcConfig context, BackupSetEvent event)
    {
        super(job, name, event);
        this.context = context;
    }

    public final FileTreeScanner scanRoot(BackupSet bs,
                                          long zipSize)
    {
        // Clears an earlier cancel so a new scan can run.
        cancelled = false;

        // The log listener is attached only while the scan runs; the finally block removes it on
        // success, failure or cancel.
        event.addListener(logListener);

        try
        {
            // The tree hangs off a new node named "ROOT" that shares this scanner's store, context
            // and event, not off this instance.
            FileTreeScanner root = new FileTreeScanner(getStore(),
                                                       "ROOT",
                                                       context,
                                                       event);

            // The session directory is the backup destination joined with the session id.
            File s3SessionIdDir = new File(bs.getBackupDestination(), bs.getSessionId());

            scanner.prepare(s3SessionIdDir, zipSize, true);
            sessionDirPath = s3SessionIdDir.getAbsolutePath();

            // If the scan is cancelled part way, the partly built tree is still returned.
            scanRecursive(s3SessionIdDir, root, bs, zipSize);
            return root;
        }
        catch (Exception e)
        {
            // Any exception is logged as an error and turned into a null result, so callers get
            // null rather than an exception.
            event.fireLogErrorEvent(res.jma(e.getMessage()));
            return null;
        }
        finally
        {
            event.removeListener(logListener);
        }
    }

    private final void scanRecursive(File currentDir,
                                     BackupNode parent,
                                     BackupSet bs,
                                     long zipSize)
                throws IOException
    {
        // Checked on every call, so a cancel stops the walk at the next step without removing
        // nodes already added.
        if (cancelled)
        {
            return;
        }

        String path = currentDir.getAbsolutePath();

        // An unreadable path is warned about locally and to the server, and nothing below it is
        // visited.
        if (!currentDir.canRead())
        {
            String msg = res.mma("BS_ACCESS_DENIED", currentDir.getAbsolutePath());
            event.fireLogWarnEvent(msg);
            event.fireLogServerWarnEvent(msg);
            return;
        }

        // A path that is a file goes straight into the current parent node as an entry.
        if (currentDir.isFile())
        {
            addFile(currentDir, parent, bs);
        }
        else if (currentDir.isDirectory())
        {
            if (!currentDir.exists())
            {
                String msg = res.mma("BS_FILE_DOES_NOT_EXIST", path);
                event.fireLogWarnEvent(msg);
                event.fireLogServerWarnEvent(msg);
                return;
            }

            Collection entries = scanner.listEntries(currentDir, zipSize);

            for(Iterator it = entries.iterator(); it.hasNext(); )
            {
                // Each listed entry is visited through its link file rather than the entry itself.
                File file = ((PathEntry)it.next()).getLinkFile();

                if (file.isFile())
                {
                    // Files get no node of their own; they are added to the directory node that
                    // listed them.
                    scanRecursive(file, parent, bs, zipSize);
                }
                else if (file.isDirectory())
                {
                    // The name is the path relative to the session directory, passed through
                    // restoreDrivePath; e.g. session directory /dest/S1 and directory
                    // /dest/S1/C/data give "C/data" before that call.
                    String name = restoreDrivePath(file.getAbsolutePath().substring(sessionDirPath.length()+1));
                    FileTreeScanner subDir = new FileTreeScanner(getStore(),
                                                                 name,
                                                                 context,
                                                                 event);
                    // The child is attached before it is filled, so a cancel during its recursion
                    // leaves it in the tree partly filled.
                    parent.addDir(subDir);
                    scanRecursive(file, subDir, bs, zipSize);
                }
            }
        }
    }

    private final void addFile(File file,
                               BackupNode node,
                               BackupSet bs)
                throws IOException
    {
        if (cancelled)
        {
            return;
        }

        String path = file.getAbsolutePath();
        // The record name comes from the entry's original path, which must also begin with
        // sessionDirPath.
        String restorablePath = scanner.getEntry(path).getOriginalPath();

        // A missing or non-regular file is only warned about; the method goes on to the read
        // check.
        if (!file.exists() || !file.isFile())
        {
            event.fireLogWarnEvent("File expected");
        }

        // Unreadable files are reported under their original path and left out of the tree.
        if (!file.canRead())
        {
            event.fireLogWarnEvent(res.mma("BS_ACCESS_DENIED", restorablePath));
            event.fireLogServerWarnEvent(res.mma("BS_ACCESS_DENIED", restorablePath));
            return;
        }

        // The entry is named after its original path but keeps the visited file object, so the
        // tree shows where the file came from.
        String name = restoreDrivePath(restorablePath.substring(sessionDirPath.length()+1));
        node.addFile(new FileEntry(file, name));
    }

}
