/*
 * Compares two file trees level by level, a from side walked through RemoteFileTree nodes and a to
 * side walked through DirectoryList nodes, and fills the inherited new, updated and deleted file
 * lists, counts and total size. It also records which mailboxes appear, disappear or exist on both
 * sides. generateChangeFiles drives the run: it calls scanNewFiles, which also finds updated
 * items, then genDeletedFileList, and then logs mailbox and file summaries. The two walks share
 * currentMailboxPath, excludedPaths and the mailbox maps as mutable state, so scanNewFiles must
 * run first for its exclusions to apply. setMailboxState, if used, must be called before
 * generateChangeFiles because it replaces the maps the scan reads and writes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackupFileScanner extends BackupParams
{
    /**
     * Orders the mailbox names that sortedValues returns for the summary log.
     */
    protected Comparator comparator = new StringComparator(this);
    /**
     * Starts empty and is replaced by setMailboxState; generateChangeFiles removes from it every
     * key that is also in newMailboxes before logging its size and values.
     */
    protected HashMap existingMailboxes = new HashMap();
    /**
     * Keyed by the last path element of the mailbox path and valued by the record's status, as
     * filled by addNewMailbox; a repeated name overwrites the earlier entry.
     */
    protected HashMap newMailboxes = new HashMap();
    /**
     * Same layout as newMailboxes, filled by addDeletedMailbox during the deleted-files walk.
     */
    protected HashMap deletedMailboxes = new HashMap();

    /**
     * A field rather than a local, so a value set while visiting one record stays in force for its
     * siblings and for every recursive call until another mailbox record replaces it.
     */
    protected String currentMailboxPath = ""; // path of the mailbox currently being scanned

    /**
     * Starts at 0 and is changed here only by setMailboxState; once it is negative, addNewMailbox
     * throws and the record being scanned is skipped.
     */
    protected int mailboxQuota = 0;
    /**
     * Mailbox paths found on both sides; only the keys matter, and the values are empty strings.
     * Both addNewMailbox and addDeletedMailbox ignore any path found here.
     */
    private HashMap excludedPaths = new HashMap();

    /**
     * Only passes the set and event to BackupParams; the mailbox state keeps its defaults until
     * setMailboxState is called.
     */
    public BackupFileScanner(BackupSet backupSet, BackupSetEvent event, boolean test)
        throws BackupException
    {
        super(backupSet, event);
    }

    /**
     * Each phase is logged twice, once as an info event and once as a backup-log entry with an
     * empty value and index -1. The listener is removed in the finally block, so it is detached
     * even when a scan throws IOException. A cancel after the deleted-files phase skips all
     * summary logging.
     */
    public final void generateChangeFiles(FileListNode fromNode, FileListNode toNode)
        throws IOException
    {
        backupSetEvent.addListener(eventListener);

        try
        {
            String msg = (obcRes.getMessage("BS_GETTING_NEW_FILES_LIST"));
            backupSetEvent.fireLogInfoEvent(msg);

            // One entry object is reused for every log call, and all three of its fields are reset
            // before each fire.
            KeyValueEntry kv = new KeyValueEntry();

            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            // Updated items are also collected here, so the updated-files phase below only logs
            // its start and completion.
            scanNewFiles(fromNode, toNode);

            msg =
                (obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_NEW_FILES_LIST"), obcRes.getMessage("BS_COMPLETE")));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            msg = (obcRes.getMessage("BS_GETTING_UPDATED_FILES_LIST"));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);
            msg =
                (obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_UPDATED_FILES_LIST"), obcRes.getMessage("BS_COMPLETE")));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            msg = (obcRes.getMessage("BS_GETTING_DELETED_FILES_LIST"));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);
            // Runs after scanNewFiles so that excludedPaths is already filled and mailboxes
            // present on both sides are not reported as deleted.
            genDeletedFileList(fromNode, toNode);

            msg =
                (obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_GETTING_DELETED_FILES_LIST"), obcRes.getMessage("BS_COMPLETE")));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            if (cancelled) return;

            msg = obcRes.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Integer(mailboxQuota));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            // Example: existing keys {a, b} and new keys {b, c} leave existing as {a}, so the
            // logged count is 1.
            Iterator iterator = newMailboxes.entrySet().iterator();

            // a new mailbox is not counted as an existing one
            while (iterator.hasNext())
            {
                Map.Entry newMailbox = (Map.Entry)iterator.next();
                String key = (String)newMailbox.getKey();
                existingMailboxes.remove(key);
            }

            msg = obcRes.getMessage("BS_EXIST_MAILBOX");
            backupSetEvent.fireLogInfoEvent(msg + " = " + existingMailboxes.size());
            kv.key = msg + " = " + existingMailboxes.size();
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            // Logs the map values, not the keys, sorted with comparator.
            ArrayList list = sortedValues(existingMailboxes);
            for (int i = 0; i < list.size(); i++)
            {
                String mailbox = (String)list.get(i);

                backupSetEvent.fireLogInfoEvent(mailbox);
                kv.key = mailbox;
                kv.value = "";
                kv.index = -1;
                backupSetEvent.fireLogBackupEvent(kv);
            }

            msg = obcRes.getMessage("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            list = sortedValues(newMailboxes);
            for (int i = 0; i < list.size(); i++)
            {
                String mailbox = (String)list.get(i);

                backupSetEvent.fireLogInfoEvent(mailbox);
                kv.key = mailbox;
                kv.value = "";
                kv.index = -1;
                backupSetEvent.fireLogBackupEvent(kv);
            }

            msg = obcRes.getMessage("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            list = sortedValues(deletedMailboxes);
            for (int i = 0; i < list.size(); i++)
            {
                String mailbox = (String)list.get(i);

                backupSetEvent.fireLogInfoEvent(mailbox);
                kv.key = mailbox;
                kv.value = "";
                kv.index = -1;
                backupSetEvent.fireLogBackupEvent(kv);
            }

            // These counts add up entries from every recursive level of both walks.
            msg = obcRes.getMessage("MAIL_NEW_MAIL", new Integer(newFileCount));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);

            msg = obcRes.getMessage("MAIL_UPDATE_MAIL", new Integer(updatedFileCount));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);
            msg = obcRes.getMessage("MAIL_DELETE_MAIL", new Integer(deletedFileCount));
            backupSetEvent.fireLogInfoEvent(msg);
            kv.key = msg;
            kv.value = "";
            kv.index = -1;
            backupSetEvent.fireLogBackupEvent(kv);
        }
        finally
        {
            backupSetEvent.removeListener(eventListener);
        }
    }

    /**
     * For each to-side child, looks for a matching from-side child on the same level. Unmatched
     * records go to newFileList. Matched leaf records whose sizes differ go to updatedFileList.
     * When fromNode is null, every record below is new. If cancelled is set, it returns early and
     * the lists stay partly filled.
     */
    protected final void scanNewFiles(FileListNode fromNode, FileListNode toNode)
        throws IOException
    {
        if (cancelled)
        {
            return;
        }

        // periodically free memory during long scans
        if ((++gcCounter & 0x3f) == 0)
        {
            // (++gcCounter & 0x3f) is zero on every 64th call, for example at counts 64 and 128;
            // genDeletedFileList increments the same counter.
            System.gc();
            System.runFinalization();
        }

        Collection toRecords = toNode.listChildren();
        Collection fromRecords = null;

        // The from side is listed only when there is something to match; when fromNode is null,
        // fromRecords stays null, which marks everything at this level as new.
        if (fromNode != null && !toRecords.isEmpty())
        {
            fromRecords = fromNode.listChildren();
        }

        recLoop: for (Iterator it = toRecords.iterator(); it.hasNext();)
        {
            BackupFile toRec = (BackupFile)it.next();

            // Locked records are descended into through a DirectoryList and matched by
            // getFileName; all other records are leaf items matched by getType and getName4.
            if (toRec.isLocked())
            {
                DirectoryList toNext = new DirectoryList(toNode.getDirectory(), toRec.getFileName(), backupSetEvent);
                String fileName = toRec.getFileName();
                File f = new File(fileName);

                if (f.getParentFile() != null) // a mailbox
                {
                    // This is the only place currentMailboxPath changes, so records visited later
                    // keep the last value set.
                    if ("USER_TYPE".equals(toRec.getDatabaseType()))
                    {
                        currentMailboxPath = toRec.getPath();
                    }
                }

                // With no from side, the record is listed and then the walk recurses with null, so
                // its whole subtree is new.
                if (fromRecords == null)
                {
                    // A quota failure from addNewMailbox is logged as a warning and the record is
                    // skipped entirely: it is not listed, counted or recursed into.
                    try
                    {
                        if ("USER_TYPE".equals(toRec.getDatabaseType()))
                            addNewMailbox(currentMailboxPath, toRec);
                    }
                    catch (Exception e)
                    {
                        backupSetEvent.fireLogWarnEvent(e.getMessage());
                        continue;
                    }

                    newFileList.addEntry(fileName, toRec.getParent());
                    ++newDirectoryCount;

                    scanNewFiles(null, toNext);

                    continue;
                }

                // Only locked from-records can match, and the first one with an equal file name
                // wins.
                for (Iterator it2 = fromRecords.iterator(); it2.hasNext();)
                {
                    BackupFile fromRec = (BackupFile)it2.next();

                    if (!fromRec.isLocked())
                    {
                        continue;
                    }

                    String backupFileName = fromRec.getFileName();
                    if (fromRec.getFileName().equals(fileName))
                    {
                        if (f.getParentFile() != null && "USER_TYPE".equals(fromRec.getDatabaseType())) // a mailbox
                        {
                            // mailbox already backed up before, so it is not new
                            if (fromRec.getFileName().indexOf(currentMailboxPath) != -1)
                            {
                                // Marks the mailbox as present on both sides, which later stops
                                // addNewMailbox and addDeletedMailbox from reporting it.
                                excludedPaths.put(currentMailboxPath, "");
                            }
                        }

                        RemoteFileTree fromNext =
                            new RemoteFileTree(fromNode.getDirectory(), backupFileName, backupSetEvent);

                        // Recurses into the matched pair and then moves to the next to-record
                        // without listing this one.
                        scanNewFiles(fromNext, toNext);

                        continue recLoop;
                    }
                }

                // Reached only when no from-record matched, so this record and its whole subtree
                // are new.
                try
                {
                    if ("USER_TYPE".equals(toRec.getDatabaseType()))
                        addNewMailbox(currentMailboxPath, toRec);
                }
                catch (Exception e)
                {
                    backupSetEvent.fireLogWarnEvent(e.getMessage());
                    continue;
                }

                newFileList.addEntry(fileName, toRec.getParent());
                ++newDirectoryCount;

                scanNewFiles(null, toNext);
            }
            else
            {
                String fileName = toRec.getType();
                String name4 = toRec.getName4();

                // With no from side, every leaf is new and its getCreatedTime value is added to
                // totalBackupSize.
                if (fromRecords == null)
                {
                    newFileList.addEntry(fileName, toRec.getParent());
                    ++newFileCount;
                    totalBackupSize += toRec.getCreatedTime();

                    continue;
                }

                // Only active from-records are considered, and a match needs both getType and
                // getName4 to be equal.
                for (Iterator it2 = fromRecords.iterator(); it2.hasNext();)
                {
                    BackupFile fromRec = (BackupFile)it2.next();

                    if (!fromRec.isActive())
                    {
                        continue;
                    }

                    if (fromRec.getType().equals(fileName) && fromRec.getName4().equals(name4))
                    {
                        if (!fromRec.getDatabaseType().equals("IPM.Note")) // other items are compared by size
                        {
                            IdMapping.debug(new Long(fromRec.getSize()).toString(), new Long(toRec.getSize()).toString());
                            // Example: sizes 100 and 120 make the item updated, and its version,
                            // retention, modified time and description are copied from the
                            // from-record; equal sizes leave it out of every list. Matched
                            // IPM.Note items are never listed.
                            if (fromRec.getSize() != toRec.getSize())
                            {
                                toRec.setVersion(fromRec.getVersion());
                                toRec.setRetention(fromRec.getRetention());
                                toRec.setModifiedTime(fromRec.getModifiedTime());
                                toRec.setDescription(fromRec.getDescription());

                                updatedFileList.addEntry(fileName, toRec.getParent());
                                ++updatedFileCount;
                                totalBackupSize += toRec.getCreatedTime();
                            }
                        }
                        // A matched item is never added as new, whether or not it was updated.
                        continue recLoop;
                    }
                }

                newFileList.addEntry(fileName, toRec.getParent());
                ++newFileCount;
                totalBackupSize += toRec.getCreatedTime();
            }
        }
    }

    /**
     * The mirror of scanNewFiles: it walks the from-side children and lists those absent from the
     * to side in deletedFileList. It returns false when an unmatched locked record is a network
     * volume root that no longer exists, which ends the loop for that level. Recursive calls
     * ignore the result, so only that level is cut short. It returns true when cancelled or when
     * the loop finishes.
     */
    protected final boolean genDeletedFileList(FileListNode fromNode, FileListNode toNode)
        throws IOException
    {
        if (cancelled)
        {
            return true;
        }

        // periodically free memory during long scans
        if ((++gcCounter & 0x3f) == 0)
        {
            System.gc();
            System.runFinalization();
        }

        Collection fromRecords = fromNode.listChildren();
        Collection toRecords = null;

        // When toNode is null, toRecords stays null and every child at this level counts as
        // deleted.
        if (toNode != null && !fromRecords.isEmpty())
        {
            toRecords = toNode.listChildren();
        }

        recLoop: for (Iterator it = fromRecords.iterator(); it.hasNext();)
        {
            BackupFile fromRec = (BackupFile)it.next();

            if (fromRec.isLocked())
            {
                RemoteFileTree fromNext =
                    new RemoteFileTree(fromNode.getDirectory(), fromRec.getFileName(), backupSetEvent);
                String fileName = fromRec.getFileName();

                if (toRecords == null)
                {
                    File dir = new File(fileName);
                    // A UNC path, network drive or network directory whose volume root no longer
                    // exists is reported as a warning to both the local and server logs instead of
                    // being listed as deleted.
                    boolean iswinnw =
                        backupSetConfig.isUncPath(fileName) || backupSetConfig.isNetworkDrive(fileName)
                            || backupSetConfig.isNetworkDir(dir);

                    if (iswinnw && isVolumeRoot(fileName) && !dir.exists())
                    {
                        String msg = obcRes.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", fileName);
                        backupSetEvent.fireLogWarnEvent(msg);
                        backupSetEvent.fireLogServerWarnEvent(msg);
                        return false;
                    }

                    if (dir.getParentFile() != null) // a mailbox
                    {
                        if ("USER_TYPE".equals(fromRec.getDatabaseType()))
                            addDeletedMailbox(fileName, fromRec);
                    }

                    // Children are recorded before the record itself, so entries under a directory
                    // come before it in deletedFileList.
                    genDeletedFileList(fromNext, null);

                    deletedFileList.addEntry(fileName, fromRec.getParent());
                    ++deletedDirectoryCount;

                    continue;
                }

                // Only locked to-records can match, and only by an exact file name.
                for (Iterator it2 = toRecords.iterator(); it2.hasNext();)
                {
                    BackupFile toRec = (BackupFile)it2.next();

                    if (!toRec.isLocked())
                    {
                        continue;
                    }

                    String backupFileName = toRec.getFileName();

                    if (fromRec.getFileName().equals(backupFileName))
                    {
                        DirectoryList toNext =
                            new DirectoryList(toNode.getDirectory(), backupFileName, backupSetEvent);
                        genDeletedFileList(fromNext, toNext);

                        continue recLoop;
                    }
                }

                File dir = new File(fileName);
                boolean iswinnw =
                    backupSetConfig.isUncPath(fileName) || backupSetConfig.isNetworkDrive(fileName)
                        || backupSetConfig.isNetworkDir(dir);

                if (iswinnw && isVolumeRoot(fileName) && !dir.exists())
                {
                    String msg = obcRes.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", fileName);

                    backupSetEvent.fireLogWarnEvent(msg);
                    backupSetEvent.fireLogServerWarnEvent(msg);

                    return false;
                }

                if (dir.getParentFile() != null) // a mailbox
                {
                    if ("USER_TYPE".equals(fromRec.getDatabaseType()))
                        addDeletedMailbox(fileName, fromRec);
                }

                genDeletedFileList(fromNext, null);

                deletedFileList.addEntry(fileName, fromRec.getParent());
                ++deletedDirectoryCount;

            }
            else
            {
                // Leaf items are matched by getType alone, whereas scanNewFiles also compares
                // getName4.
                String fileName = fromRec.getType();

                if (toRecords == null)
                {
                    // As defined below, this returns true, so every unmatched leaf is listed.
                    if (!shouldTrackDeletes())
                    {
                        continue;
                    }

                    deletedFileList.addEntry(fileName, fromRec.getParent());
                    ++deletedFileCount;

                    continue;
                }

                for (Iterator it2 = toRecords.iterator(); it2.hasNext();)
                {
                    BackupFile toRec = (BackupFile)it2.next();

                    if (!toRec.isActive())
                    {
                        continue;
                    }

                    if (toRec.getType().equals(fileName))
                    {
                        continue recLoop;
                    }
                }

                if (shouldTrackDeletes())
                {
                    deletedFileList.addEntry(fileName, fromRec.getParent());
                    ++deletedFileCount;
                }
            }
        }

        return true;
    }

    /**
     * Returns true unconditionally, and because it is final, subclasses cannot turn off tracking
     * of deleted leaves.
     */
    protected final boolean shouldTrackDeletes()
    {
        return true;
    }

    /**
     * An empty path records nothing. Otherwise the mailbox is recorded only when the record's path
     * starts with the given path and that path is not excluded, and a negative quota throws
     * instead. Example: path a/box with record path a/box/item stores the key box with the
     * record's status.
     */
    private final void addNewMailbox(String path, BackupFile toRec)
        throws Exception
    {
        if ("".equals(path))
        {
            return;
        }

        if (toRec.getPath().startsWith(path)) // use this path for check mailbox name
        {
            if (excludedPaths.containsKey(path))
                return;

            if (mailboxQuota < 0)
            {
                throw new Exception(obcRes.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", path));
            }

            File f = new File(path);

            newMailboxes.put(f.getName(), toRec.getStatus()); // name of mail box, is not a file name
        }
    }

    /**
     * Stores the caller's maps by reference, so the removals made in generateChangeFiles and the
     * puts made in scanNewFiles change the caller's maps too.
     */
    public final void setMailboxState(HashMap excludedPaths, HashMap mailboxes, int mailboxQuota)
    {
        this.excludedPaths = excludedPaths;
        this.existingMailboxes = mailboxes;
        this.mailboxQuota = mailboxQuota;
    }

    /**
     * Unlike addNewMailbox, it receives the record's own file name as the path and makes no prefix
     * or quota check; a repeated name overwrites the earlier entry.
     */
    private final void addDeletedMailbox(String path, BackupFile fromRec)
    {
        if ("".equals(path))
        {
            return;
        }

        if (excludedPaths.containsKey(path))
            return;

        File f = new File(path);

        deletedMailboxes.put(f.getName(), fromRec.getStatus()); // name of mail box, is not a file name
    }

    /**
     * Every value must be a String, or the cast throws ClassCastException. An empty map gives an
     * empty list, and duplicate values are kept.
     */
    public final ArrayList sortedValues(HashMap map)
    {
        ArrayList values = new ArrayList(map.size());

        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext())
        {
            values.add((String)((Map.Entry)iterator.next()).getValue());
        }

        Collections.sort(values, comparator);
        return values;
    }

}
