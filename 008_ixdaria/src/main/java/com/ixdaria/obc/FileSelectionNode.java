/*
 * Holds one node of a backup selection in one of three kinds: a root over a backup session, a
 * normal node over an object item, or an extend node over a bare path. Each node keeps two
 * parallel sets of state, one for full and one for delta backups, each with a stored entry, an
 * entries list, a pending list, and loaded and sealed flags. resolveEntry turns the node into a
 * BackupFileEntry through the factory. restoreVddkEntry orders a VDDK disk's pending entries into
 * a chain and creates a new delta on top of it. The static helpers and marker constructors at the
 * end give SelectionTree access to the private members.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkChainEntry;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFailureException;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FileSelectionNode
{
    /**
     * One of "root", "normal" or "extend", set by the constructor that built the node; getPath,
     * resolveEntry and matchesFilter branch on it.
     */
    private String kind;
    private BackupSession backupSet;
    /**
     * The object the node stands for. A root or extend node starts without one, and setItem can
     * attach one to a node of any kind.
     */
    private ObjectRef item;
    /**
     * Read only by extend nodes; getPath ignores it for the other kinds.
     */
    private String path;
    private boolean enabled;
    /**
     * From here on the fields come in full/delta pairs: sealed and sealedDeep, fullEntry and
     * deltaEntry, loaded and loadedDelta, fullList and deltaList, fullPending and deltaPending.
     * Each accessor that takes a boolean delta picks the delta twin when it is true.
     */
    private boolean sealed;
    private BackupFileEntry fullEntry;
    private boolean loaded;
    private ArrayList fullList;
    private ArrayList fullPending;
    private boolean sealedDeep;
    private BackupFileEntry deltaEntry;
    private boolean loadedDelta;
    private ArrayList deltaList;
    private ArrayList deltaPending;
    private final EntryFactory factory;

    /**
     * Builds a root node over a backup session; its children are the session's root items and its
     * path reads as empty.
     */
    private FileSelectionNode(EntryFactory factory, BackupSession backupSet)
    {
        this.factory = factory;
        path = "";
        enabled = true;
        sealed = false;
        loaded = false;
        fullList = new ArrayList();
        fullPending = new ArrayList();
        sealedDeep = false;
        loadedDelta = false;
        deltaList = new ArrayList();
        deltaPending = new ArrayList();
        kind = "root";
        this.backupSet = backupSet;
    }

    /**
     * Builds a normal node whose path, title and children all come from the item.
     */
    private FileSelectionNode(EntryFactory factory, ObjectRef item)
    {
        this.factory = factory;
        path = "";
        enabled = true;
        sealed = false;
        loaded = false;
        fullList = new ArrayList();
        fullPending = new ArrayList();
        sealedDeep = false;
        loadedDelta = false;
        deltaList = new ArrayList();
        deltaPending = new ArrayList();
        kind = "normal";
        this.item = item;
    }

    /**
     * Builds an extend node identified by a bare path; with no item and no session, getChildren
     * returns null until setItem attaches an item.
     */
    private FileSelectionNode(EntryFactory factory, String path)
    {
        this.factory = factory;
        this.path = "";
        enabled = true;
        sealed = false;
        loaded = false;
        fullList = new ArrayList();
        fullPending = new ArrayList();
        sealedDeep = false;
        loadedDelta = false;
        deltaList = new ArrayList();
        deltaPending = new ArrayList();
        kind = "extend";
        this.path = path;
    }

    public String getKind()
    {
        return kind;
    }

    public ObjectRef getItem()
    {
        return item;
    }

    public void setItem(ObjectRef item)
    {
        this.item = item;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * An item takes precedence over the session, so a root node given an item lists the item's
     * children. With neither, the null result tells SelectionTree.loadChildren there is nothing to
     * add.
     */
    private Collection getChildren()
    {
        if (item != null)
            return item.getChildItems();
        if (backupSet != null)
            return backupSet.getRootItems();
        else
            return null;
    }

    /**
     * Only extend and normal nodes have a path. A root node, or a normal node whose item was
     * cleared with setItem(null), reads as empty. An extend node keeps its own path even after an
     * item is attached.
     */
    public String getPath()
    {
        if (kind.equals("extend"))
            return path;
        if (kind.equals("normal"))
        {
            if (item != null)
                return item.getPath();
        }
        return "";
    }

    public String getTitle()
    {
        if (item != null)
            return item.getTitle();
        else
            return "";
    }

    public String getName()
    {
        if (item != null)
            return item.getTypeName();
        else
            return "";
    }

    public boolean isFileItem()
    {
        if (item instanceof FileItem)
            return true;
        else
            return false;
    }

    public boolean isVmItem()
    {
        if (item instanceof VirtualMachine2)
            return true;
        else
            return false;
    }

    public boolean isPlainItem()
    {
        if (item instanceof PlainBackupItem)
            return true;
        else
            return false;
    }

    public boolean isVddkItem()
    {
        if (item instanceof VddkDiskFile)
            return true;
        else
            return false;
    }

    /**
     * Each VM helper here does nothing, or returns false, when the item is not a VirtualMachine2.
     */
    public void prepareVm()
        throws VddkException
    {
        if (item instanceof VirtualMachine2)
            ((VirtualMachine2)item).prepare();
    }

    public void releaseVm()
    {
        if (item instanceof VirtualMachine2)
            ((VirtualMachine2)item).release();
    }

    private void releaseVddk()
    {
        if (item instanceof VddkDiskFile)
            ((VddkDiskFile)item).isEnabled();
    }

    public boolean hasPendingVm()
    {
        if (item instanceof VirtualMachine2)
            return ((VirtualMachine2)item).isPending();
        else
            return false;
    }

    /**
     * Builds a fresh BackupFileEntry on each call without storing it. A node whose item is a
     * FileItem gets an entry carrying a FileDeltaInfo snapshot, a normal node gets one built from
     * its item, and any other node gets one built from its path. The backupSet parameter shadows
     * the field, so the session used is always the caller's.
     */
    private BackupFileEntry resolveEntry(BackupSession backupSet, boolean delta)
    {
        if (item instanceof FileItem)
        {
            // The stored entry for the chosen mode first pushes its last-modified time onto the
            // item, because FileDeltaInfo reads getLastModified from the item when
            // createDeltaEntry constructs it.
            BackupFileEntry tempEntry = getEntry(delta);
            if (tempEntry != null)
                ((FileItem)item).applyTimestamp(tempEntry.getLongLastModified());
            return createDeltaEntry((FileItem)item, backupSet);
        }
        if ("normal".equals(kind))
            return createEntry(item);
        else
            return createEntryFromPath(item, path);
    }

    /**
     * Returns a new entry only when the item is a VddkDiskFile, param3 is true and the created
     * delta is change-tracked; every other path returns null. Without pending entries, the delta
     * is created with no source. Otherwise the pending entries are ordered into a chain, pending
     * entries outside the chain go to the entries list, and the chain's last entry seeds the new
     * delta. If that fails, the chain entries go to the list too and a sourceless delta is
     * created. Failures in the VDDK branch are caught and logged through logVddkError, never
     * rethrown.
     */
    private BackupFileEntry restoreVddkEntry(BackupSession backupSet, String vddkPath, boolean delta, boolean param3, BackupSetEvent auditSist, ObcRes messageTranslator)
    {
        VddkDiskFile vddkDisk = null;
        VddkDeltaFile vddkDelta = null;
        ArrayList pending = getPending(delta);
        if (item instanceof VddkDiskFile)
            vddkDisk = (VddkDiskFile)item;
        if (vddkDisk != null && param3)
        {
            // The VM name is taken before the try so that every error message below can quote it.
            String vmName = StringUtil.normalize(item.getTitle());
            try
            {
                // With nothing pending, the delta gets a null source and an empty change id.
                if (pending == null || pending.size() == 0)
                    vddkDelta = vddkDisk.createDelta(null, vddkPath, "", true);
                else
                {
                    boolean param11 = true;
                    BackupFileEntry fileEntries[] = null;
                    BackupFileEntry fileEntries1[] = null;
                    try
                    {
                        // loadDeltaEntries throws VddkException when no pending entry forms a
                        // chain. Control then lands in the outer catch below with fileEntries
                        // still null.
                        fileEntries = loadDeltaEntries(backupSet, pending);
                        // Example: pending [A, B, C] with chain [A, C] leaves [B], which is
                        // appended to the entries list for this mode.
                        fileEntries1 = subtractEntries(pending, fileEntries);
                        if (fileEntries1 != null && fileEntries1.length > 0)
                        {
                            BackupFileEntry fileEntries2[];
                            int caseItem = (fileEntries2 = fileEntries1).length;
                            for (int i = 0; i < caseItem; i++)
                            {
                                BackupFileEntry tempEntry = fileEntries2[i];
                                addEntry(tempEntry, delta);
                            }

                        }
                        // The last entry of the chain is the base of the new delta
                        int caseItem = fileEntries.length - 1;
                        if (vddkDelta == null)
                        {
                            try
                            {
                                if (false)
                                    throw (VddkFailureException) null;
                                // caseItem++ reads the last chain entry; that entry's delta source
                                // and change id seed the new delta.
                                BackupFileEntry fileEntry = fileEntries[caseItem++];
                                vddkDelta = vddkDisk.createDelta(FileEntryUtil.getDeltaSource(fileEntry), vddkPath, FileEntryUtil.getChangeId(fileEntry), param11);
                                for (int i = caseItem; i < fileEntries.length; i++)
                                    addEntry(fileEntries[i], delta);

                            }
                            catch (VddkFailureException ex)
                            {
                                // When the chain's base cannot be used, every chain entry goes to
                                // the entries list. A broken-link notice is logged, since a null
                                // error selects that message pair, and a sourceless delta is
                                // created instead.
                                BackupFileEntry fileEntries3[];
                                int entryCount = (fileEntries3 = fileEntries).length;
                                for (int i = 0; i < entryCount; i++)
                                {
                                    BackupFileEntry tempEntry = fileEntries3[i];
                                    addEntry(tempEntry, delta);
                                }

                                logVddkError(auditSist, messageTranslator, null, vmName);
                                vddkDelta = vddkDisk.createDelta(null, vddkPath, "", param11);
                            }
                        }
                    }
                    catch (VddkException ex)
                    {
                        // Reached when the chain cannot be built, or on a VddkException that the
                        // inner catch does not take. Leftovers are computed again because
                        // fileEntries may still be null, in which case subtractEntries returns
                        // every pending entry.
                        logVddkError(auditSist, messageTranslator, null, vmName);
                        fileEntries1 = subtractEntries(pending, fileEntries);
                        if (fileEntries1 != null && fileEntries1.length > 0)
                        {
                            BackupFileEntry fileEntries4[];
                            int backupfileentry = (fileEntries4 = fileEntries1).length;
                            for (int i = 0; i < backupfileentry; i++)
                            {
                                BackupFileEntry tempEntry = fileEntries4[i];
                                addEntry(tempEntry, delta);
                            }

                        }
                        vddkDelta = vddkDisk.createDelta(null, vddkPath, "", param11);
                    }
                }
                // A delta that exists but is not change-tracked is only logged, so the method
                // still returns null.
                if (vddkDelta != null)
                {
                    if (vddkDelta.isChangeTracked())
                    {
                        // The delta is written to its local path before the entry is built. The
                        // entry then receives the delta's block size, VDDK path, UUID, change id
                        // and snapshot id.
                        VddkDeltaFile.saveDelta(vddkDelta, vddkDelta.getLocalPath());
                        BackupFileEntry newEntry = createDeltaEntry(vddkDelta, backupSet);
                        FileEntryUtil.setVddkInfo(newEntry, vddkDelta.getBlockSize(), vddkDelta.getVddkPath(), vddkDelta.getUuid(), vddkDelta.getChangeId(), vddkDelta.getSnapshotId());
                        return newEntry;
                    } else
                    {
                        backupSet.log("Same VDDK delta info");
                    }
                } else
                {
                    // This is thrown inside the try, so it ends in the catch below and is logged
                    // with its message instead of reaching the caller.
                    throw new VddkException("VDDK not support (VM virtual device)");
                }
            }
            catch (Exception ex)
            {
                logVddkError(auditSist, messageTranslator, ex.getMessage(), vmName);
            }
            return null;
        }
        // For a non-VDDK item, or when param3 is false, every pending entry of the chosen mode is
        // appended to its entries list; the pending list itself is left as it is.
        ArrayList arraylist;
        int backupfileentry = (arraylist = pending).size();
        for (int i = 0; i < backupfileentry; i++)
        {
            BackupFileEntry tempEntry = (BackupFileEntry) arraylist.get(i);
            addEntry(tempEntry, delta);
        }

        return null;
    }

    // Pending entries that are not part of the given delta chain
    private BackupFileEntry[] subtractEntries(ArrayList pendingList, BackupFileEntry fileEntries[])
    {
        // Works on a copy so the caller's pending list is unchanged. List.remove drops one equal
        // element per chain entry.
        ArrayList arraylist1 = new ArrayList();
        ArrayList arraylist;
        int byte0 = (arraylist = pendingList).size();
        for (int i = 0; i < byte0; i++)
        {
            BackupFileEntry tempEntry = (BackupFileEntry) arraylist.get(i);
            arraylist1.add(tempEntry);
        }

        if (fileEntries != null && fileEntries.length > 0)
        {
            int i;
            int backupfileentry = fileEntries.length;
            for (i = 0; i < backupfileentry; i++)
            {
                BackupFileEntry tempEntry = fileEntries[i];
                arraylist1.remove(tempEntry);
            }

        }
        // Returns null rather than an empty array when nothing remains, which is why callers test
        // both null and length.
        if (arraylist1.size() > 0)
            return (BackupFileEntry[])(BackupFileEntry[])arraylist1.toArray(new BackupFileEntry[arraylist1.size()]);
        else
            return null;
    }

    /**
     * Wraps each pending entry in a VddkChainEntry keyed by its delta name and drops entries for
     * which create returns null. FileEntryUtil.sortChain then returns the entries in chain order,
     * and their delta names are logged in that order.
     */
    private BackupFileEntry[] loadDeltaEntries(BackupSession obpbackupset, ArrayList pendingList)
        throws VddkException
    {
        if (pendingList.size() == 0)
            throw new VddkException("Delta is broken");
        ArrayList list = new ArrayList();
        ArrayList tempPending = null;
        int backupfileentry = (tempPending = pendingList).size();
        for (int i = 0; i < backupfileentry; i++)
        {
            BackupFileEntry fileEntry = (BackupFileEntry) tempPending.get(i);
            VddkChainEntry chainEntry = VddkChainEntry.create(FileEntryUtil.getDeltaName(fileEntry), fileEntry);
            if (chainEntry != null)
                list.add(chainEntry);
        }

        Object objects[] = FileEntryUtil.sortChain(list);
        // An empty sorted chain raises the same exception as an empty pending list, so callers
        // handle one exception type for both.
        if (objects == null || objects.length == 0)
            throw new VddkException("Delta is broken");
        BackupFileEntry fileEntries[] = new BackupFileEntry[objects.length];
        for (int i = 0; i < fileEntries.length; i++)
        {
            fileEntries[i] = (BackupFileEntry)objects[i];
            obpbackupset.log(FileEntryUtil.getDeltaName(fileEntries[i]));
        }

        return fileEntries;
    }

    /**
     * Does nothing unless both the event sink and the translator are present. With an error text,
     * it fires one error line to both the audit log and the local log; the line is built from
     * three translated labels, the quoted VM name and the quoted error. With a null error, it
     * fires two info lines to both logs: a broken-link notice, then a message carrying the VM
     * name.
     */
    private void logVddkError(BackupSetEvent auditSist, ObcRes messageTranslator, String error, String vmName)
    {
        if (auditSist == null || messageTranslator == null)
            return;
        if (error != null)
        {
            String deltaError = (new StringBuffer()).append(messageTranslator.getMessage("VMWARE_VDDK_DELTA_ERROR")).append(" ").append(messageTranslator.getMessage("VIRTUAL_MACHINE")).append(" = \"").append(vmName).append("\"").append(" ").append(messageTranslator.getMessage("REASON")).append(" = \"").append(error).append("\"").toString();
            auditSist.fireLogErrorEvent(deltaError);
            auditSist.fireLogLocalErrorEvent(deltaError);
        } else
        {
            String fileError = messageTranslator.getMessage("BROKEN_LINK_DELTA_TPLATE");
            auditSist.fireLogInfoEvent(fileError);
            auditSist.fireLogLocalInfoEvent(fileError);
            String resolveError = messageTranslator.getMessage("VMWARE_VDDK_DELTA_ERROR_IDXNEW", vmName);
            auditSist.fireLogInfoEvent(resolveError);
            auditSist.fireLogLocalInfoEvent(resolveError);
        }
    }

    /**
     * Returns null when there is no item or the item has no display name. A disabled node passes
     * an empty catalog path instead of the item's; createEntryFromPath and createDeltaEntry follow
     * the same rule.
     */
    private BackupFileEntry createEntry(ObjectRef item)
    {
        if (item != null && item.getDisplayName() != null)
            return factory.createEntry(null, item.getDisplayName(), item.getAlternatePath(), isEnabled() ? item.getCatalogPath() : "", item.getTypeName(), item.getItemName(), item.getNodeType());
        else
            return null;
    }

    /**
     * Without an item, the names come from the path: the type name is the last slash-separated
     * segment ("a/b/c" gives "c"), or the reserved name when the path ends with it. An item, when
     * present, replaces all four defaults. The path goes in the slot that createEntry fills with
     * the item's display name.
     */
    private BackupFileEntry createEntryFromPath(ObjectRef item, String path)
    {
        String catalogPath = "";
        String displayName = BackupSession.getDefaultName();
        String typeName = path;
        String nodeType = "";
        // If this throws, for example on a null path, the type name stays equal to the path.
        try
        {
            if (typeName.endsWith(BackupSession.getReservedName()))
                typeName = BackupSession.getReservedName();
            else
                typeName = typeName.substring(typeName.lastIndexOf("/") + 1);
        }
        catch (Exception e) { }
        if (item != null)
        {
            catalogPath = isEnabled() ? item.getCatalogPath() : "";
            displayName = item.getTypeName();
            typeName = item.getItemName();
            nodeType = item.getNodeType();
        }
        return factory.createEntry(null, path, null, catalogPath, displayName, typeName, nodeType);
    }

    /**
     * The only builder that attaches a FileDeltaInfo. The snapshot is taken at call time, so its
     * size and time reflect the item and session at that moment. restoreVddkEntry also passes a
     * VddkDeltaFile here in place of a FileItem.
     */
    private BackupFileEntry createDeltaEntry(FileItem item, BackupSession backupSet)
    {
        return factory.createEntry(new FileDeltaInfo(factory, item, backupSet, null), item.getDisplayName(), item.getAlternatePath(), isEnabled() ? item.getCatalogPath() : "", item.getTypeName(), item.getItemName(), item.getNodeType());
    }

    /**
     * Only a normal node with an item can be rejected: the filter's lookup of the node path is
     * passed to the item's accepts. Root and extend nodes always match.
     */
    public boolean matchesFilter(EntryFilter filter)
    {
        if (getKind().equals("normal"))
        {
            ObjectRef node = getItem();
            if (node != null && !node.accepts(filter.lookup(getPath())))
                return false;
        }
        return true;
    }

    /**
     * True only for a VirtualMachine2 item that is both ready and accessible;
     * SelectionTree.isSkipped counts such a node as skipped.
     */
    public boolean isVmAvailable()
    {
        if (getItem() instanceof VirtualMachine2)
        {
            VirtualMachine2 vm = (VirtualMachine2)getItem();
            return vm.isReady() && vm.isAccessible();
        } else
        {
            return false;
        }
    }
    public BackupFileEntry getEntry(boolean delta)
    {
        if (delta)
            return deltaEntry;
        else
            return fullEntry;
    }

    public void setEntry(BackupFileEntry backupfileentry, boolean delta)
    {
        if (delta)
            deltaEntry = backupfileentry;
        else
            fullEntry = backupfileentry;
    }

    public void addEntry(BackupFileEntry backupfileentry, boolean delta)
    {
        if (delta)
            deltaList.add(backupfileentry);
        else
            fullList.add(backupfileentry);
    }

    /**
     * getEntries and getPending return the live lists, not copies, so a caller that adds or
     * removes entries changes this node's state directly.
     */
    public ArrayList getEntries(boolean delta)
    {
        if (delta)
            return deltaList;
        else
            return fullList;
    }

    public void addPending(BackupFileEntry backupfileentry, boolean delta)
    {
        if (delta)
            deltaPending.add(backupfileentry);
        else
            fullPending.add(backupfileentry);
    }

    public ArrayList getPending(boolean delta)
    {
        if (delta)
            return deltaPending;
        else
            return fullPending;
    }

    /**
     * This class can only set the loaded and sealed flags, never clear them; copy carries them
     * over to the new node.
     */
    public boolean isLoaded(boolean delta)
    {
        if (delta)
            return loadedDelta;
        else
            return loaded;
    }

    public void markLoaded()
    {
        loaded = true;
    }

    public void markLoadedDelta()
    {
        loadedDelta = true;
    }

    public boolean isSealed(boolean delta)
    {
        if (delta)
            return sealedDeep;
        else
            return sealed;
    }

    public void seal()
    {
        sealed = true;
    }

    public void sealDeep()
    {
        sealedDeep = true;
    }

    /**
     * Starts from a root node and then overwrites every field, so the copy keeps the original's
     * kind. The four lists are new ArrayLists holding the same entry objects, while the item,
     * session, stored entries and factory are shared with the original.
     */
    public FileSelectionNode copy()
    {
        FileSelectionNode fileselectionnode = new FileSelectionNode(factory, backupSet);
        fileselectionnode.kind = kind;
        fileselectionnode.backupSet = backupSet;
        fileselectionnode.item = item;
        fileselectionnode.path = path;
        fileselectionnode.enabled = enabled;
        fileselectionnode.sealed = sealed;
        fileselectionnode.fullEntry = fullEntry;
        fileselectionnode.loaded = loaded;
        for (Iterator iterator = fullList.iterator(); iterator.hasNext();)
        {
            BackupFileEntry backupfileentry = (BackupFileEntry)iterator.next();
            fileselectionnode.fullList.add(backupfileentry);
        }

        for (Iterator iterator1 = fullPending.iterator(); iterator1.hasNext();)
        {
            BackupFileEntry backupfileentry1 = (BackupFileEntry)iterator1.next();
            fileselectionnode.fullPending.add(backupfileentry1);
        }

        fileselectionnode.sealedDeep = sealedDeep;
        fileselectionnode.deltaEntry = deltaEntry;
        fileselectionnode.loadedDelta = loadedDelta;
        for (Iterator iterator2 = deltaList.iterator(); iterator2.hasNext();)
        {
            BackupFileEntry backupfileentry2 = (BackupFileEntry)iterator2.next();
            fileselectionnode.deltaList.add(backupfileentry2);
        }

        for (Iterator iterator3 = deltaPending.iterator(); iterator3.hasNext();)
        {
            BackupFileEntry backupfileentry3 = (BackupFileEntry)iterator3.next();
            fileselectionnode.deltaPending.add(backupfileentry3);
        }

        return fileselectionnode;
    }

    /**
     * These package-level constructors ignore the marker and delegate to the matching private
     * constructor; SelectionTree calls them with null.
     */
    FileSelectionNode(EntryFactory factory1, BackupSession backupSet, PackageAccessMarker paramaccessmarker)
    {
        this(factory1, backupSet);
    }

    FileSelectionNode(EntryFactory factory1, ObjectRef item1, PackageAccessMarker paramaccessmarker)
    {
        this(factory1, item1);
    }

    FileSelectionNode(EntryFactory factory1, String path1, PackageAccessMarker paramaccessmarker)
    {
        this(factory1, path1);
    }

    /**
     * Static bridges that let SelectionTree reach this node's private members.
     */
    static Collection getChildrenOf(FileSelectionNode fileselectionnode)
    {
        return fileselectionnode.getChildren();
    }

    static BackupFileEntry resolveEntryOf(FileSelectionNode fileselectionnode, BackupSession obpbackupset, boolean flag)
    {
        return fileselectionnode.resolveEntry(obpbackupset, flag);
    }

    static BackupFileEntry restoreVddkEntryOf(FileSelectionNode fileselectionnode, BackupSession obpbackupset, String s, boolean flag, boolean flag1, BackupSetEvent backupsetevent, ObcRes obcres)
    {
        return fileselectionnode.restoreVddkEntry(obpbackupset, s, flag, flag1, backupsetevent, obcres);
    }

    static void releaseVddkOf(FileSelectionNode fileselectionnode)
    {
        fileselectionnode.releaseVddk();
    }
}
