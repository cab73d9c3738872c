/*
 * Compares local files with the entries already in a backup file store and marks each entry added,
 * updated or deleted in the store. A scan registers a listener on the backup set event, so any
 * file change cancels it. It then runs two passes: first each source at level 1, keeping only
 * related paths, then all sources at level 0 with uploadPhase set. handleEntryRecursively merges a
 * sorted local cursor with a sorted remote listing and recurses into new or matched directories,
 * while removeBackupDir and its helpers delete whole stored subtrees. Every loop checks the shared
 * cancelled flag and returns early once it is set.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupSetFileStore;

import java.io.File;
import java.util.HashMap;

public class LocalFileScanner
implements LocalScanHandler {

    protected com.ixdaria.afc.event.BackupSetListener listener = new LocalFileScanListener(this);

    private static ObcRes messages = BackupContext.getResources();

    private int counter = 0;

    private BackupSetEvent backupSetEvent;

    private BackupTask backupTask;

    private BackupSetFileStore fileStore;

    private static String remoteRootPath = "";

    private HashMap cache = new HashMap();

    /**
     * False during the first pass and set true by scanRecursively; it is passed to every checkSkip
     * call, so the same path can be skipped differently in the two passes.
     */
    private boolean uploadPhase = false;

    /**
     * Set by the listener on event threads; once it is true the scan methods return at their next
     * check, and the store is not finished.
     */
    private boolean cancelled = false;

    private FileSystemSource fileSource = null;

    /**
     * Read once from fileStore.isReady(); when true the store is prepared here and finish() is
     * never called at the end of a scan.
     */
    private boolean storeReady = false;

    public LocalFileScanner(BackupSetFileStore fileStore, FileSystemSource fileSource, com.ixdaria.afc.event.BackupSetEvent backupSetEvent) {
        this.fileStore = fileStore;
        this.backupSetEvent = backupSetEvent;
        this.fileSource = fileSource;

        this.storeReady = fileStore.isReady();

        if (this.storeReady) {

            fileStore.prepare();
        }

    }

    /**
     * A full scan logs start and completion messages and records additions and updates; startScan
     * with scanOnly true suppresses those messages and the markAdded and markUpdated calls.
     */
    public void start(BackupTask backupTask, java.util.ArrayList filList) throws java.io.IOException {
        startScan(backupTask, filList, false);
    }

    public void startScan(BackupTask backupTask, java.util.ArrayList filList, boolean scanOnly) throws java.io.IOException {
        this.backupTask = backupTask;
        // The filter is built from the file list, the task's include and exclude settings and the
        // file source; it supplies the sources and every relatedness, skip and inclusion decision.
        scanLocalFiles(new UploadFilter(filList, backupTask.getIncludeSettings(), fileSource, backupTask.getExcludeSettings()), scanOnly);
    }

    public void scanLocalFiles(UploadFilter uploadFilter, boolean scanOnly) throws java.io.IOException {
        String msg;
        LogBackupEvent log;

        // Registered before any reading, so a change at any point cancels this scan; the finally
        // block removes it again, even after an exception.
        backupSetEvent.addListener(listener);

        if (!scanOnly) {
            msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));
            log = new LogBackupEvent();
            log.message = msg;
            log.path = "";
            log.progress = -1;
            backupSetEvent.fireLogBackupEvent(log);
            backupSetEvent.fireLogInfoEvent(msg);
        }

        try {
            // A cancellation during the first pass skips both the second pass and finishing the
            // store.
            scanFirstLevel(uploadFilter, scanOnly);

            if (cancelled == true) {
                return;
            }

            scanRecursively(uploadFilter, scanOnly);

            if (cancelled == true) {
                return;
            }

            if (!storeReady && backupTask.shouldFinishStore() == true) {

                fileStore.finish();
            }
        } finally {
            // The completion message is sent from finally, so it also appears when the scan was
            // cancelled or threw.
            if (!scanOnly) {
                msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));
                msg = messages.getMessage("BS_GENERAL_MSG", msg, messages.getMessage("BS_COMPLETE"));
                backupSetEvent.fireLogInfoEvent(msg);
                backupSetEvent.fireLogLocalInfoEvent(msg);

                log = new LogBackupEvent();
                log.message = msg;
                log.path = "";
                log.progress = -1;
                backupSetEvent.fireLogBackupEvent(log);
            }

            backupSetEvent.removeListener(listener);
        }
    }

    /**
     * Drains the remote entries that the merge loop never reached. Each one is marked deleted
     * unless the filter skips it, it is related under the virtualization type, or the store says
     * to keep it; a deleted directory that is not a link also has its stored subtree removed.
     */
    private void removeRemainFiles(UploadFilter uploadFilter, RemoteFileIterator rfIter) throws ScanException {
        RemoteFileEntry rfEntry = null;
        pj lfEntry1 = null;

        while (rfIter.hasNext()) {
            if (cancelled) {
                return;
            }
            rfEntry = (RemoteFileEntry) rfIter.next();
            if (rfEntry == null) {
                continue;
            }
            lfEntry1 = new pj(rfEntry);
            if ('T' == uploadFilter.checkSkip(lfEntry1.getPath(), uploadPhase)) {

                continue;
            }
            if (LocalFileScanner.debugEnabled)
                System.out.println("[" + "OnShallUpload_Watcher] [removeRemainFiles] Remote path= " + "'" + lfEntry1.getPath() + "'");

            if ("Microsoft Windows Virtualization".equals(backupTask.getType())) {

                // For the virtualization type, the normalized source path is checked with the type
                // name and a separator prepended, and a related entry is left in place.
                if ('T' == uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + FileOps.normalizePath(lfEntry1.getSourcePath())) || ((lfEntry1.getPath().endsWith(VirtualizationFiles.METADATA_FILE) || lfEntry1.getPath().endsWith("components.xml") || lfEntry1.getPath().endsWith("writers.xml")) && 'T' == uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + FileOps.normalizePath(lfEntry1.getSourcePath())))) {

                    continue;
                }
            }
            if (!fileStore.shouldKeep(lfEntry1)) {

                fileStore.markDeleted(lfEntry1);

                if (lfEntry1.isDirectory() == true && lfEntry1.isLink() == false) {

                    removeBackupDir(uploadFilter, lfEntry1.getPath());
                }
            }
        }
    }

    /**
     * Marks the stored children of dirPath deleted, depth first, unless the store keeps them.
     * Callers pass a null filter after deleting the directory itself, so no child is spared by the
     * filter; with a filter, a child that is related but not included is left alone.
     */
    private void removeBackupDir(UploadFilter uploadFilter, String dirPath) throws ScanException {
        java.util.Iterator iter = null;
        RemoteFileEntry rfEntry = null;
        pj lfEntry1 = null;

        if (LocalFileScanner.debugEnabled)
            System.out.println("[" + "OnShallUpload_Watcher" + "] [removeBackupDir] Remote path= " + "'" + dirPath + "'");

        // The virtualization type uses its own relatedness rule, so the whole walk goes to
        // removeBackupDirVirtualized.
        if ("Microsoft Windows Virtualization".equals(backupTask.getType())) {
            removeBackupDirVirtualized(uploadFilter, dirPath);

            return;
        }

        iter = fileStore.listChildren(dirPath);

        while (iter.hasNext() && !cancelled) {
            rfEntry = (RemoteFileEntry) iter.next();
            if (rfEntry == null) {
                continue;
            }
            String childPath = rfEntry.getPath();
            lfEntry1 = new pj(rfEntry);

            if (null != uploadFilter && 'T' == uploadFilter.checkRelated(childPath)) {
                if ('T' != uploadFilter.checkIncluded(childPath)) {

                    continue;
                }
            }
            if (fileStore.shouldKeep(lfEntry1)) {

                continue;
            }
            fileStore.markDeleted(lfEntry1);

            if (lfEntry1.isDirectory() == true && lfEntry1.isLink() == false) {
                removeBackupDir(uploadFilter, childPath);
            }
        }
    }

    /**
     * Virtualization variant of the subtree removal. A child is spared if its path, prefixed with
     * the type name and a separator, is related, or if it is one of the three metadata files and
     * the parent path is related. shouldKeep is not consulted.
     */
    private void removeBackupDirVirtualized(UploadFilter uploadFilter, String dirPath) throws ScanException {
        java.util.Iterator iter = null;
        RemoteFileEntry rfEntry = null;
        pj lfEntry1 = null;

        iter = fileStore.listChildren(dirPath);

        while (iter.hasNext() && !cancelled) {
            rfEntry = (RemoteFileEntry) iter.next();
            if (rfEntry == null) {
                continue;
            }
            String childPath = rfEntry.getPath();
            lfEntry1 = new pj(rfEntry);

            if (null != uploadFilter && 'T' == uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + childPath)) {

                continue;
            }

            if ((lfEntry1.getPath().endsWith(VirtualizationFiles.METADATA_FILE) || lfEntry1.getPath().endsWith("components.xml") || lfEntry1.getPath().endsWith("writers.xml")) && null != uploadFilter && 'T' == uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + dirPath)) {

                continue;
            }

            fileStore.markDeleted(lfEntry1);

            if (lfEntry1.isDirectory() == true && lfEntry1.isLink() == false) {
                // removeBackupDir hands the virtualization type straight back here, so deeper
                // levels use the same rule.
                removeBackupDir(uploadFilter, childPath);
            }
        }
    }

    /**
     * Visits each filter source in turn at level 1 with doUpdateDir false, so only paths the
     * filter reports as related are handled.
     */
    private void scanFirstLevel(UploadFilter uploadFilter, boolean scanOnly) throws java.io.IOException {
        boolean ret = true;
        while (ret && uploadFilter.hasNextSource()) {

            handleEntryRecursively(1, uploadFilter, uploadFilter.nextSource(), scanOnly, false);
        }
    }

    /**
     * At level 0 one cursor is opened over all sources and the remote root is listed; with
     * doUpdateDir true, new local directories are marked added even when nothing below them was.
     */
    private void scanRecursively(UploadFilter uploadFilter, boolean scanOnly) throws java.io.IOException {
        uploadPhase = true;
        handleEntryRecursively(0, uploadFilter, null, scanOnly, true);
    }

    /**
     * Merges the local entries under fileRef, or under every source at level 0, with the stored
     * remote children of the same path, both in sort-key order. It returns true when this call or
     * a deeper one marked an entry added, or when the filter includes a new local entry. Each
     * depth keeps its own cursor list in the source's temp dir, named by level.
     */
    public boolean handleEntryRecursively(int level, UploadFilter uploadFilter, LocalEntryRef fileRef, boolean scanOnly, boolean doUpdateDir) throws java.io.IOException {
        boolean result = false;
        FileListDb fileList = null;

        pj lfEntry1 = null;
        pj rfEntry = null;
        ScanCursor scanCursor = null;
        RemoteFileIterator rfIter = null;

        String levelName = "local-file-list-level" + level;

        if (cancelled)
            return result;

        try {
            String localBasePath = "";
            String remoteBasePath = "";

            // Level 0 starts from an empty list: any existing .bdb file for this level is deleted
            // before the list is created.
            if (level == 0) {

                File tempDir = fileSource.getTempDir();

                File file = new File(tempDir, levelName + ".bdb");

                if (file.exists())
                    file.delete();

                fileList = new FileListDb(null, fileSource.getTempDir(), levelName, ad.class, pj.class, true, true, "rw", 268435584, 512, ((short) 128), 320, ((byte) 9), 12, 12, 50000, 25000);

                scanCursor = fileSource.openCursor(uploadFilter, fileList);

                remoteBasePath = remoteRootPath;

                if (fileStore != null) {
                    rfIter = fileStore.listChildren(remoteBasePath);
                }
            } else if (fileRef == null)
                return result;
            else if (fileRef.included || fileRef.changed) {
                pj lrfEntry = fileRef.entry;

                remoteBasePath = fileSource.getRemotePath(lrfEntry);
                localBasePath = fileSource.getLocalPath(lrfEntry);

                // An inaccessible directory returns false before its remote children are listed,
                // so nothing stored under it is marked deleted.
                if (!fileSource.isAccessible(lrfEntry))
                    return result;

                if (fileStore != null) {
                    rfIter = fileStore.listChildren(remoteBasePath);
                }
                String msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));

                LogBackupEvent log = new LogBackupEvent();
                log.message = msg;
                log.path = localBasePath;
                log.progress = -1;
                backupSetEvent.fireLogBackupEvent(log);

                fileList = new FileListDb(null, fileSource.getTempDir(), levelName, ad.class, pj.class, true, true, "rw", 268435584, 512, ((short) 128), 320, ((byte) 9), 12, 12, 50000, 25000);

                scanCursor = fileSource.openCursor(uploadFilter, fileRef.entry, fileList);
            }

            // Local and remote entries arrive in key order and are merged side by side.
            while (fileSource.hasNext(scanCursor) || (lfEntry1 != null)) {

                if (cancelled)
                    return result;
                // A local entry is held across iterations until it is consumed; a new one is read,
                // and its path sent in a progress event, only after the previous one was added,
                // matched or dropped.
                if (lfEntry1 == null) {
                    lfEntry1 = (pj) fileSource.next(scanCursor);

                    String msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));

                    String localPath = fileSource.getLocalPath(lfEntry1);

                    LogBackupEvent log = new LogBackupEvent();
                    log.message = msg;
                    log.path = localPath;
                    log.progress = -1;
                    backupSetEvent.fireLogBackupEvent(log);

                    if (LocalFileScanner.debugEnabled)
                        System.out.println("[" + "OnShallUpload_Watcher" + "] [handleEntryRecursively] sLocalPath='" + localPath + "'");
                }

                String localChildPath = lfEntry1.getPath();
                if (LocalFileScanner.debugEnabled)
                    System.out.println("[" + "OnShallUpload_Watcher" + "] [handleEntryRecursively] sLocalChildPath='" + localChildPath + "'");

                // In the first pass, a path the filter calls unrelated is dropped without reading
                // or changing anything on the remote side.
                if (!doUpdateDir && (uploadFilter.checkRelated(localChildPath) == 'F')) {
                    if (LocalFileScanner.debugEnabled) {
                        System.out.println("[" + "OnShallUpload_Watcher" + "] [handleEntryRecursively] sLocalChildPath=" + "'" + localChildPath + "' not " + "related");
                    }
                    lfEntry1 = null;

                    continue;
                }
                // The skip decision is applied only in the local-only and matched branches below;
                // a skipped local entry is neither added nor recursed into.
                char ret = uploadFilter.checkSkip(localChildPath, uploadPhase);

                LocalEntryRef fileRef1 = new LocalEntryRef(lfEntry1, true, false);

                if (AppFlags.FILES_ONLY) {

                    if (!lfEntry1.isFile()) {
                        lfEntry1 = null;

                        continue;
                    }
                }
                // A remote entry is fetched only when none is held. Special entries of size -2 and
                // deleted or invalid entries are dropped with continue, which keeps the held local
                // entry and moves to the next remote one.
                if (rfEntry == null && rfIter != null && rfIter.hasNext()) {
                    RemoteFileEntry tempRfEntry = (RemoteFileEntry) rfIter.next();

                    boolean cmpResult = tempRfEntry.isSpecialEntry() && (tempRfEntry.getSize() == -2L);
                    if (cmpResult) {

                        continue;
                    }
                    if (tempRfEntry.isDeleted() || !tempRfEntry.isValid())

                        continue;
                    rfEntry = new pj(tempRfEntry);

                    if (LocalFileScanner.debugEnabled) {
                        System.out.println("[" + "OnShallUpload_Watcher" + "] [handleEntryRecursively] bfRemote=" + "'" + tempRfEntry.getPath() + "'");
                    }
                }
                ad lf = (ad) lfEntry1.getSortKey();
                // The local key is lower, or no remote entry is left, so the entry exists only
                // locally. Files are marked added at once; directories, and every entry when
                // scanOnly is set, are recursed into first, and a directory is marked added only
                // if doUpdateDir is set or something below it was added or included. Example:
                // local keys a and c against remote keys b and c give a added, b treated as
                // remote-only, then c matched.
                if (rfEntry == null || (lf.compare((ad) rfEntry.getSortKey()) < 0)) {

                    if (ret != 'T') {

                        if (!scanOnly && lfEntry1.isFile()) {
                            fileStore.markAdded(lfEntry1);
                            result = true;
                        } else {

                            boolean childResult = handleEntryRecursively(level + 1, uploadFilter, fileRef1, scanOnly, doUpdateDir) || uploadFilter.checkIncluded(localChildPath) == 'T';

                            result = childResult || result;

                            if ((!scanOnly) && ((doUpdateDir) || (childResult))) {
                                fileStore.markAdded(lfEntry1);
                                result = true;
                            }
                        }
                    }
                    lfEntry1 = null;

                    continue;
                }

                // The remote key is lower, so the stored entry has no local counterpart and is
                // marked deleted unless the filter skips it, it is a related virtualization
                // metadata file, or the store keeps it. The finally block clears rfEntry even on
                // continue, so the same local entry is compared with the next remote one.
                if (lf.compare((ad) rfEntry.getSortKey()) > 0) {
                    try {

                        if (uploadFilter.checkSkip(rfEntry.getPath(), uploadPhase) == 'T')
                            continue;
                        if ("Microsoft Windows Virtualization".equals(backupTask.getType())) {

                            if ((rfEntry.getPath().endsWith(VirtualizationFiles.METADATA_FILE) || rfEntry.getPath().endsWith("components.xml") || rfEntry.getPath().endsWith("writers.xml")) && 'T' == uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + FileOps.normalizePath(rfEntry.getSourcePath())))

                                continue;
                        }
                        if (fileStore.shouldKeep(rfEntry)) {

                            continue;
                        }
                        fileStore.markDeleted(rfEntry);

                        if (rfEntry.isDirectory() == true) {
                            removeBackupDir(null, rfEntry.getPath());
                        }
                    } finally {
                        rfEntry = null;
                    }

                } else {
                    // Equal keys mean the entry is on both sides: unless it is skipped, an update
                    // is recorded and the entry is descended into, and both held entries are
                    // cleared so the next pair is read.
                    try {

                        if (ret != 'T') {

                            if (!scanOnly) {

                                if ("FILE".equals(backupTask.getType())) {
                                    // A type change to a type that isUpdatableType accepts still
                                    // counts as an update; any other change replaces the stored
                                    // entry with a deletion plus an addition, and a replaced
                                    // stored directory loses its subtree.
                                    if (isTypeChanged(lfEntry1, rfEntry) == true) {
                                        com.ixdaria.obc.core.DebugLog.log("BackupSetChangeFile", lfEntry1.getPath() + " is being change its Type");

                                        if (pj.isUpdatableType(lfEntry1.getFileSystemObjectType())) {

                                            fileStore.markUpdated(lfEntry1, rfEntry);
                                        } else {

                                            fileStore.markDeleted(rfEntry);

                                            fileStore.markAdded(lfEntry1);

                                            if (rfEntry.isDirectory() == true) {
                                                removeBackupDir(null, rfEntry.getPath());
                                            }

                                        }

                                    } else {

                                        fileStore.markUpdated(lfEntry1, rfEntry);
                                    }
                                } else {
                                    fileStore.markUpdated(lfEntry1, rfEntry);

                                }

                            }
                            result = (handleEntryRecursively(level + 1, uploadFilter, fileRef1, scanOnly, doUpdateDir)) || result;

                        }
                        lfEntry1 = null;
                        rfEntry = null;
                    } finally {
                        lfEntry1 = null;
                        rfEntry = null;
                    }

                    continue;
                }
            }

            // One remote entry may still be held after the loop and gets the remote-only handling,
            // except that the virtualization type deletes it only when unrelated but always
            // removes a directory's stored children.
            if (rfEntry != null && uploadFilter.checkSkip(rfEntry.getPath(), uploadPhase) != 'T') {

                if ("Microsoft Windows Virtualization".equals(backupTask.getType())) {

                    if ('T' != uploadFilter.checkRelated("Microsoft Windows Virtualization" + java.io.File.separator + rfEntry.getPath())) {
                        fileStore.markDeleted(rfEntry);
                    }
                    if (rfEntry.isDirectory() == true) {
                        removeBackupDir(null, rfEntry.getPath());
                    }

                } else if (!fileStore.shouldKeep(rfEntry)) {

                    fileStore.markDeleted(rfEntry);

                    if (rfEntry.isDirectory() == true) {
                        removeBackupDir(null, rfEntry.getPath());
                    }

                }
            }

            removeRemainFiles(uploadFilter, rfIter);
        } finally {
            // Closing in finally releases each level's list and iterator on return, cancellation
            // or exception.
            if (fileList != null) {
                fileList.close();
            }
            if (rfIter != null) {
                rfIter.close();
            }
        }

        return result;
    }

    /**
     * A remote type of -1 counts as unchanged only for a stored directory against local type 0 or
     * a stored file against local type 2. Equal types count as changed only when both sides are
     * links whose targets or link types differ, and any other type difference is a change.
     */
    private boolean isTypeChanged(pj bfLocal, pj bfRemote) {
        com.ixdaria.obc.core.DebugLog.log("isTypeChange", "bfLocal FileSystemObject Type =" + bfLocal.getFileSystemObjectType() + ", " + "bfRemote FileSystemObject Type=" + bfRemote.getFileSystemObjectType());

        if (bfRemote.getFileSystemObjectType() == -1) {
            if (bfRemote.isDirectory() == true && bfLocal.getFileSystemObjectType() == 0)
                return false;
            if (bfRemote.isFile() == true && bfLocal.getFileSystemObjectType() == 2) {
                return false;
            }

            return true;
        }

        if (bfLocal.getFileSystemObjectType() == bfRemote.getFileSystemObjectType()) {
            if ((bfLocal.isLink() != true) || (bfRemote.isLink() != true))
                return false;
            return (bfLocal.getLinkTarget().equals(bfRemote.getLinkTarget()) == false) || (bfLocal.getLinkType() != bfRemote.getLinkType());
        }

        return true;
    }

    public static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.hotUpload.debug");

    /**
     * True only when the property above is "true" in any letter case; it gates every console trace
     * in this class.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    private static final boolean logEnabled = AppFlags.LOG_ENABLED;

    /**
     * Package-level accessors used by the listener; setCancelled returns the value it stored.
     */
    static boolean setCancelled(LocalFileScanner scanner, boolean cancelled) {
        scanner.cancelled = cancelled;
        return cancelled;
    }

    static FileSystemSource getFileSource(LocalFileScanner scanner) {
        return scanner.fileSource;
    }

}
