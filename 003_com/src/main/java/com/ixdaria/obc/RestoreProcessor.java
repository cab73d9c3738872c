/*
 * Restores backed-up entries from a DownloadFileSetTree to local disk, to an Exchange message
 * store or to a MAPI store. It walks each tree's records and recurses into records flagged "T" by
 * building a child tree from each file's client path. For a leaf record the versions split into
 * one full file and any "D" or "I" deltas: a lone full file goes through FileRestoreTask, while
 * deltas go through RestoreDeltaTask and are merged by DeltaStreamCopier from two temp files next
 * to the target. Overwrite and sync-delete prompts keep their answers in public fields, so an
 * "all" choice holds for later files, and the counters are exposed through the static accessors at
 * the end. The constructor registers listeners that cleanup removes.
 */
package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class RestoreProcessor {
    /**
     * Shared message bundle; its lookups supply nearly all user-visible text in this class, apart
     * from a few literal log and exception strings.
     */
    private final static ObcRes messages = BackupContext.getRes();
    /**
     * Looked up per instance at construction. Every StringBase this class creates carries
     * interruptedMsg, whether it comes from a cancel check, a 0 answer at a prompt or an
     * ObcMessageException during MAPI restore.
     */
    protected final String restorerIncorrectKeyMsg = messages.getMessage("RESTORER_INCORRECT_KEY");
    protected final String interruptedMsg = messages.getMessage("USER_INTERRUPTED");
    protected final String mergeRestoreMsg = messages.getMessage("MERGE_RESTORE_FILE");
    private Comparator comparator = new DescendingIdComparator(this);
    /**
     * True only on platforms other than Mac, Windows and NetWare, as reported by SystemEnvironment
     * when the class loads.
     */
    protected static boolean isEnabled = !(SystemEnvironment.IS_MAC || SystemEnvironment.IS_WINDOWS || SystemEnvironment.IS_NETWARE);
    /**
     * Resource key of the stop message; it starts at the success key and is replaced only through
     * setStopMessageKey.
     */
    public String stopMessageKey = "RESTORE_STOP_SUCCESS";
    /**
     * Registered with reporter in the constructor and removed again in cleanup.
     */
    private RestoreEventListener progressListener = new RestoreEventListener(this, null);
    /**
     * Backed-up path the user selected; resolveRestorePath strips it from names that lie under it.
     */
    protected String selectedDir;
    /**
     * Local destination root; an empty path means restoring to the original locations, which
     * changes path mapping, containment checks and sync-delete checks.
     */
    protected File restoreToDir;
    /**
     * Receives all log, progress and skip events; the constructor calls addListener on it, so it
     * must not be null.
     */
    protected RestoreConfig reporter;
    private String backupId;
    /**
     * Source of encrypting-key answers in askEncryptingKeyType; when null, that method returns the
     * skip text.
     */
    private StatusReporter inputDialog;
    /**
     * Prompt used by confirmOverwrite and confirmDeleteForSync; when null, both return false
     * without asking.
     */
    private BackupProgressListener confirmDialog;
    /**
     * Supplies the file filter for sync listings, the user profile for getDeleteCheckCode and the
     * platform helpers.
     */
    protected BackupContext context;
    private String backupSource;
    private String backupSetName;
    private ServerInfo3 restoreSession;
    protected String encryptingKey;
    /**
     * Set only through the static setCancelled. Each restore loop checks it before every record
     * and file, and the delta paths check it again after downloading, throwing StringBase with
     * interruptedMsg.
     */
    private boolean cancelled = false;
    private boolean overwrite;
    /**
     * Byte total of the tree being restored. Each restore method overwrites it on entry, recursive
     * calls included, and skipped or permission-only records subtract their size from it.
     */
    private long totalBytes = 0;
    /**
     * Private, and read or written only through getElapsedMark and setElapsedMark.
     */
    private long elapsedMark = 0;
    /**
     * Incremented once per finished leaf restore and once per record whose permissions alone are
     * reapplied with decreaseFileCount set.
     */
    private int restoredCount = 0;
    private long startTime = 0;
    /**
     * Incremented on each skip path, such as an identical file or message, a declined overwrite or
     * unchanged permissions with decreaseFileCount set.
     */
    private int skippedCount = 0;
    /**
     * Replaced by a new BackupIndex at the start of each delta merge and handed to
     * RestoreDeltaTask and DeltaStreamCopier; exposed through the static getTracker.
     */
    private BackupIndex tracker = null;
    /**
     * Platform helpers copied from the context. Each stays null when the context is null, and the
     * code checks each helper before calling it.
     */
    protected WindowsUtil windowsUtil = null;
    protected NixUtil nixUtil = null;
    protected MacUtil   macUtil = null;
    /**
     * Broadcasts to notifyListener, added in the constructor; it is handed to windowsUtil when a
     * security descriptor is read.
     */
    private EventBroadcaster notifier = new EventBroadcaster();
    private TaskEventListener notifyListener = new RestoreTaskListener(this);
    /**
     * When true, askEncryptingKeyType returns the skip-all text without asking.
     */
    protected boolean skipAll = false;
    /**
     * When true, restoreEntries lists the local entries of each enabled directory before restoring
     * it and offers the leftovers for deletion; deleteForSync and deleteDirForSync do nothing when
     * it is false.
     */
    protected boolean syncDelete = true;
    /**
     * progress and progressBytes are private and are touched only through the static accessors at
     * the end of the class.
     */
    private float progress = 0;
    private long progressBytes = 0;
    /**
     * -1 until the first prompt. Values 2 and 4 persist: once either is stored, confirmOverwrite
     * overwrites or skips every later file without showing the dialog.
     */
    public int overwriteAnswer = -1;   // 0 == init, 1 == overwrite, 2 == overwrite all , 3 == skip , 4 == skip all
    /**
     * Same codes as overwriteAnswer, used for sync deletes whose remote file is in the backup set
     * or cannot be checked; 2 and 4 persist in the same way.
     */
    public int deleteAnswer = -1;
    /**
     * Same codes, kept apart for sync deletes whose remote file is not in the user's backup set,
     * so an answer given for one group never applies to the other.
     */
    public int deleteSyncAnswer = -1;
    private long skippedBytes = 0;
    /**
     * Windows attribute and security-descriptor restore in applyFilePermissions runs only when
     * this is true.
     */
    private final static boolean traceEnabled =  SystemEnvironment.IS_WINDOWS_2000_OR_LATER;
    /**
     * Filled on first use in restoreFile through loadClass and reused afterwards.
     */
    static Class pipedInputStreamClass;

    public RestoreProcessor(BackupContext context,
                            String backupSource,
                            String backupSetName,
                            ServerInfo3 restoreSession,
                            String encryptingKey,
                            String selectedDir,
                            File restoreToDir,
                            RestoreConfig reporter,
                            StatusReporter inputDialog,
                            BackupProgressListener confirmDialog,
                            String backupId,
                            boolean overwrite,
                            boolean skipAll,
                            boolean syncDelete) {
        // A null context leaves all three platform helpers null; the constructor still needs a
        // non-null reporter.
        this.context = context;
        windowsUtil    = (context == null) ? null : context.getWindowsUtil();
        macUtil = (context == null) ? null : context.getMacUtil();
        nixUtil = (context == null) ? null : context.getNixUtil();

        this.backupSource = backupSource;
        this.backupSetName = backupSetName;
        this.encryptingKey = encryptingKey;
        this.selectedDir = selectedDir;
        this.restoreToDir = restoreToDir;
        this.reporter = reporter;
        this.inputDialog = inputDialog;
        this.confirmDialog = confirmDialog;
        this.backupId = backupId;
        // Zeros the static GUIRestorer.progressCounter, which every instance shares, before this
        // restore starts timing.
        resetProgress();
        startTime = System.currentTimeMillis();
        this.overwrite = overwrite;
        this.skipAll = skipAll;
        this.syncDelete = syncDelete;
        this.restoreSession = restoreSession;

        // These registrations last until cleanup; a processor that is never cleaned up keeps both
        // listeners attached.
        reporter.addListener(progressListener);
        notifier.addListener(notifyListener);
    }

    /**
     * Restores the whole tree with no delete-check list, then asks MswinSystemBackup, with the
     * session password, for a system backup source inside it. When one is found, its resolved
     * local path is deleted; File.delete removes only a file or an empty directory, so a non-empty
     * path stays.
     */
    public final void restoreAndRemove(DownloadFileSetTree tree) throws StringBase, IOException {
        restoreEntries(tree, null);
        String systemBackupSetName = MswinSystemBackup.findSystemBackupSource(tree, restoreSession.getPassword());
        if (systemBackupSetName != null) {
            File systemRootDir = resolveRestorePath(systemBackupSetName);
            systemRootDir.delete();
        }
    }

    /**
     * Walks one level of the tree. Records flagged "T" act as directories whose files are restored
     * by recursion; other records are leaf files that are restored through restoreFile or only
     * given their permissions. deleteCheckList, when given, holds the absolute local paths found
     * under the parent directory, and each visited record's path is removed from it, so whatever
     * remains at the parent has no matching record.
     */
    private final void restoreEntries(DownloadFileSetTree tree, Collection deleteCheckList)
    throws StringBase, IOException {
        // Overwritten on every call, recursive ones included, with this tree's byte total.
        totalBytes = tree.getTotalBytes();
        Iterator i = tree.iterator();
        while (i.hasNext()) {
            // A cancel ends the whole restore, recursion included, because every level rethrows
            // StringBase.
            if (cancelled) {
                throw new StringBase(interruptedMsg);
            }

            BackupSetRecord fileSet = (BackupSetRecord) i.next();

            // Maps the record's backed-up name to its local target. This call sits outside the
            // per-record catch blocks, so an IllegalArgumentException from the containment check
            // leaves restoreEntries.
            File topDir = resolveRestorePath(fileSet.getSetName());
            String topDirPath = topDir.getAbsolutePath();

            // For a system backup, the target is re-rooted by name directly under restoreToDir,
            // and the logged path becomes restoreToDir/WindowsImageBackup whatever the record name
            // is.
            if (MswinSystemBackup.isSystemBackup(restoreSession.getPassword(), topDir)) {
                topDir = new File(restoreToDir, topDir.getName());
                topDirPath = new File(restoreToDir, "WindowsImageBackup").getAbsolutePath();
            }

            try {
                if (deleteCheckList != null) {
                    // Removes this entry from the parent's listing, so the parent's sync pass does
                    // not offer it for deletion.
                    deleteCheckList.remove(topDir.getAbsolutePath());
                }

                // "T" sends the record down the directory path; any other flag, null included,
                // takes the leaf path below.
                if ("T".equals(fileSet.getEnabledFlag())) {
                    Collection localFileList = null;
                    // The listing is taken before any child is restored, so files this restore
                    // creates are not in it. An error while iterating is ignored and leaves a
                    // partial or empty list, which means fewer deletion offers.
                    if (syncDelete) {
                        localFileList = new LinkedList();
                        if (FileUtil.exists(topDir)) {
                            try {
                                FolderIterator iter = FolderIterator.getInstance(topDir.getAbsolutePath(), context.getFileFilter());
                                while (iter.hasNext()) {
                                    String localFileName = (String) iter.next();
                                    File localFile = new File(topDir, localFileName);
                                    localFileList.add(localFile.getAbsolutePath());
                                }
                            }
                            catch (Exception ex) {
                                // ignore exception if top dir or file does not exist
                            }
                        }
                    }
                    ArrayList filteredFileList = fileSet.getFiles();
                    for (int j = 0; j < filteredFileList.size(); j++) {
                        if (cancelled) {
                            throw new StringBase(interruptedMsg);
                        }

                        // Each child is restored by recursing on a new DownloadFileSetTree rooted
                        // at the child's client path, with localFileList passed down so the
                        // child's own entry is removed from it.
                        BackupFile restoreFile = (BackupFile) filteredFileList.get(j);
                        // The directory is created on the first child if it is missing, and its
                        // time is set from that child's getLastTime parsed as a long. A
                        // non-numeric value throws NumberFormatException, which the generic catch
                        // below logs before moving to the next record.
                        if (!FileUtil.exists(topDir)) {
                            reporter.fireLogInfo(messages.getMessage("RESTORE_MGR_CREATE_DIR", topDir.getAbsolutePath()));
                            reporter.fireLogMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_RESTORE_FILE")), topDir.getAbsolutePath(), 0);
                            IdMapping.debugMethod("RestoreCmd", "createDir mkdirs", topDir.getAbsolutePath());
                            FileUtil.mkdirs(topDir, true);
                            setLastModifiedTime(topDir, Long.parseLong(restoreFile.getLastTime()));
                        }

                        // Just recurse here rather than set all kinds of file options
                        restoreEntries(
                                new DownloadFileSetTree(tree.getFileSet(),
                                                restoreFile.getClientPath(), reporter, null, ""),
                                localFileList);

                        // A child's permissions are applied after the child's own restore, and
                        // only when it carries permit text. decreaseFileCount is false, so no
                        // counter moves, and the directory flag is taken from topDir, not from the
                        // child.
                        if ((restoreFile.getFPermit() != null) && (!"".equals(restoreFile.getFPermit()))) {
                             // Restore directory permissions
                            applyFilePermissions(new PermitInfo(restoreFile.getClientPath(), resolveRestorePath(restoreFile.getClientPath()).getAbsolutePath(), restoreFile.getFPermit()), false, fileSet.getTotalBytes(), false, FileUtil.isDirectory(topDir));
                        }
                    }

                    // Anything still in localFileList had no backed-up counterpart. The remote
                    // name is the set name, a separator and the local entry's bare name, so set
                    // "/data" and local "/restore/data/old.txt" give "/data/old.txt".
                    if (syncDelete) {
                        Iterator localIter = localFileList.iterator();
                        while (localIter.hasNext()) {
                            String localFileName = (String)localIter.next();
                            File localFile = new File(localFileName);

                            String remoteDir = fileSet.getSetName();
                            if (!remoteDir.endsWith(File.separator)) {
                                remoteDir = remoteDir + File.separator;
                            }

                            String remoteFileName = remoteDir + localFile.getName();

                            // Entries that are neither a file nor a directory, or that have
                            // disappeared in the meantime, are left alone.
                            if (localFile.isFile()) {
                                deleteForSync(localFile, remoteFileName);
                            }
                            else if (localFile.isDirectory()) {
                                deleteDirForSync(localFile, remoteFileName);
                            }
                        }
                    }

                }
                else {
                    // Leaf path: the download message is logged before the existence check, so it
                    // also appears for records that end up skipped.
                    reporter.fireLogInfo(messages.getMessage("RESTORE_MGR_DOWNLOADING", topDirPath, SizeFormatter2.formatBinarySizeAuto(fileSet.getTotalBytes())));
                    reporter.fireLogMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_RESTORE_FILE")), topDirPath, 0);

                    // Both times can be a 17-digit yyyyMMddHHmmssSSS number or milliseconds since
                    // the epoch. Any value above 19700000000000000 is parsed as those digits, and
                    // smaller values, such as a 13-digit millisecond count, are used directly as
                    // milliseconds.
                    String localModifiedTimeStr = String.valueOf(FileUtil.getLastModified(topDir));
                    long localModifiedTime = Long.parseLong(localModifiedTimeStr);
                    String remoteModifiedTimeStr = String.valueOf(fileSet.getModifiedTime());
                    long remoteModifiedTime = Long.parseLong(remoteModifiedTimeStr);
                    Date remoteModifiedDate = null;
                    if (remoteModifiedTime > 19700000000000000L) {
                        remoteModifiedDate = DateUtil.parseDate(remoteModifiedTimeStr, "yyyyMMddHHmmssSSS");
                    }
                    else {
                        remoteModifiedDate = new Date(remoteModifiedTime);
                    }
                    Date localModifiedDate = null;
                    if (localModifiedTime > 19700000000000000L) {
                        localModifiedDate = DateUtil.parseDate(localModifiedTimeStr, "yyyyMMddHHmmssSSS");
                    }
                    else {
                        localModifiedDate = new Date(localModifiedTime);
                    }
                    String filePermit = null;
                    // An existing target is compared with the record; a missing one is downloaded
                    // without a prompt.
                    if (FileUtil.exists(topDir)) {
                        filePermit = fileSet.getPermitInfo();
                        if (!"T".equals(fileSet.getEnabledFlag())) {
                            // Equal times mean the same file. It is skipped, and its size removed
                            // from totalBytes, unless the record has permit text and either Mac
                            // support or overwrite is on; in that case control falls through to
                            // reapplying permissions only.
                            if (localModifiedDate.getTime() == remoteModifiedDate.getTime()) {
                                if ((filePermit == null) || ("".equals(filePermit)) || !(BackupContext.macEnabled || (overwrite))) {
                                    String fileName = messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", topDir.getAbsolutePath());
                                    reporter.fireLogInfo(fileName);
                                    reporter.fireLogMessage(fileName, "", -1);
                                    totalBytes -= fileSet.getTotalBytes();
                                    skippedCount++;
                                    reporter.fireFileSkipped(new Long(-1));
                                    continue;
                                }
                            }
                            else if (FileUtil.isFile(topDir)) {
                                // Differing times on a regular file: the file is restored only if
                                // confirmOverwrite agrees, and the system-backup cleanup below is
                                // bypassed either way. A directory with a differing time falls
                                // through to the permission step.
                                if (!confirmOverwrite(topDir.getAbsolutePath(), fileSet.getTotalBytes())) {
                                    continue;
                                }
                                restoreFile(fileSet, topDir, remoteModifiedDate, topDirPath);
                                continue;
                            }

                            // Permissions only, with online-restore wording; the counters move
                            // according to whether anything actually changed.
                            applyFilePermissions(new PermitInfo(fileSet.getSetName(), resolveRestorePath(fileSet.getSetName()).getAbsolutePath(), filePermit), true, fileSet.getTotalBytes(), true, FileUtil.isDirectory(topDir));
                        }
                        else {
                            applyFilePermissions(new PermitInfo(fileSet.getSetName(), resolveRestorePath(fileSet.getSetName()).getAbsolutePath(), filePermit), true, fileSet.getTotalBytes(), false, FileUtil.isDirectory(topDir));
                        }

                    } else {
                        restoreFile(fileSet, topDir, remoteModifiedDate,topDirPath);
                    }

                    // After a system-backup leaf, the target's parent is removed if it is empty;
                    // File.delete leaves a non-empty directory in place.
                    if(MswinSystemBackup.isSystemBackup(restoreSession.getPassword(), topDir)) {
                        topDir.getParentFile().delete();
                    }
                }
            }
            catch (NamedString ex) {
                // NamedString skips just this record with an encryption warning. StringBase and
                // IOException end the restore, and any other exception is logged before the loop
                // moves to the next record.
                String fileName = messages.getMessage("RESTORE_ENCRYPT_SKIP", topDirPath);
                reporter.fireLogWarn(fileName);
                reporter.fireLogMessage(fileName, "", -1);
                continue;
            }
            catch (StringBase ex) {
                throw ex;
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Exception e) {
                e.printStackTrace();
                String fileName = messages.getMessage("RESTORE_MGR_ERROR", topDirPath, e.getMessage());
                reporter.fireLogError(fileName);
                reporter.fireLogMessage(fileName, "", -1);
                continue;
            }
        }
    }

    /**
     * Does nothing unless syncDelete is on. The decision comes from confirmDeleteForSync, whose
     * StringBase on a cancel answer propagates; an IOException from the delete is only logged, so
     * the sync pass continues.
     */
    private final void deleteForSync(File localFile, String remoteFileName) throws StringBase {
        if (!syncDelete)
            return;

        try {
            boolean delete = confirmDeleteForSync(localFile.getAbsolutePath(), remoteFileName);
            if (delete) {
                FileUtil.deleteFile(localFile);
            }
        }
        catch (java.io.IOException e) {
            reporter.fireLogInfo("fail to delete (for sync) "+ e.getMessage());
            reporter.fireLogMessage("fail to delete (for sync)", e.getMessage(), -1);
        }
    }

    /**
     * Depth first: every child is offered before the directory itself, so a directory is offered
     * only after its contents. Every nested entry is checked against the same remoteFileName that
     * was passed in for the top directory.
     */
    private final void deleteDirForSync(File localDir, String remoteFileName) throws StringBase {
        if (!syncDelete)
            return;

        FolderIterator iter = FolderIterator.getInstance(localDir.getAbsolutePath(), context.getFileFilter());
        while (iter.hasNext()) {
            String localFileName = (String) iter.next();
            File localFile = new File(localDir, localFileName);

            if (FileUtil.isFile(localFile)) {
                deleteForSync(localFile, remoteFileName);
            }
            else if (FileUtil.isDirectory(localFile)) {
                deleteDirForSync(localFile, remoteFileName);
            }
        }

        deleteForSync(localDir, remoteFileName);
    }

    /**
     * Restores one leaf record to topDir, merging deltas when there are any. Every throwable,
     * checked ones included, leaves through rethrow unchanged, so callers see the original
     * exception type even though the method declares none.
     */
    public final void restoreFile(BackupSetRecord fileSet, File topDir, Date remoteModifiedDate, String topDirPath)
    {
          try {
              // A bare-metal image target is first moved out of its folder by BareMetalPaths, and
              // the moved location is used for everything that follows.
              if (BareMetalPaths.isBareMetalImage(restoreSession.getPassword(), topDir)) {
                  topDir = BareMetalPaths.moveOutOfFolder(topDir);
              }

              BackupFile fullRestoreFile = null;
              ArrayList acc = new ArrayList();
              BackupFile restoreFile;
              ArrayList files = fileSet.getFiles();
              // Temp files for a delta merge are created beside the target, in its parent
              // directory.
              File restoreDir = topDir.getParentFile();
              long restoreFileSize = fileSet.getTotalBytes();
              reporter.fireSetCurrentFileSize(new Long(restoreFileSize));

              // A chain that fails isDeltaChainValid is logged as corrupt, and the method returns
              // without counting the record as restored or skipped.
              if (!isDeltaChainValid(files)) {
                  reporter.fireLogError(messages.getMessage("DELTA_CORRUPT"));
                  reporter.fireLogMessage(messages.getMessage("DELTA_CORRUPT"), topDirPath, -1);
                  return;
              }

              for (int j = 0; j < files.size(); j++) {
                if (cancelled) {
                  throw new StringBase(interruptedMsg);
                }
                restoreFile = (BackupFile) files.get(j);

                // Deltas ("D" and "I") keep their list order. Every other type is taken as the
                // full file, and if several appear the last one wins. Without a full file the
                // chain cannot be rebuilt, so the record is reported corrupt.
                if ("D".equals(restoreFile.getTypeName()) || "I".equals(restoreFile.getTypeName())) {
                  acc.add(restoreFile);
                }
                else {
                  fullRestoreFile = restoreFile;
                }
              }
              if (fullRestoreFile == null) {
                  reporter.fireLogError(messages.getMessage("DELTA_CORRUPT"));
                  reporter.fireLogMessage(messages.getMessage("DELTA_CORRUPT"), topDirPath, -1);
                  return;
              }

              // skipCount is not changed later in this method, so the final permission step
              // depends only on permit text being present; overwriteSystemFile stays false for
              // FileRestoreTask.
              int skipCount = 0;
              boolean overwriteSystemFile = false;

              if (acc.size() != 0) {
                // A fresh index for this merge, filled by RestoreDeltaTask and read by
                // DeltaStreamCopier.
                tracker = new BackupIndex();
                // _restoreDelta.tmp and _restoreFull.tmp sit in restoreDir, and the finally block
                // deletes both whatever the outcome.
                File trackFile2 = new File(restoreDir, "_restoreDelta.tmp");
                File fullRestoreFile2 = new File(restoreDir, "_restoreFull.tmp");
                RandomAccessStore networkFile = null;
                try {
                  IdMapping.debug("Restorecmd",backupSource);

                  RestoreDeltaTask deltaRestore = new RestoreDeltaTask(
                                              context,
                                              backupSource,
                                              backupSetName,
                                              restoreSession,
                                              acc,
                                              fullRestoreFile,
                                              restoreDir,
                                              trackFile2,
                                              fullRestoreFile2,
                                              reporter,
                                              backupId,
                                              this,
                                              tracker,
                                              topDirPath);
                  // Downloads the full file and the deltas; a cancel raised meanwhile is caught
                  // right after, before any merge.
                  deltaRestore.restoreDeltas();

                  if (cancelled) {
                    throw new StringBase(interruptedMsg);
                  }

                  // The merged stream reads trackFile2 through RandomAccessStore and
                  // fullRestoreFile2 through DeltaStreamCopier, guided by tracker.
                  reporter.fireLogInfo(mergeRestoreMsg);
                  reporter.fireLogMessage(mergeRestoreMsg, topDirPath, -1);

                  // Recover original file
                  networkFile = new RandomAccessStore(trackFile2,
                                                                                             "r",
                                                                                             15,
                      33554432);
                  // Dump original file
                  DeltaStreamCopier fb = new DeltaStreamCopier(
                      fullRestoreFile2,
                      networkFile,
                      tracker);

                // Plain target: the old file is removed, the merged data is written and the remote
                // time is stamped on it. The two-second pause comes before the store is closed.
                if (!MswinSystemBackup.isSystemBackup(restoreSession.getPassword(), topDir)) {
                  if (topDir.exists()) {
                      topDir.delete();
                  }

                  fb.writeToFile(topDir);

                  deltaRestore.setFileTime(topDir, remoteModifiedDate.getTime());

                  try {
                      Thread.currentThread().sleep(2000);
                  } catch (Exception e) {}

                  try {
                      networkFile.close();
                  } catch (java.io.IOException e) {}
                } else {
                  // System backup: the merged data is piped into UntarOnTheFly, which unpacks it
                  // under the system backup root instead of writing a single file.
                  PipedInputStream pis = null;
                  PipedOutputStream pos = null;

                  java.lang.reflect.Constructor constructor = null;
                  // Reflection looks up PipedInputStream(int) to get a 4096-byte pipe; any
                  // reflective failure falls back to the no-argument constructor and its default
                  // buffer size.
                  try {
                    Class[] dataTyps = new Class[1];
                    dataTyps[0] = Integer.TYPE;

                    constructor = (pipedInputStreamClass == null ? pipedInputStreamClass = loadClass("java.io.PipedInputStream") : pipedInputStreamClass)
                            .getConstructor(dataTyps);

                    Integer parameters = new Integer(4096);
                    Object object = constructor.newInstance(new Object[]{parameters});
                    pis = ((PipedInputStream) object);
                  }
                  catch (NoSuchMethodException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  catch (SecurityException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  catch (InstantiationException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  catch (IllegalAccessException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  catch (IllegalArgumentException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  catch (InvocationTargetException ex) {
                    // ignore
                    pis = new PipedInputStream();
                  }
                  // Connecting the writer end here gives both threads below one shared pipe.
                  pos = new PipedOutputStream(pis);

                  // A null root leaves no unpack destination; the Exception leaves through the
                  // outer catch and rethrow.
                  File systemFileDestination = MswinSystemBackup.getRootBackupFolder(topDir);
                  if(systemFileDestination == null) {
                      throw new Exception(messages.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" +topDir.getAbsolutePath());
                  }

                  String systemImageFileName = "_restore.tmp";

                  // Removes the existing logged target path before unpacking.
                  if(FileUtil.exists(new File(topDirPath))) {
                      FileUtil.deletePath(topDirPath);
                  }

                  // thread1 unpacks from pis into the root as _restore.tmp, and thread2 runs
                  // OutputWriterTask, which is given fb and pos. Both threads are joined before
                  // the result is read.
                  UntarOnTheFly sysBRestore = new UntarOnTheFly(pis, 4096, systemFileDestination, systemImageFileName, null, reporter);
                  Thread thread1 = sysBRestore.newThread();
                  Thread thread2 = new Thread(new OutputWriterTask(fb, pos));

                  thread1.start();
                  thread2.start();

                  thread1.join();
                  thread2.join();

                  try {
                      Thread.currentThread().sleep(2000);
                  } catch (Exception e) {}

                  try {
                      // Closed here and again in the finally block; close errors are ignored in
                      // both places.
                      networkFile.close();
                  } catch (java.io.IOException e) {}

                  // An error recorded by the untar task is rethrown only after both threads have
                  // finished.
                  TaskResult result =  sysBRestore.getResult();
                  if (result != null && result.error != null) {
                      throw result.error;
                  }
                }
                } finally {
                  if (networkFile != null) {
                      try {
                          networkFile.close();
                      } catch (java.io.IOException e) {}
                  }
                  // Temp files are deleted even when the merge or unpack failed.
                  fullRestoreFile2.delete();
                  trackFile2.delete();
                }
              }
              else {
                // No deltas: FileRestoreTask downloads the full file straight to topDir.
                new FileRestoreTask(context,
                                    backupSource,
                                    backupSetName,
                                    restoreSession,
                                    fullRestoreFile,
                                    topDir,
                                    reporter,
                                    backupId,
                                    this,
                                    overwriteSystemFile,
                                    topDirPath).doRestore();
              }

              // For a Mac fork record, the target is cut to the recorded fork size. This goes
              // through macUtil when Mac support is on; otherwise the file is truncated only if it
              // is longer, so a 5000-byte file with fork size 4096 becomes 4096 bytes while a
              // 3000-byte file is left as it is.
              if ("MAC_FORK_FILE".equals(fileSet.getFileType())) {
                long trueFileSize = fileSet.getForkSize();
                if (macUtil != null && BackupContext.macEnabled) {
                  try {
                    IdMapping.debug("RestoreCmd set Fork", topDir.getAbsolutePath() + " " + trueFileSize);
                    macUtil.setFork(topDir.getAbsolutePath(), trueFileSize);
                  }
                  catch (Exception ex) {
                    throw ex;
                  }
                }
                else {
                  if (topDir.length() > trueFileSize) {
                    RandomAccessFile raFile = new RandomAccessFile(topDir, "rw");
                    raFile.setLength( (long) trueFileSize);
                    raFile.close();
                  }
                }
              }
              reporter.fireLogBackup(topDirPath);

              // The record's permit text is reapplied with the counters untouched, since this
              // restore is counted just below.
              if ((fileSet.getPermitInfo() != null) && (!"".equals(fileSet.getPermitInfo())) && (skipCount == 0)) {
                applyFilePermissions(new PermitInfo(fileSet.getSetName(), resolveRestorePath(fileSet.getSetName()).getAbsolutePath(), fileSet.getPermitInfo()), false, fileSet.getTotalBytes(), false, FileUtil.isDirectory(topDir));
              }

              // Success fires the same fileSkipped(-1) event that the skip paths fire.
              restoredCount++;
              reporter.fireFileSkipped(new Long(-1));

          }
          catch (Throwable thrown) {
              // Rethrows the original throwable unchanged.
              throw rethrow(thrown);
          }
      }

    /**
     * Restores Exchange message records. Folder records ("T") recurse per file. Each leaf is
     * checked against the existing store node, downloaded through the same full-or-delta path as
     * restoreFile, then imported into the store under its set name.
     */
    public final void restoreMsExchangeMessages(DownloadFileSetTree tree) throws
        MSExMessageExpt, StringBase, IOException {
        final MSExchangeMessageBackupManager mgr = MSExchangeMessageBackupManager.
            getInstance(new MSExchangeMessageBackupEvent());

        //  Get the total bytes so we track progress correctly
        totalBytes = tree.getTotalBytes();

        boolean overwriteSystemFile = false;
        Iterator i = tree.iterator();

        while (i.hasNext()) {
            if (cancelled) {
                throw new StringBase(interruptedMsg);
            }

            BackupSetRecord fileSet = (BackupSetRecord) i.next();
            File topDir = resolveRestorePath(fileSet.getSetName());
            String topDirPath = topDir.getAbsolutePath();
            File restoreDir = topDir.getParentFile();

            BackupFile fullRestoreFile = null;
            ArrayList acc = new ArrayList();
            BackupFile restoreFile;
            long restoreFileSize = fileSet.getTotalBytes();

            ArrayList filteredFileList = fileSet.getFiles();

            // Folder records only recurse; no store folder is created and no counter changes for
            // them here.
            if ("T".equals(fileSet.getEnabledFlag())) {
                // Just recurse here rather than set all kinds of file options
                for (int j = 0; j < filteredFileList.size(); j++) {
                    if (cancelled) {
                        throw new StringBase(interruptedMsg);
                    }

                    BackupFile nextFile = (BackupFile) filteredFileList.get(j);
                    restoreMsExchangeMessages(new DownloadFileSetTree(tree.getFileSet(),
                        nextFile.getClientPath(), reporter, null, ""));
                }
                continue;
            }
            else {
                // The first path segment under restoreToDir; it is deleted after the import, so
                // the message is kept only in the store.
                File restoreFilePath = resolveTopFile(fileSet.getSetName());
                long localModifiedTime = Long.parseLong(String.valueOf(topDir.
                    lastModified()));

                String remoteModifiedTimeStr = String.valueOf(fileSet.
                    getModifiedTime());
                long remoteModifiedTime = Long.parseLong(
                    remoteModifiedTimeStr);

                Date remoteModifiedDate = null;
                if (remoteModifiedTime > 19700000000000000L) {
                    remoteModifiedDate = DateUtil.parseDate(
                        remoteModifiedTimeStr, "yyyyMMddHHmmssSSS");
                }
                else {
                    remoteModifiedDate = new Date(remoteModifiedTime);
                }

                // A message counts as a duplicate only when all six fields match the existing
                // node. A cancel at the overwrite prompt or an I/O error is passed on; any other
                // exception from the lookup is swallowed and the message is downloaded.
                try {
                    com.ixdaria.afc.microsoft.ExMessageNodes.Node exNode =
                        mgr.getSingleNode(fileSet.getSetName());

                    if (exNode != null) {
                        com.ixdaria.afc.microsoft.ExMessageNodes.ExMessageMailNode exMailNode =
                            (com.ixdaria.afc.microsoft.ExMessageNodes.ExMessageMailNode) exNode;

                        // A null field on the stored node makes the equals chain below throw,
                        // which also sends the message on to download.
                        String localMessageId = exMailNode.getId();
                        String localFrom = exMailNode.getFrom();
                        String localTo = exMailNode.getTo();
                        String localSubject = exMailNode.getSubject();
                        String localReceivedDate = exMailNode.getReceivedDate();
                        String localSentDate = exMailNode.getSentDate();

                        //if we do have parents, try to check if it's duplicate file or not
                        if (localMessageId.equals(fileSet.getMessageId()) &&
                            localFrom.equals(fileSet.getFrom()) &&
                            localTo.equals(fileSet.getTo()) &&
                            localSubject.equals(fileSet.getSubject()) &&
                            localReceivedDate.equals(fileSet.getReceivedDate()) &&
                            localSentDate.equals(fileSet.getSentDate())) {

                            //if it's same file, log the related message
                            String fileName = messages.getMessage(
                                "MAIL_SAME_MAIL_MSG", topDirPath);
                            reporter.fireLogInfo(fileName);
                            reporter.fireLogMessage(fileName, "", -1);

                            // count the message as skipped
                            skippedBytes += fileSet.getTotalBytes();
                            skippedCount++;
                            reporter.fireFileSkipped(new Long(-1));

                            continue;
                        }
                        else {
                            String fileName = "";
                            //if Message ID is empty
                            if (localMessageId.equals("")) {
                                fileName = messages.getMessage(
                                    "BS_MSEXCHANGE_NOT_FOUND");

                                reporter.fireLogInfo(fileName);
                                reporter.fireLogMessage(fileName, "", -1);

                                // count the message as skipped
                                skippedBytes += fileSet.getTotalBytes();
                                skippedCount++;
                                reporter.fireFileSkipped(new Long(-1));

                                continue;
                            }
                            else {
                                // A differing message with a real id is downloaded only if
                                // confirmOverwrite agrees; a declined overwrite is counted inside
                                // that method.
                                if (!confirmOverwrite(fileSet.getSetName(),
                                                      fileSet.getTotalBytes())) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                catch (StringBase ex) {
                    throw ex;
                }
                catch (IOException ex) {
                    throw ex;
                }
                catch (Exception e) {
                }

                reporter.fireLogInfo(messages.getMessage(
                    "RESTORE_MGR_DOWNLOADING", topDir.getAbsolutePath(),
                    SizeFormatter2.formatBinarySizeAuto(fileSet.
                    getTotalBytes())));
                reporter.fireLogMessage(messages.getMessage(
                    "BS_GENERAL_MSG_WITH_SYMBOL",
                    messages.getMessage("BS_RESTORE_FILE")),
                                        topDirPath, 0);

                reporter.fireSetCurrentFileSize(new Long(restoreFileSize));

                // A broken chain skips just this message, and the loop goes on with the next
                // record.
                if (!isDeltaChainValid(filteredFileList)) {
                    reporter.fireLogError(messages.getMessage(
                        "DELTA_CORRUPT"));
                    reporter.fireLogMessage(messages.getMessage(
                        "DELTA_CORRUPT"), topDirPath, -1);
                    continue;
                }

                for (int j = 0; j < filteredFileList.size(); j++) {
                    if (cancelled) {
                        throw new StringBase(interruptedMsg);
                    }
                    restoreFile = (BackupFile) filteredFileList.get(
                            j);
                    if ("D".equals(restoreFile.getTypeName()) ||
                        "I".equals(restoreFile.getTypeName())) {
                        acc.add(restoreFile);
                    }
                    else {
                        fullRestoreFile = restoreFile;
                    }
                }
                if (fullRestoreFile == null) {
                    reporter.fireLogError(messages.getMessage(
                        "DELTA_CORRUPT"));
                    reporter.fireLogMessage(messages.getMessage(
                        "DELTA_CORRUPT"), topDirPath, -1);
                    continue;
                }
                try{
                    if (acc.size() != 0) {
                        tracker = new BackupIndex();
                        // The two temp files live in the parent of topDir and are deleted in the
                        // finally block.
                        File fullRestoreFile2 = new File(
                            restoreDir, "_restoreDelta.tmp");
                        File trackFile2 = new File(
                            restoreDir, "_restoreFull.tmp");
                        try {
                            RestoreDeltaTask deltaRestore = new
                                RestoreDeltaTask(
                                context,
                                backupSource,
                                backupSetName,
                                restoreSession,
                                acc,
                                fullRestoreFile,
                                restoreDir,
                                fullRestoreFile2,
                                trackFile2,
                                reporter,

                                backupId,
                                this,
                                tracker,
                                topDirPath);
                            deltaRestore.restoreDeltas();

                            if (cancelled) {
                                throw new StringBase(interruptedMsg);
                            }

                            reporter.fireLogInfo(mergeRestoreMsg);
                            reporter.fireLogMessage(mergeRestoreMsg, topDirPath,
                                -1);

                            // Dump original file
                            DeltaStreamCopier dumpOriginalFile = new
                                DeltaStreamCopier(
                                trackFile2,
                                fullRestoreFile2,
                                tracker);

                            // Any earlier file at topDir is removed before the merged data is
                            // written.
                            if (topDir.exists()) {
                                topDir.delete();
                            }
                            dumpOriginalFile.writeToFile(
                                topDir);
                        }
                        finally {
                            trackFile2.delete();
                            fullRestoreFile2.delete();
                        }
                    }
                    else {
                        new FileRestoreTask(context,
                                            backupSource,
                                            backupSetName,
                                            restoreSession,
                                            fullRestoreFile, topDir, reporter,
                                            backupId, this, overwriteSystemFile, topDirPath).doRestore();
                    }

                    // Imports the restored file into the store. An exception here skips the
                    // counters and folder cleanup below and is handled by the catch blocks.
                    mgr.restoreMSExchangeMessage(fileSet.getSetName(), topDir.getAbsolutePath());

                    reporter.fireLogBackup(topDirPath);
                    // The extracted top-level folder is removed after the import.
                    if (restoreFilePath.exists()) {
                        FileUtil.deleteTree(restoreFilePath);
                    }
                    restoredCount++;
                    reporter.fireFileSkipped(new Long(-1));
                }
                catch (NamedString ex) {
                      // Same outcome rules as restoreEntries: encryption skips warn and continue,
                      // StringBase and IOException end the restore, and other exceptions are
                      // logged per message.
                      String fileName = messages.getMessage("RESTORE_ENCRYPT_SKIP", topDirPath);
                      reporter.fireLogWarn(fileName);
                      reporter.fireLogMessage(fileName, "", -1);
                      continue;
                }
                catch (StringBase ex) {
                    throw ex;
                }
                catch (IOException ex) {
                    throw ex;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String fileName = messages.getMessage("RESTORE_MGR_ERROR", topDirPath, e.getMessage());
                    reporter.fireLogError(fileName);
                    reporter.fireLogMessage(fileName, "", -1);
                    continue;
                }
            }
        }
    }

    /**
     * Restores MAPI mail records. Folder records create the matching store folder when needed and
     * then recurse. A message is skipped when its id already exists in its parent folder;
     * otherwise it is downloaded to a .msg file and imported into that folder.
     */
    public final void restoreMapiMessages(DownloadFileSetTree tree) throws MSExMessageExpt, StringBase,
    IOException {
        IdMapping.debug("restoreMAPIMail", tree.getSetId());
        final MAPIExMessageBackupManager mgr = MAPIExMessageBackupManager.getInstance();

        //  Get the total bytes so we track progress correctly
        totalBytes = tree.getTotalBytes();
        Iterator i = tree.iterator();
        while(i.hasNext()) {
            if (cancelled) {
                throw new StringBase(interruptedMsg);
            }

            BackupSetRecord fileSet = (BackupSetRecord) i.next();
            String rootFilePath = fileSet.getSetName();
            ArrayList filteredFileList = fileSet.getFiles();
            BackupFile fullRestoreFile = null;
            ArrayList acc = new ArrayList();
            BackupFile restoreFile;
            long restoreFileSize = fileSet.getTotalBytes();
            // The current size is announced for every record, folders included.
            reporter.fireSetCurrentFileSize(new Long(restoreFileSize));

            if ("T".equals(fileSet.getEnabledFlag())) {
                for (int j = 0; j < filteredFileList.size(); j++) {
                    // A MAPI error on one child is logged and the next child is tried; a
                    // StringBase from a cancel still leaves the method.
                    try {
                        if (cancelled) {
                            throw new StringBase(interruptedMsg);
                        }

                        BackupFile nextFile = (BackupFile) filteredFileList.get(j);
                        String fileName = MAPINodes.getDisplayPath(fileSet.getSetName());
                        // Only IPF.Note records create a store folder, and only when the child's
                        // client path is not already a folder.
                        if (fileSet.getFileType().equals("IPF.Note")) {
                                if (mgr.isFolderExist(nextFile.getClientPath())) {
                                String skipFileName = messages.getMessage("RESTORE_SAME_DIR", fileName);
                                reporter.fireLogInfo(skipFileName);
                                reporter.fireLogMessage(skipFileName, "", 0);
                            } else {
                                reporter.fireLogInfo(messages.getMessage("RESTORE_MGR_CREATE_DIR", fileName));
                                reporter.fireLogMessage(messages.getMessage("RESTORE_MGR_CREATE_DIR", fileName), "", -1);
                                mgr.mkdirs(fileSet.getSetName());
                            }
                        }

                        restoreMapiMessages(new DownloadFileSetTree(tree.getFileSet(), nextFile.getClientPath(), reporter, null, ""));
                    }  catch (MSExMessageExpt ex) {
                        reporter.fireLogError(ex.getMessage());
                        reporter.fireLogMessage(ex.getMessage(), rootFilePath, -1);
                    }
                }
                continue;
            } else {
                // mboxParentDir, the message's store folder, is the parent of the set name.
                // dirName is resolved from that folder's display path and holds the merge temp
                // files. The restored message goes to restoreToDir under a name built from the
                // current time in milliseconds, so a clock reading of 123456 gives 123456.msg.
                File mboxDir = new File(rootFilePath);
                String mboxParentDir = mboxDir.getParent();
                File dirName = resolveRestorePath(MAPINodes.getDisplayPath(mboxParentDir));
                String targetFileName = Long.toString(System.currentTimeMillis()) + ".msg";
                File restoreDir = new File(restoreToDir, targetFileName);

                // fileName, built with the third argument false, goes to fireLogMessage;
                // fileNameForLog goes to the info, warning and error logs.
                String fileName = MAPINodes.getDisplayPath(fileSet.getSetName(), fileSet.getSubject(), false);
                String fileNameForLog = MAPINodes.getDisplayPath(fileSet.getSetName(), fileSet.getSubject());
                String remoteModifiedTimeStr = String.valueOf(fileSet.getModifiedTime());
                long remoteModifiedTime = Long.parseLong(remoteModifiedTimeStr);

                Date remoteModifiedDate = null;
                if (remoteModifiedTime > 19700000000000000L){
                    remoteModifiedDate = DateUtil.parseDate(remoteModifiedTimeStr, "yyyyMMddHHmmssSSS");
                } else {
                    remoteModifiedDate = new Date(remoteModifiedTime);
                }

                try {
                    // Duplicates are found by message id within the parent folder. A MAPI error
                    // here counts as no duplicate, and the download goes ahead.
                    if (mgr.isMessageExist(mboxParentDir, fileSet.getMessageId())) {
                        String sameFileName = messages.getMessage("MAIL_SAME_MAIL_MSG", fileName);
                        String sameFileNameLog = messages.getMessage("MAIL_SAME_MAIL_MSG", fileNameForLog);

                        reporter.fireLogInfo(sameFileNameLog);
                        reporter.fireLogMessage(sameFileName, "", 0);
                        skippedBytes += fileSet.getTotalBytes();
                        skippedCount++;
                        reporter.fireFileSkipped(new Long(-1));
                        continue;
                    }  // if there's no matching, means no duplicated mail

                }
                catch (MSExMessageExpt ex) {
                    // if no local file, keep going to download
                }

                reporter.fireLogInfo(
                     messages.getMessage("RESTORE_MGR_DOWNLOADING", fileNameForLog, SizeFormatter2.formatBinarySizeAuto(fileSet.getTotalBytes())));
                reporter.fireLogMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_RESTORE_FILE")), fileName, 0);

                // Verify all files have same key set, and there's no current file without full file
                if (!isDeltaChainValid(filteredFileList)) {
                    reporter.fireLogError(messages.getMessage("DELTA_CORRUPT"));
                    reporter.fireLogMessage(messages.getMessage("DELTA_CORRUPT"), fileName, -1);
                    continue;
                }

                for(int j = 0; j < filteredFileList.size(); j++) {
                    if (cancelled) {
                        throw new StringBase(interruptedMsg);
                    }
                    restoreFile = (BackupFile) filteredFileList.get(j);
                    if("D".equals(restoreFile.getTypeName())|| "I".equals(restoreFile.getTypeName())) {
                        acc.add(restoreFile);
                    } else {
                        fullRestoreFile = restoreFile;
                    }
                }

                if(fullRestoreFile == null) {
                    reporter.fireLogError(messages.getMessage("DELTA_CORRUPT"));
                    reporter.fireLogMessage(messages.getMessage("DELTA_CORRUPT"), fileName, -1);
                    continue;
                }

                try {
                    if(acc.size() != 0) {
                        tracker = new BackupIndex();
                        // Temp merge files go to dirName and are removed in finally; the merged
                        // message is written to restoreDir, which here is the .msg file.
                        File fullRestoreFile2 = new File(dirName, "_restoreDelta.tmp");
                        File trackFile2 = new File(dirName, "_restoreFull.tmp");

                        try {
                            RestoreDeltaTask deltaRestore = new RestoreDeltaTask(
                                    context,
                                    backupSource,
                                    backupSetName,
                                    restoreSession,
                                    acc,
                                    fullRestoreFile,
                                    dirName,
                                    fullRestoreFile2,
                                    trackFile2,
                                    reporter,
                                    backupId,
                                    this,
                                    tracker,
                                    fileName);
                            deltaRestore.restoreDeltas();
                            if (cancelled) {
                                throw new StringBase(interruptedMsg);
                            }
                            reporter.fireLogInfo(mergeRestoreMsg);
                            reporter.fireLogMessage(mergeRestoreMsg, fileName, -1);
                            DeltaStreamCopier dumpOriginalFile = new DeltaStreamCopier(trackFile2, fullRestoreFile2, tracker);
                            if (restoreDir.exists()) {
                                restoreDir.delete();
                            }
                            dumpOriginalFile.writeToFile(restoreDir);
                        } finally {
                            trackFile2.delete();
                            fullRestoreFile2.delete();
                        }
                    } else {
                        new FileRestoreTask(context, backupSource, backupSetName, restoreSession, fullRestoreFile, restoreDir, reporter,
                                         backupId, this, false, fileName).doRestore();
                    }

                    // The import runs only when the record has a message id. A MAPI failure
                    // refreshes the session and retries once; a second failure is logged with the
                    // skip message, and any other exception is logged, so the message is still
                    // counted as restored.
                    if (fileSet.getMessageId() != null && ! "".equals(fileSet.getMessageId())){
                        try {
                            IdMapping.debug("RestoreCmd output",restoreDir.getAbsolutePath());
                            mgr.restoreMessage(mboxParentDir, restoreDir.getAbsolutePath());
                            reporter.fireLogBackup(fileNameForLog);
                        } catch (MSExMessageExpt ex1) {
                            IdMapping.debug("RestoreCmd","Restart MAPI Session");
                            mgr.refreshSession();
                            try {
                                mgr.restoreMessage(mboxParentDir, restoreDir.getAbsolutePath());
                            } catch (MSExMessageExpt ex2) {
                                reporter.fireLogError(messages.getMessage("SKIP_RESTORE_FILE", fileNameForLog, ex2.getMessage()));
                                reporter.fireLogMessage(messages.getMessage("SKIP_RESTORE_FILE", fileName, ex2.getMessage()), "", -1);
                            }
                        } catch (Exception ex2) {
                            reporter.fireLogError(ex2.getMessage());
                            reporter.fireLogMessage(ex2.getMessage(), "", -1);
                        }

                        // dirName is deleted after the import attempt, whether the import
                        // succeeded or not.
                        if (dirName.exists()) { // delete parent folder
                            FileUtil.deleteTree(dirName);
                        }
                    }
                    restoredCount++;
                    reporter.fireFileSkipped(new Long(-1));
                }
                catch (NamedString ex) {
                      String skipFileName = messages.getMessage("RESTORE_ENCRYPT_SKIP", fileName);
                      String skipFileNameLog = messages.getMessage("RESTORE_ENCRYPT_SKIP", fileNameForLog);
                      reporter.fireLogWarn(skipFileNameLog);
                      reporter.fireLogMessage(skipFileName, "", -1);
                      continue;
                }
                catch (StringBase ex) {
                    throw ex;
                }
                catch (ObcMessageException ex) {
                    // ObcMessageException is turned into the same interrupted StringBase as a
                    // cancel.
                    throw new StringBase(interruptedMsg);
                }
                catch (IOException ex) {
                    throw ex;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String skipFileName = messages.getMessage("RESTORE_MGR_ERROR", fileName, e.getMessage());
                    String skipFileNameLog = messages.getMessage("RESTORE_MGR_ERROR", fileNameForLog, e.getMessage());
                    reporter.fireLogError(skipFileNameLog);
                    reporter.fireLogMessage(skipFileName, "", -1);
                    continue;
                }
            }
        }
    }

    /**
     * Accepts a version list only if every entry has the same FbJob and Note as the first, and at
     * most one entry has backup job "current" in any letter case. An empty list passes. For
     * example, three entries that share FbJob and Note but include two marked "Current" fail at
     * the second one.
     */
    final boolean isDeltaChainValid(ArrayList fileList) {
        int currentAO = 0;
        String previousFbJob = "";
        String previousNote = "";

        for(int ctr = 0; ctr < fileList.size(); ctr++) {
            BackupFile restoreFile = (BackupFile) fileList.get(ctr);
            if((ctr != 0) && ( (!previousFbJob.equals( restoreFile.getFbJob() )) ||
                               (!previousNote.equals( restoreFile.getNote() )) )
                                ) {
                return false;
            } else {
                previousFbJob = restoreFile.getFbJob();
                previousNote  = restoreFile.getNote();
            }

            // Lower-casing both sides makes "CURRENT", "Current" and "current" all match.
            if("Current".toLowerCase().equals(
                    restoreFile.getBackupJob().toLowerCase())) {
                if(currentAO == 0) {
                    currentAO++;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the part before the first "/", so "mbox/Inbox/1" gives restoreToDir/mbox, and a name
     * with no slash is used whole. The result passes the same containment check as
     * resolveRestorePath.
     */
    private final File resolveTopFile(String rootFilePath) {
        File result;
        if(rootFilePath.indexOf("/") != -1) {
            result = new File(restoreToDir, rootFilePath.substring(0, rootFilePath.indexOf("/")));
        } else {
            result = new File(restoreToDir, rootFilePath);
        }

        return ensureWithinRestoreDir(result);
    }

    private final File ensureWithinRestoreDir(File file) {
        // An empty restoreToDir means restoring to original locations, where there is no base to
        // check against.
        if ("".equals(restoreToDir.getPath())) {
            return file;
        }
        try {
            // Canonical paths resolve "." and "..", so with base /r the path /r/../etc becomes
            // /etc and is refused with IllegalArgumentException.
            String base = restoreToDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The added separator stops a sibling such as /rx from passing as inside /r, while the
            // base itself is still allowed.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(basePrefix)) {
                throw new IllegalArgumentException("Invalid restore path: " + file.getPath());
            }
        } catch (IOException ex) {
            // A path that cannot be canonicalized is refused the same way.
            throw new IllegalArgumentException("Invalid restore path: " + file.getPath());
        }
        return file;
    }

    /**
     * Apply the file permissions or resource information stored with the
     * backup set file to the restored file.
     *
     * @param pi permit information of the current backup set file that is being restored
     * @param isOnlineRestore whether to log the same-file message instead of the same-permission message
     * @param fileSize size of the file, used when updating the counters
     * @param decreaseFileCount whether to update the restored / skipped counters
     * @param isDirectory whether the restored file is a directory
     */
    private final void applyFilePermissions(PermitInfo pi, boolean isOnlineRestore, long fileSize, boolean decreaseFileCount, boolean isDirectory) {
        // Runs only on Mac or when overwrite is on. The permit text names its source system after
        // "OS=", and the next three characters choose the WIN, LIN or MAC branch; any other code
        // does nothing.
        if(!(SystemEnvironment.IS_MAC || overwrite)) { return; }

        String fileName = pi.getName();
        String restoreFileName = pi.getPath();
        String filePermit = pi.getPermitInfo();

        // Needs at least six characters: the length of "OS=" plus a three-letter code.
        if((filePermit != null) && (filePermit.length() >= "OS=".length()+3)) {
            int addIndex = filePermit.indexOf("OS=") + "OS=".length();
            if(filePermit.length() < addIndex+3) { return; }

            String os = filePermit.substring(addIndex, addIndex+3);
            // A missing target is reported as an error, and nothing else is tried.
            if(!FileUtil.exists(new File(restoreFileName))) {
                String internalString = messages.getMessage("BS_FILE_DOES_NOT_EXIST", restoreFileName);
                reporter.fireLogError(internalString);
                reporter.fireLogMessage(internalString, restoreFileName, -1);
                return;
            }

            // The branches below run only when the backed-up name and the local path end in the
            // same file name, so "/a/b/x.txt" and "/r/x.txt" qualify, while a renamed target gets
            // no permissions.
            if(sameFileName(fileName, restoreFileName))
            if("WIN".equals(os)) {
                if(traceEnabled) {
                    try {
                        // The attributes are the text between "ATTR=" and "SD=", and the
                        // descriptor is everything after "SD=", so "...ATTR=32SD=abc" gives
                        // attributes 32 and descriptor "abc". Empty attribute text counts as 0.
                        int startIndex = filePermit.indexOf("ATTR=") + "ATTR=".length();
                        int endIndex = filePermit.indexOf("SD=");
                        if(startIndex < 0 || endIndex < 0) return;
                        String attributes = filePermit.substring(startIndex, endIndex);
                        String acl = filePermit.substring(endIndex + "SD=".length());

                        int localAttributes = 0;
                        if(!((attributes == null) || ("".equals(attributes)))) {
                            localAttributes = Integer.parseInt(attributes);
                        }

                        // Get current file attributes
                        String localAcl = (windowsUtil!=null) ?
                                    windowsUtil.getWinSecurityDescriptor(
                                    restoreFileName, notifier)
                                :
                                    "";
                        int attributesMask = (windowsUtil!=null)?
                                windowsUtil.getFileAttr(restoreFileName)
                                :
                                    0;

                        // Nothing is changed or logged unless windowsUtil exists, the stored
                        // descriptor is non-empty and the stored attributes are non-zero.
                        if((windowsUtil!=null) && (!("".equals(acl))) && (!(0 == localAttributes))) {
                            // A change is needed when the descriptors differ by more than
                            // sizeMatches allows, or when the attribute bits differ.
                            if(!sizeMatches(localAcl, acl) || !(attributesMask == localAttributes)) {
                                String fileNameInfo = messages.getMessage(messages.
                                        getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_FPERMIT_SET_PERMISSION")));
                                reporter.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", fileNameInfo, restoreFileName));
                                reporter.fireLogMessage(fileNameInfo, restoreFileName, -1);

                                // For permission-only records, the size leaves the byte total and
                                // the record counts as restored.
                                if(decreaseFileCount) {
                                    totalBytes -= fileSize;
                                    restoredCount++;
                                    reporter.fireFileSkipped(new Long(-1));
                                }

                                // A drive root gets only its security descriptor; any other path
                                // gets attributes and descriptor together.
                                if(isProtectedPath(restoreFileName)) {
                                    windowsUtil.setSecurityDescriptor(restoreFileName, acl);
                                }
                                else {
                                    // Set Windows NT/2000 extended attributes
                                    windowsUtil.setFileAttrWithSecurityDescriptor(
                                            restoreFileName,
                                            acl,
                                            localAttributes);
                                }
                            } else {
                                // Unchanged permissions are logged with the same-file wording for
                                // online restores, and the record counts as skipped when counters
                                // are on.
                                String internalString = messages.getMessage("BS_SAME_PERMISSION_FOUND",
                                        restoreFileName);
                                if (isOnlineRestore) {
                                    internalString = messages.getMessage(
                                            "ONLINE_RESTORE_CMD_SAME_FILE_MSG",
                                            restoreFileName);
                                }
                                reporter.fireLogInfo(internalString);
                                reporter.fireLogMessage(internalString, "", -1);
                                if(decreaseFileCount) {
                                    skippedBytes += fileSize;
                                    skippedCount++;
                                    reporter.fireFileSkipped(new Long(-1));
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any failure here, parse errors included, becomes a warning, and the
                        // restore continues.
                        String internalString = messages.getMessage(
                            "BS_FPERMIT_SET_PERMISSION_FAIL", restoreFileName);
                        reporter.fireLogWarn(internalString);
                        reporter.fireLogMessage(internalString, "", -1);
                    }
                } else {
                    // Without traceEnabled, Windows permissions are not applied, and a warning
                    // says so, using the resource wording on Mac.
                    String internalString = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoreFileName);
                    if (SystemEnvironment.IS_MAC) {
                        internalString = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoreFileName);
                    }
                    reporter.fireLogWarn(internalString);
                }
            } else if("LIN".equals(os)) {
                if(SystemEnvironment.IS_UNIX_LIKE) {
                    try {
                      // The text is read as "GID=<g>UID=<u>SD=<mode>", all in decimal:
                      // "GID=100UID=1000SD=420" gives group 100, user 1000 and mode 420, which is
                      // octal 644. Empty parts become 0.
                      int topPos = filePermit.indexOf("GID=") + "GID=".length();
                      int secondPos= filePermit.indexOf("UID=") + "UID=".length();
                      int endPos = filePermit.indexOf("SD=") + "SD=".length();

                      if(topPos < 0 || secondPos < 0 || endPos < 0) return;
                      String gids = filePermit.substring(topPos, filePermit.indexOf("UID="));
                      int localGid = 0;
                      if(!((gids == null) || ("".equals(gids)))) {
                          localGid = Integer.parseInt(gids);
                      }

                      String uids = filePermit.substring(secondPos, filePermit.indexOf("SD="));
                      int localUid = 0;
                      if(!((uids == null) || ("".equals(uids)))) {
                          localUid = Integer.parseInt(uids);
                      }
                      String mode = filePermit.substring(endPos);
                      int localMode = 0;
                      if(!((mode == null) || ("".equals(mode)))) {
                          localMode = Integer.parseInt(mode);
                      }

                      // Current values are read first; with no nixUtil, the method returns without
                      // logging.
                      int newGid = (nixUtil != null)?nixUtil.getGUID(restoreFileName):0;
                      int newUid = (nixUtil != null)?nixUtil.getUID(restoreFileName):0;
                      int newMode = (nixUtil != null)?nixUtil.getMode(restoreFileName):0;

                      if(nixUtil==null) return;

                      // If any of the three values differ, owner, group and mode are all set in
                      // one call. The Unix branch never touches the counters, whatever
                      // decreaseFileCount says.
                      if((localGid != newGid) ||
                         (localUid != newUid) ||
                         (localMode != newMode)) {
                          String fileNameInfo = messages.getMessage(messages.
                            getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_FPERMIT_SET_PERMISSION")));
                          reporter.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", fileNameInfo, restoreFileName));
                          reporter.fireLogMessage(fileNameInfo, restoreFileName, -1);

                          nixUtil.setFileModePermission(restoreFileName, localUid, localGid, localMode);
                      } else {
                          String internalString = messages.getMessage("BS_SAME_PERMISSION_FOUND",
                                  restoreFileName);
                          if (isOnlineRestore) {
                              internalString = messages.getMessage(
                                      "ONLINE_RESTORE_CMD_SAME_FILE_MSG",
                                      restoreFileName);
                          }
                          reporter.fireLogInfo(internalString);
                          reporter.fireLogMessage(internalString, "", -1);
                      }
                  }
                  catch (Exception ex) {
                    String internalString = messages.getMessage(
                        "BS_FPERMIT_SET_PERMISSION_FAIL", restoreFileName);
                      reporter.fireLogWarn(internalString);
                      reporter.fireLogMessage(internalString, "", -1);
                  }
                }
                else {
                    String internalString = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoreFileName);
                    if (SystemEnvironment.IS_MAC) {
                        internalString = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoreFileName);
                    }
                    reporter.fireLogError(internalString);
                }
            } else {
                // Mac resource information needs macUtil and Mac support turned on; otherwise an
                // error is logged.
                if("MAC".equals(os)) {
                    if (macUtil != null && BackupContext.macEnabled) {
                        try {
                            MacUtil gmu = macUtil;
                            // The stored info is the text between "INFO=" and "FORK=". It is
                            // compared with the file's current info after isMacInfoEqual
                            // Base64-decodes both.
                            int startIndex = filePermit.indexOf("INFO=") + "INFO=".length();
                            int endIndex = filePermit.indexOf("FORK=");
                            if(startIndex < 0 || endIndex < 0) return;
                            String localInfo = filePermit.substring(startIndex, endIndex);
                            String originInfo = "";
                            originInfo = (gmu!=null)?gmu.getFileInfo(restoreFileName):"";
                            if(isMacInfoEqual(originInfo, localInfo, isDirectory)) {
                                String internalString = messages.getMessage("BS_SAME_RESOURCE_FOUND", restoreFileName);
                                if (isOnlineRestore) {
                                    internalString = messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", restoreFileName);
                                }
                                reporter.fireLogInfo(internalString);
                                reporter.fireLogMessage(internalString, "", -1);
                            } else {
                                String internalString = messages.getMessage("BS_FRESOURCE_SET_RESOURCE");
                                reporter.fireLogInfo(messages.getMessage("BS_GENERAL_MSG", internalString, restoreFileName));
                                reporter.fireLogMessage(internalString, restoreFileName, -1);
                                // An empty stored info is logged as a change but not written.
                                if (("".equals(localInfo)) && (localInfo != null)) {
                                    return;
                                }
                                if(gmu!=null)
                                  gmu.restoreFileInfo(restoreFileName, localInfo);
                            }
                        }
                        catch (UtilException ue) {
                            // On Mac, the UtilException text is followed by the path in the
                            // warning; elsewhere a generic resource-failure warning is used.
                            // Either way the method stops.
                            if(SystemEnvironment.IS_MAC) {
                               String internalString = new StringBuffer().append(ue.getMessage()).append(restoreFileName).toString();
                               reporter.fireLogWarn(internalString);
                            }
                            else {
                                System.out.println(ue.getMessage());
                                String internalString = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL",
                                    restoreFileName);
                                reporter.fireLogWarn(internalString);
                                reporter.fireLogMessage(internalString, "", -1);
                            }
                            return;
                        }
                        catch (Exception ex) {
                            System.out.println(ex.getMessage());
                            String internalString = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL",
                                restoreFileName);
                            reporter.fireLogWarn(internalString);
                            reporter.fireLogMessage(internalString, "", -1);
                            return;
                        }
                    } else {
                        String internalString = messages.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", restoreFileName);
                        if (SystemEnvironment.IS_MAC) {
                            internalString = messages.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", restoreFileName);
                        }
                        reporter.fireLogError(internalString);
                    }
                }
            }
        }
    }

    /**
     * Compares final path components only; parent directories are ignored.
     */
    private final boolean sameFileName(String fileName1, String fileName2) {
      File file1 = new File(fileName1);
      File file2 = new File(fileName2);

      return file1.getName().equals(file2.getName());
    }

    /**
     * An empty path switches resolveRestorePath to original locations, turns off the containment
     * check and makes confirmDeleteForSync consult the backup set.
     */
    public final void setRestoreToDir(File restoreToDir) {
      this.restoreToDir = restoreToDir;
    }

    public final File getRestoreToDir() {
      return restoreToDir;
    }

    public final void resetProgress() {
      // The counter is static, so this resets it for every processor, not just this one.
      GUIRestorer.progressCounter = 0L;
    }

    /**
     * Exact string match against the logical drive list: if the list holds "C:\", only that exact
     * string matches, not "C:\data".
     */
    public final boolean isProtectedPath(String restoreFileName) {
        String[] protectedDrive = DriveUtil.getLogicalDrives();
        int len = protectedDrive.length;

        int i = 0;
        while(i<len) {
            if(restoreFileName.equals(protectedDrive[i])) {
                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * Exact equality is tried first. Otherwise the content is ignored and only UTF-8 byte lengths
     * are compared, so a 120-byte local descriptor and a 122-byte stored one count as matching.
     */
    public final boolean sizeMatches(String localSD, String remoteSD) {
        // Descriptors also match when their UTF-8 sizes differ by exactly the size of "AI"
        if(localSD.equals(remoteSD)) {
            return true;
        } else {
            try {
                String TRIM_SEQ = "AI";
                int size = localSD.getBytes("UTF8").length;
                int bakSize = remoteSD.getBytes("UTF8").length;
                int trimSize = TRIM_SEQ.getBytes("UTF8").length;

                if(Math.abs(size-bakSize)==trimSize) {
                    return true;
                } else {
                    return false;
                }
            }
            catch (UnsupportedEncodingException ex) {}
        }
        return false;
    }

    /**
     * Base64-decodes both values and lets macUtil compare them. A null macUtil, or any decode or
     * compare failure, reports them as unequal, which leads applyFilePermissions to rewrite the
     * info.
     */
    public final boolean isMacInfoEqual(String localInfo, String remoteInfo, boolean isDirectory){
        if (macUtil == null) {
            return false;
        }

        try {
            byte[] localInfoContent = Base64Codec.decode(localInfo);
            byte[] remoteInfoContent= Base64Codec.decode(remoteInfo);
            MacUtil gmu = macUtil;
            return gmu.isInfoEqual(localInfoContent, remoteInfoContent, isDirectory);
        } catch (Exception ex) {
            return false;
        }
    }

  /**
   * Sets the last modified time of the given file.
   * @param localFileName File
   * @param fileTime long
   */
  protected final  void setLastModifiedTime(File localFileName, long fileTime) {
      // windowsUtil sets the time on Windows NT or later; elsewhere File.setLastModified is called
      // through reflection with the time boxed as a Long. Any failure is logged as an error, not
      // thrown.
      try {
        if ((windowsUtil != null) && (SystemEnvironment.IS_WINDOWS_NT_OR_LATER)) {
            windowsUtil.setLastModified(localFileName.getAbsolutePath(), fileTime);
        }
        else {
            localFileName.getClass().getMethod("setLastModified", Long.TYPE).invoke(localFileName, new Long(fileTime));
        }
      }
      catch (Exception ex) {
          this.reporter.fireLogError(ex.getMessage());
      }
     }

     protected boolean confirmOverwrite(String sNativeFilePath, long overwriteSize)
      throws StringBase, IOException
     {
         // Without a dialog every overwrite is declined, but unlike a chosen skip it is not
         // counted.
         if (confirmDialog == null) {
           reporter.fireLogInfo("No Confirm Dialog Show");
           return false;
         }

       // A stored 4 (skip all) skips and counts this file without asking.
       if (overwriteAnswer == 4) {
           String warningMessageTemp = messages.getMessage(
               "ONLINE_RESTORE_CMD_SKIP_MSG");
           String warningMessage = messages.getMessage(messages.getMessage(
               "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
               "\"" + sNativeFilePath + "\""));

           reporter.fireLogWarn(warningMessage);
           reporter.fireLogMessage(warningMessage, "", -1);

           skippedBytes += overwriteSize;
           skippedCount++;
           reporter.fireFileSkipped(new Long(-1));
           return false;
       }

       // A stored 2 (overwrite all) agrees without asking.
       if (overwriteAnswer == 2) {
           return true;
       }

       confirmDialog.logEvent(messages.getMessage("CONFIRM_DIALOG_TITLE"),
                              messages.getMessage("CONFIRM_FOUND_DUPLICATE"),
                              sNativeFilePath,
                              messages.getMessage("CONFIRM_ASK_OVERWRITE"));
       // The dialog's answer is read through getRetryCount and kept for the next call. 0 cancels
       // the whole restore; 3 and 4 skip and count this file; 1 and any other value overwrite.
       overwriteAnswer = confirmDialog.getRetryCount();
       if (overwriteAnswer == 0) {
         throw new StringBase(interruptedMsg);
       }
       else if (overwriteAnswer == 3 || overwriteAnswer == 4) {
         String warningMessageTemp = messages.getMessage(
             "ONLINE_RESTORE_CMD_SKIP_MSG");
         String warningMessage = messages.getMessage(messages.getMessage(
             "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
             "\"" + sNativeFilePath + "\""));

         reporter.fireLogWarn(messages.getMessage("BS_GENERAL_MSG",
             warningMessage, sNativeFilePath));
         reporter.fireLogMessage(warningMessage, sNativeFilePath, -1);
         skippedBytes += overwriteSize;
         skippedCount++;
         reporter.fireFileSkipped(new Long(-1));
         return false;
       }
       else if (overwriteAnswer == 1) {
         return true;
       }

       return true;
     }

     protected boolean confirmDeleteForSync(String localFileName, String remoteFileName)
      throws StringBase
     {
       String rString = null;
       boolean delete;
       // Without a dialog, no file is ever deleted for sync.
       if (confirmDialog == null) {
         reporter.fireLogInfo("No Confirm Dialog Show");
         return false;
       }

       boolean check = true;

       // Only when restoring to original locations is the remote file checked against the user's
       // backup set. Code -1 (not in the set) routes to the separate deleteSyncAnswer prompt,
       // while 0 and every lookup failure use deleteAnswer. With a non-empty restoreToDir,
       // deleteAnswer is always used.
       if (restoreToDir.getPath().equals("")) {
          int rc = getDeleteCheckCode(remoteFileName);
          if(rc == 0) {
              check = true;
          } else if(rc == -1) {
              check = false;
          } else {
              // just in case check again.
              check = true;
          }
       }

       if (check) {
           // A stored 4 keeps the file and a stored 2 deletes it, both without asking.
           if (deleteAnswer == 4) {
               String warningMessageTemp = messages.getMessage(
                   "DELETE_FOR_SYNC_SKIP");
               rString = messages.getMessage(messages.getMessage(
                   "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
                   "\"" + localFileName + "\""));
               delete = false;
           }
           else if (deleteAnswer == 2) {
               String infoMessageTemp = messages.getMessage(
                "DELETE_FOR_SYNC");
               rString = messages.getMessage(messages.getMessage(
                "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", infoMessageTemp,
                "\"" + localFileName + "\""));
               delete = true;
           }
           else {
               confirmDialog.logEvent(messages.getMessage(
                   "CONFIRM_DELETE_DIALOG_TITLE"),
                   "", localFileName,
                   messages.getMessage("CONFIRM_ASK_DELETE"));
               // 0 cancels the restore; 3 or 4 keep the file; 1 or 2 delete it. Any other answer
               // keeps it, unlike confirmOverwrite, where unknown answers overwrite.
               deleteAnswer = confirmDialog.getRetryCount();

               if (deleteAnswer == 0) {
                   throw new StringBase(interruptedMsg);
               }
               else if (deleteAnswer == 3 || deleteAnswer == 4) {
                   String warningMessageTemp = messages.getMessage(
                       "DELETE_FOR_SYNC_SKIP");
                   rString = messages.getMessage(messages.getMessage(
                       "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
                       "\"" + localFileName + "\""));
                   delete = false;
               }
               else if (deleteAnswer == 1 || deleteAnswer == 2) {
                   String infoMessageTemp = messages.getMessage(
                       "DELETE_FOR_SYNC");
                   rString = messages.getMessage(messages.getMessage(
                       "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", infoMessageTemp,
                       "\"" + localFileName + "\""));
                   delete = true;
               }
               else {
                  String warningMessageTemp = messages.getMessage("DELETE_FOR_SYNC_SKIP");
                  rString = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                               warningMessageTemp,"\"" + localFileName + "\""));
                  delete = false;
               }
           }

       }
       else {
           if (deleteSyncAnswer == 4) {
               String warningMessageTemp = messages.getMessage(
                   "DELETE_FOR_SYNC_SKIP");
               rString = messages.getMessage(messages.getMessage(
                   "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
                   "\"" + localFileName + "\""));
               delete = false;
           }
           else if (deleteSyncAnswer == 2) {
               String infoMessageTemp = messages.getMessage("DELETE_FOR_SYNC");
                rString = messages.getMessage(messages.getMessage(
                "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                infoMessageTemp, "\"" + localFileName + "\""));
                delete = true;
           }
           else {
               // Files outside the user's backup set get a level-2 prompt with an extra
               // not-selected message; its answers follow the same codes.
               confirmDialog.logEventWithLevel(2,
               messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"),
               messages.getMessage("DELETE_FOR_SYNC_NOT_SELECTED"),
               localFileName, messages.getMessage("CONFIRM_ASK_DELETE"));
               deleteSyncAnswer = confirmDialog.getRetryCount();

               if (deleteSyncAnswer == 0) {
                   throw new StringBase(interruptedMsg);
               }
               else if (deleteSyncAnswer == 3 || deleteSyncAnswer == 4) {
                   String warningMessageTemp = messages.getMessage("DELETE_FOR_SYNC_SKIP");
                   rString = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warningMessageTemp,
                   "\"" + localFileName + "\""));
                   delete = false;
               }
               else if (deleteSyncAnswer == 1 || deleteSyncAnswer == 2) {
                    String infoMessageTemp = messages.getMessage("DELETE_FOR_SYNC");
                   rString = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", infoMessageTemp,
                       "\"" + localFileName + "\""));
                    delete = true;
               }
               else {
                    String warningMessageTemp = messages.getMessage("DELETE_FOR_SYNC_SKIP");
                    rString = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                                 warningMessageTemp, "\"" + localFileName + "\""));
                    delete = false;
               }
           }
       }

         // Every path that reaches here has set rString, and the decision is logged before it is
         // returned.
         String showMessage = rString;
         reporter.fireLogInfo(showMessage);
         reporter.fireLogMessage(showMessage, "", -1);

         return delete;
     }

     /**
      * Returns 0 when the remote name is in the user's backup set and -1 when it is not. The codes
      * -9 to -6 mark a missing context, user profile, session user name or backup set, in the
      * order they are checked.
      */
     private int getDeleteCheckCode(String remoteFileName) {
         if(context==null) {
             return -9;
         } else {
             UserProfile up = context.getUserProfile();
             if(up==null) {
                 return -8;
             } else {
                String username = restoreSession.getUserName();
                if(username==null) {
                    return -7;
                } else {
                    BackupSet bs = up.getBackupSet(username);
                    if(bs==null) {
                        return -6;
                    } else {
                        if(bs.containsFile(remoteFileName)) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                }
             }
         }
     }

     /**
      * Reads the user's choice for a missing key. skipAll short-circuits to the skip-all text, and
      * a missing dialog to the skip text. Otherwise the dialog is cleared and its count picks the
      * result: 1 returns the entered description, 2 skip, 3 skip all, anything else cancel.
      */
     protected  String askEncryptingKeyType() {
         String rString = null;

         if (skipAll) {
             return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
         }

         if (inputDialog == null) {
           reporter.fireLogInfo("No Input Dialog Show");
           return "EncryptingKeyRequestDialogController.SKIP_TYPE";
         }

         inputDialog.clear();
         int keyType = inputDialog.getCount();
         switch (keyType) {
           case 1:
             rString = inputDialog.getDescription();
             break;
           case 2:
             rString = "EncryptingKeyRequestDialogController.SKIP_TYPE";
             break;
           case 3:
             rString = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
             break;
           default:
             rString = "EncryptingKeyRequestDialogController.CANCEL_TYPE";
         }

         return rString;
     }

     public final String getEncryptingKey() {
         return encryptingKey;
     }

    /**
     * Sets the encrypting key.
     * @param encryptingKey the encrypting key
     */
     public final void setEncryptingKey(String encryptingKey) {
         this.encryptingKey = encryptingKey;
     }

     public final boolean isSkipAll() {
         return skipAll;
     }

    /**
     * Sets the skip all boolean value.
     * @param skipAll the chosen skip all value
     */
     public final void setSkipAll(boolean skipAll) {
         this.skipAll = skipAll;
     }

    /**
     * Ends the restore and removes the listeners added by the constructor.
     */
     public final void cleanup() throws IOException {
         (new GUIRestorer(context, backupSource, backupSetName, restoreSession, reporter)).endRestore(backupId);
         // The listeners are removed only after endRestore returns; an IOException from it leaves
         // both registered.
         reporter.removeListener(progressListener);
         notifier.removeListener(notifyListener);
     }

    /**
     * Resolves the local path a backed up file is restored to.
     */
    private final File resolveRestorePath(String sRestoreFileName) {
        // Maps a backed-up name to a local file. Separators are first turned into the platform's
        // own in both the name and selectedDir. An empty restoreToDir returns the name unchanged.
        // With no selected directory, drive colons become "_" and one leading separator is
        // dropped, so "C:\data\a.txt" becomes restoreToDir\C_\data\a.txt.
        File fRestoredFile = null;

        String sRestoreSelected = selectedDir;

        IdMapping.debug("Restoring  sSelectFromDir", sRestoreSelected);

        if(File.separator.equals("\\") &&
                (sRestoreFileName.indexOf("/") != -1)) {
            sRestoreFileName = FileNames.replace(sRestoreFileName, "/", "\\");
            sRestoreSelected = FileNames.replace(sRestoreSelected, "/", "\\");

            IdMapping.debug("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(/) != -1)", "");
            IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
            IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);
        }

        if(File.separator.equals("/") &&
                (sRestoreFileName.indexOf("\\") != -1)) {
            sRestoreFileName = FileNames.replace(sRestoreFileName, "\\", "/");
            sRestoreSelected = FileNames.replace(sRestoreSelected, "\\", "/");

            IdMapping.debug("!SystemInfo.IS_WINDOWS && sRestoreFileName.indexOf(\\) != -1", "");
            IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
            IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);
        }

        if( ("".equals(restoreToDir.getPath())) ) {
            IdMapping.debug("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
            return new File(sRestoreFileName);
        } else {
            if( ("".equals(sRestoreSelected)) && (!"".equals(restoreToDir.getPath())) ) {
                sRestoreFileName = FileNames.replace(sRestoreFileName, ":", "_");
                if (sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\")) {
                    sRestoreFileName = sRestoreFileName.substring(1);
                }

                IdMapping.debug("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
                IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
                IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);

                return ensureWithinRestoreDir(new File(restoreToDir, sRestoreFileName));
            }
        }

        // A name outside the selected directory keeps its full path under restoreToDir,
        // transformed the same way.
        if(!(sRestoreFileName.startsWith(sRestoreSelected))) {
            sRestoreFileName = FileNames.replace(sRestoreFileName, ":", "_");
            if(sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\")) {
                sRestoreFileName = sRestoreFileName.substring(1);
            }

            IdMapping.debug("!sRestoreFileName.startsWith(sRestoreSelected)", "");
            IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
            IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);

            return ensureWithinRestoreDir(new File(restoreToDir, sRestoreFileName));
        } else {
            // The selected directory itself lands under restoreToDir by its own last name.
            if(sRestoreFileName.equals(sRestoreSelected)) {
                IdMapping.debug("sRestoreFileName.equals(sRestoreSelected)", "");
                IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
                IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);
                return ensureWithinRestoreDir(new File(restoreToDir, FileUtil.getName(sRestoreSelected)));
            }
        }

        // Otherwise the part after the selected prefix is used: selected "/home/u" and name
        // "/home/u/docs/a.txt" give restoreToDir/docs/a.txt. Every result outside
        // original-location mode passes ensureWithinRestoreDir.
        String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());
        if(sRelativePath.startsWith("/") || sRelativePath.startsWith("\\")) {
            sRelativePath = sRelativePath.substring(1);
        }

        IdMapping.debug("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");

        IdMapping.debug("Restoring  sRestoreFileName", sRestoreFileName);
        IdMapping.debug("Restoring  sRestoreSelected", sRestoreSelected);

        fRestoredFile = new File(restoreToDir, sRelativePath);
        return ensureWithinRestoreDir(fRestoredFile);
    }

    /**
     * This method retrieves the stop message resource name
     * to be shown when restore to backup is stopped.
     * @return the stop message resource name
     */
    public final String getStopMessageKey() {
        return stopMessageKey;
    }

    /**
     * This method sets the stop message resource name to be
     * shown when restore to backup is stopped.
     * @param stopMessageKey the stop message resource name
     */
    public final void setStopMessageKey(String stopMessageKey) {
        this.stopMessageKey = stopMessageKey;
    }

     /**
      * resolveRestorePath reads this on each later call, so changing it mid-restore changes where
      * later records land.
      */
     public final void setSelectedDir(String selectedDir) {
         this.selectedDir = selectedDir;
     }

    /**
     * These static package-level accessors take the processor as an argument, and the setters
     * return the value they stored so callers can use them inside expressions. Setting cancelled
     * to true makes the next cancel check throw.
     */
    static final boolean setCancelled(RestoreProcessor processor, boolean cancelled) {
        processor.cancelled = cancelled;
        return cancelled;
    }

    static final BackupIndex getTracker(RestoreProcessor processor) {
        return processor.tracker;
    }

    static final long setElapsedMark(RestoreProcessor processor, long elapsedMark) {
        processor.elapsedMark = elapsedMark;
        return elapsedMark;
    }

    static final long getElapsedMark(RestoreProcessor processor) {
        return processor.elapsedMark;
    }

    static final ObcRes getMessages() {
        return messages;
    }

    static final long getTotalBytes(RestoreProcessor processor) {
        return processor.totalBytes;
    }

    static final long setProgressBytes(RestoreProcessor processor, long progressBytes) {
        processor.progressBytes = progressBytes;
        return progressBytes;
    }

    static final long getProgressBytes(RestoreProcessor processor) {
        return processor.progressBytes;
    }

    static final long getSkippedBytes(RestoreProcessor processor) {
        return processor.skippedBytes;
    }

    static final float setProgress(RestoreProcessor processor, float progress) {
        processor.progress = progress;
        return progress;
    }

    static final float getProgress(RestoreProcessor processor) {
        return processor.progress;
    }

    static final long getStartTime(RestoreProcessor processor) {
        return processor.startTime;
    }

    static final int getRestoredCount(RestoreProcessor processor) {
        return processor.restoredCount;
    }

    static final int getSkippedCount(RestoreProcessor processor) {
        return processor.skippedCount;
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the original message; restoreFile uses
     * this for PipedInputStream.
     */
    static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to the inferred type lets a checked throwable escape without a throws
        // clause. The method never returns, so callers write throw rethrow(x) only to satisfy the
        // compiler.
        throw (T) thrown;
    }

}
