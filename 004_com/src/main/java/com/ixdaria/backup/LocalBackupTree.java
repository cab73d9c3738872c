/*
 * Builds a browsable tree of the latest backup records held in a local backup store. buildTree
 * opens the store for the set's session and lists its top-level "Current" records. addChildren
 * then walks each directory recursively, adding file and directory items to tree nodes. During the
 * build a BackupSetListener is registered on the event source; any file log event it receives sets
 * the static cancelled2 flag, and the record loops stop before their next record. The index store
 * is committed only after a build completes without exception.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class LocalBackupTree extends LocalFileTree
{

    public LocalBackupTree(SftIndexFile backupjob, BackupSetEvent backupsetevent)
    {
        // Chains with a default name of "", a length of 0 and an empty display name.
        this(backupjob, "", backupsetevent);
    }

    public LocalBackupTree(SftIndexFile backupjob, String s, BackupSetEvent backupsetevent)
    {
        this(backupjob, s, 0L, "", backupsetevent);
    }

    public LocalBackupTree(SftIndexFile backupjob, String s, long l, String s1, BackupSetEvent backupsetevent)
    {
        super(backupjob, s, l, s1, 0L, backupsetevent);
        // The listener is created per instance, but the flag it sets is static and shared by all
        // instances.
        treeListener = new BackupSetListener(this);
    }

    public final LocalFileTree buildTree(BackupSet backupset, String s)
        throws IOException
    {
        // Clearing the flag first keeps an earlier cancellation from ending this build. Because
        // the flag is static, a cancellation during one build also stops any build running at the
        // same time.
        cancelled2 = false;
        event.addListener(treeListener);
        try
        {
            LocalBackupTree localbackuptree = new LocalBackupTree(getStore(), "ROOT", event);
            File file = new File(s);
            File file1 = new File(file, backupset.getSessionId());
            BackupStore backupstore = new BackupStore(file.getAbsolutePath(), backupset.getSessionId(), backupset.getName3(), event);
            try
            {
                Collection collection = new Vector(10, 100);
                // An empty path lists the top-level records.
                collection = RestoreHelper.listLatestRecords(backupstore, "Current", "");
                // The flag is checked before each record, so a cancellation takes effect after the
                // current record's subtree is finished.
                for(Iterator iterator = collection.iterator(); iterator.hasNext() && !cancelled2;)
                {
                    Object obj = iterator.next();
                    BackupFile backupfile = (BackupFile)obj;
                    Log.debugTag("FileTreeLocal Roots", backupfile.getPath());
                    String s1 = backupfile.getLengthText();
                    // A missing or empty length is treated as 0, for example "" gives 0 and "1024"
                    // gives 1024. Non-numeric text throws NumberFormatException, which leaves
                    // through the finally blocks.
                    if(s1 == null || "".equals(s1))
                        s1 = "0";
                    long l = Long.parseLong(s1);
                    LocalBackupTree localbackuptree1 = new LocalBackupTree(store, backupfile.getPath(), l, backupfile.getDisplayName(), event);
                    localbackuptree.addFile(new FileItem(backupfile));
                    addChildren(backupstore, backupfile, localbackuptree1, backupset);
                }

            }
            finally
            {
                // The store is always closed, even when listing or parsing fails.
                backupstore.close();
            }
            // Commit is reached only when the build finishes without exception, including a build
            // that stopped early through cancellation.
            getStore().commit();
            return localbackuptree;
        }
        finally
        {
            // The listener is removed on every exit path, so events after the build cannot change
            // the flag.
            event.removeListener(treeListener);
        }
    }

    private final void addChildren(BackupStore backupstore, BackupFile backupfile, BackupNode backupnode, BackupSet backupset)
        throws IOException
    {
        // A status message is shown in the main window for every record visited.
        String s = messages3.getString("BS_LOCAL_BROWSING_DIR", backupfile.getLabel());
        event.fireShowMainWindowStatus(s);
        // A file record becomes a single item and has nothing to list.
        if(backupfile.isFile())
        {
            backupnode.addFile(new FileItem(backupfile));
        } else
        {
            Collection collection = new Vector(10, 100);
            collection = RestoreHelper.listLatestRecords(backupstore, "Current", backupfile.getPath());
            for(Iterator iterator = collection.iterator(); iterator.hasNext() && !cancelled2;)
            {
                Object obj = iterator.next();
                BackupFile backupfile1 = (BackupFile)obj;
                if(backupfile1.isFile())
                {
                    backupnode.addFile(new FileItem(backupfile1));
                } else
                {
                    String s1 = backupfile1.getPath();
                    String s2 = backupfile1.getLengthText();
                    if(s2 == null || "".equals(s2))
                        s2 = "0";
                    long l = Long.parseLong(s2);
                    LocalBackupTree localbackuptree = new LocalBackupTree(getStore(), s1, l, backupfile1.getDisplayName(), event);
                    backupnode.addFile(new FileItem(backupfile1));
                    addChildren(backupstore, backupfile1, localbackuptree, backupset);
                }
            }

            // The listing is cleared only after the loop, so an exception inside the loop leaves
            // it uncleared.
            collection.clear();
        }
    }

    public static final SftIndexFile createRootTree(File file)
        throws IOException
    {
        // Creates the backing index file for the given file with an empty root FileItem.
        return new SftIndexFile(file, "LocalBackupTree", new FileItem(), 15);
    }

    /**
     * Returns the value it stores so that callers can use it inline.
     */
    static final boolean setCancelled(boolean flag)
    {
        cancelled2 = flag;
        return flag;
    }

    private static final boolean debugEnabled;
    private LogEventListener treeListener;
    private static ObcRes messages3 = ObcConfig.getRes();
    private static boolean cancelled2 = false;
    protected static final Comparator nodeComparator = new ItemComparator();
    static 
    {
        // The debug setting is read once, when the class loads.
        debugEnabled = PlatformFlags.enabled;
    }

}
