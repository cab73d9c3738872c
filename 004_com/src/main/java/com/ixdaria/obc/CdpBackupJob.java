/*
 * Runs one continuous-data-protection backup job for a backup set. The constructor rounds the
 * current time down to the schedule interval to get a job stamp, reports the job start to the
 * server, starts a dispatcher thread and a job thread, and builds a RequestGenerator2 uploader.
 * Callers then pass change entries to uploadItem, which sends type-4 entries to move handling and
 * all others to doUploadFile. Both look up the server's record for a path with getRemoteInfo and
 * turn the comparison into new, updated, moved, deleted or permission-update requests on the
 * uploader. endBackup (refused while an upload is busy) or stopForDeletedUser tears the job down,
 * and the static accessors at the end give package code access to private state.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public
class CdpBackupJob {
    protected static final Comparator comparator = new PathComparator();
    /**
     * Bound to this job; initJob adds it to events, and endBackup or stopForDeletedUser removes it
     * again.
     */
    private EventListener eventListener = new BackupSetListener2(this);
    private boolean done = false;
    /**
     * Set by abort, endBackup, stopForDeletedUser and setAborted. The upload methods check it
     * between steps and return true at once, so a stop ends any recursion without tagging entries
     * for deferral.
     */
    private boolean aborted = false;
    /**
     * Both gates are released by stopForDeletedUser and are otherwise reached only through
     * getPendingQueue and getRetryQueue.
     */
    private PauseGate pendingQueue = new PauseGate();

    private PauseGate retryQueue = new PauseGate();
    /**
     * Public and replaced by updateContext; methods read it on each call, so a swap takes effect
     * for the next lookup or locale change.
     */
    public ObcConfig session;
    public BackupSet jobConfig;
    private BackupSetEvent events = new BackupSetEvent();
    private RequestRegistry requestRegistry;
    private boolean busy = false;
    /**
     * Formatted as yyyy-MM-dd-HH-mm-ss; set in the constructor and afterwards only through
     * setJobStamp.
     */
    private String jobStamp = "";
    private File dataDir;
    private ObcRes res = new ObcRes("ObcCoreRes");
    /**
     * Stays null off Windows; callers that use it check for null first.
     */
    protected static WindowsUtil winUtil = null;
    /**
     * Relative to the session's canonical directory; doUploadDirectory looks for a running marker
     * under this folder plus the set's session id.
     */
    private static final String backupSetDir = "ipc" + File.separator + "BackupSet";
    private static final boolean winAclEnabled = PlatformFlags.supportsWinAcl;
    /**
     * The same instance is handed to every dispatcher and to the uploader, including dispatchers
     * rebuilt in uploadItem, so they share one queue.
     */
    private MessageQueue retryPolicy = new BoundedQueue(0);
    private RequestGenerator2 uploader = null;
    private ListenerList listenerList = new ListenerList();
    /**
     * Registered on listenerList in initJob; listenerList is the list passed to
     * getWinSecurityDescriptor.
     */
    private ProgressListener listenerAdapter = new LogEventForwarder(this);

    /**
     * Reset to false before each snapshot attempt and set to true once ShadowCopy reports the
     * snapshot created; package code reads it through isSnapshotTaken.
     */
    private boolean snapshotTaken = false;
    private ShadowCopy shadowCopy = null;
    private BackupSetDispatcher dispatcher;
    /**
     * Owner path of the last remote entry for which a delete was generated; later deletes at or
     * below it are skipped.
     */
    private String lastDeletedPath = "";
    private Thread jobThread;
    private long jobStartTime = 0;
    /**
     * Set only through setDispatcherRestart. uploadItem rebuilds the dispatcher when it is true,
     * and doUploadFile returns false while it is still set.
     */
    private boolean dispatcherRestart = false;
    private BackupJobLogger monitor;

    /**
     * host without port, then config id, then session id, joined by the platform separator;
     * jobPath appends the job stamp.
     */
    private String backupRoot;
    private String jobPath;

    private Thread dispatcherThread;
    private boolean userDeleted = false;
    private JobCloser closer = null;
    /**
     * Absolute path of the last compressed folder whose children doUploadFile expanded; empty
     * until the first such folder.
     */
    private String uploadDir = "";

    static {
        // The class-wide WindowsUtil is created once, when the class loads, and only on Windows.
        if (PlatformFlags.isWindows) {
            winUtil = new WindowsUtil();
        }

    }

    /**
     * Runs this job's JobThread, which the constructor starts after initJob has finished.
     */
    private final Thread createJobThread() {
        return new JobThread(this, "[Thread][jobThread]");
    }

    /**
     * Started once per shadow-copy retry attempt in doUploadFile, just before the snapshot is
     * requested.
     */
    private final Thread createShadowThread() {
        return new IpcMonitorThread(this, "[Thread][ShadowCopy]");
    }

    /**
     * Setup order matters here: the stamp and start time are needed by initJob, the uploader and
     * every remote lookup. initJob must also create requestRegistry and the uploader before the
     * job thread starts.
     */
    public
    CdpBackupJob(ObcConfig session, BackupSet jobConfig) {
        this.session = session;
        this.jobConfig = jobConfig;
        ObcRes.setLocale(session.getProfileKey());
        Calendar now = Calendar.getInstance();
        // The job time is now rounded down by computeJobTime, with getCdpSchedule used as the
        // interval in minutes. A run at 10:37:42 with interval 15 gets a stamp ending in 10-30-00.
        long jobTime = this.computeJobTime((int) jobConfig.getCdpSchedule(), now);
        // The stamp keeps second precision, and computeJobTime has already zeroed seconds and
        // milliseconds, so the stamp marks the interval boundary exactly.
        this.jobStamp = DateUtil.formatDate(new Date(jobTime), "yyyy-MM-dd-HH-mm-ss");
        // Parsing the formatted stamp back gives a start time in the same form as a remote entry's
        // getDirName parsed with the same pattern. That is why the later >= and == comparisons
        // between the two can match for the same job.
        this.jobStartTime = DateUtil.parseDate(this.jobStamp, "yyyy-MM-dd-HH-mm-ss").getTime();
        ConfigurationFile configStore = session.getConfigStore();
        String host = configStore.getHost();
        // A host of "backup.example:443" becomes "backup.example", so the port never appears in
        // the local path.
        int portIndex = host.indexOf(":");
        if (portIndex != -1) {
            host = host.substring(0, portIndex);
        }

        this.backupRoot = host + File.separator + configStore.getId() + File.separator + jobConfig.getSessionId();
        this.jobPath = this.backupRoot + File.separator + this.jobStamp;
        // Logging starts before initJob, so the start messages fired there can reach the monitor;
        // endBackup and stopForDeletedUser stop it.
        this.monitor = new BackupJobLogger(jobConfig.getSessionId(), this.getTodayDate(), session);
        this.monitor.startLogging();
        this.initJob();
        this.jobThread = this.createJobThread();
        this.jobThread.start();
        ArrayList sources = jobConfig.getBackupSources();

        for (int index = 0; index < sources.size(); ++index) {
            String source = (String) sources.get(index);
            // Each source is mapped to its drive root, and a warning is logged for every source
            // whose root drive type is not 3. The job continues either way.
            if (PathUtil.getDriveType(this.normalizeRootPath(source)) != 3) {
                this.events.fireLogWarnEvent(this.res.getMessageWithArg("CDP_SRC_PATH_INCOMPATIBLE", source));
            }
        }

    }

    /**
     * Only raises the flag; running loops see it at their next check, and no threads are stopped
     * here.
     */
    public final void abort() {
        this.aborted = true;
    }

    /**
     * Marks the job busy for the whole call so endBackup refuses to finish mid-upload; the finally
     * block always clears it. Any Throwable is logged and reported as true. A false result comes
     * only from doUpload, after the entry was tagged with jobPath or while a dispatcher restart is
     * still pending.
     */
    public final boolean uploadItem(SimpleFileTableEntry entry) {
        try {
            this.setBusy(true);
            // Called before any dispatcher restart or upload, on every item.
            this.uploader.prepare();
            if (this.dispatcherRestart) {
                // The new dispatcher is built before the wait, but its thread starts only once the
                // old thread has died or the job is aborted. The loop polls every 2 seconds, so an
                // abort can cut the wait short and leave both threads running.
                this.dispatcher = new BackupSetDispatcher(this.events, this.retryPolicy);

                // wait for the previous dispatcher thread to end before starting a new one
                while (this.dispatcherThread.isAlive() && !this.aborted) {
                    Thread.sleep(2000L);
                }

                this.dispatcherThread = new Thread(this.dispatcher, "[Thread][BackupSet Dispatcher][" + this.jobConfig.getName3() + "]");
                this.dispatcherThread.start();
                this.dispatcherRestart = false;
            }

            return this.doUpload(entry);
        } catch (Throwable t) {
            t.printStackTrace();
            if (!"".equals(t.getMessage()) && t.getMessage() != null) {
                this.events.fireLogErrorEvent(t.getMessage());
                return true;
            }

            this.events.fireLogErrorEvent(t.toString());
            return true;
        } finally {
            this.setBusy(false);
        }
    }

    /**
     * A deleted user turns every entry into a no-op success. An entry already tagged with this
     * jobPath returns false without any work, so a deferred entry is not retried within the same
     * job.
     */
    private final boolean doUpload(SimpleFileTableEntry entry) {
        if (this.userDeleted) {
            return true;
        } else if (entry.containsEntry(this.jobPath)) {
            this.events.fireLogDebugEvent("doUpload: " + this.jobPath + " is skip");
            return false;
        } else {
            // Type 4 goes to the old-path/new-path handling; every other type goes straight to
            // doUploadFile.
            if (entry.getType() == 4) {
                return this.doUploadDirectory(entry);
            } else {
                return this.doUploadFile(entry);
            }

        }
    }

    /**
     * Handles an entry whose name is the old path and whose display name is the new path. It
     * returns true when done or skipped, and false when part of the work was deferred to a later
     * job.
     */
    private final boolean doUploadDirectory(SimpleFileTableEntry entry) {
        File ipcDir = new File(this.session.getCanonicalDir(), backupSetDir);
        File setDir = new File(ipcDir, this.jobConfig.getSessionId());
        File runningFile = new File(setDir, "running");
        // the running marker was touched within the last 5 minutes
        if (runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 300000L) {
            (new PauseGate()).await(1000L);
            return true;
        }
        String fromPath = entry.getName();
        String uploadPath = entry.getDisplayName();
        // When both paths are the same there was no move, so the entry is uploaded as a plain
        // file.
        if (fromPath.equals(uploadPath)) {
            return this.doUploadFile(entry);
        }
        ObcRes.setLocale(this.session.getProfileKey());
        if (this.jobConfig.isCdpSelectedFile(new File(uploadPath), this.events)) {
            this.events.fireLogDebugEvent("upload: sUploadPath " + uploadPath + " sFromPath " + fromPath);

            try {
                File uploadFile = new File(uploadPath);
                this.events.fireLogDebugEvent("getRemoteInfo " + fromPath);
                // Looks up the server record of the old path; null means the server has nothing
                // there.
                FileEntry3 remoteEntry = this.getRemoteInfo(fromPath);
                Object unused = null;
                // The result of this access check is not used; only its call with the set's
                // Windows credentials takes place.
                if (winUtil != null && this.session.isProfileEnabled()) {
                    winUtil.isAccessRead(uploadPath, this.jobConfig.getWindowsUser(), this.jobConfig.getWindowsDomain(), this.jobConfig.getWindowsPassword());
                }

                LocalFile localFile = FileUtil.getLocalFile(uploadPath, true);
                FileItem localRecord = new FileItem(localFile, uploadPath, false);
                // A folder move is expanded: a new entry for the folder, then one recursive call
                // per child, then a delete of the old remote folder entry.
                if (localFile.isFolder()) {
                    this.events.fireLogDebugEvent("doNewFile " + uploadPath);
                    this.uploader.generateNewEntry(uploadPath, localRecord);
                    this.events.fireLogDebugEvent("List " + uploadPath);
                    boolean allUploaded = true;
                    FolderIterator children = FolderIterator.getInstance(localFile.getAbsolutePath());

                    while (children.hasNext()) {
                        if (this.aborted) {
                            return true;
                        }

                        String childName = (String) children.next();
                        File child = new File(localFile.getAbsolutePath(), childName);
                        // The child's old path is rebuilt under fromPath using the same name as in
                        // the new folder.
                        String childFromPath = fromPath + File.separator + child.getName();
                        this.events.fireLogDebugEvent("childfromPath " + childFromPath);
                        if (this.aborted) {
                            return true;
                        }

                        // Children go in as type-4 entries whose old path lies under fromPath and
                        // whose display name is the child's path under the new folder.
                        if (!this.doUploadDirectory(new SimpleFileTableEntry(childFromPath, child.getPath(), (byte) 4))) {
                            // One deferred or failed child makes the folder result false, but the
                            // loop still goes on with the remaining children.
                            allUploaded = false;
                        }
                    }

                    // The old folder entry is deleted only after every child was processed, and
                    // only when the server had one.
                    if (remoteEntry != null) {
                        this.uploader.generateDeleteEntry(remoteEntry);
                    }

                    return allUploaded;
                }

                // With no server record at the old path there is nothing to move, so the new path
                // is uploaded as a new type-1 file.
                if (remoteEntry == null) {
                    if (this.aborted) {
                        return true;
                    }

                    return this.doUploadFile(new SimpleFileTableEntry(uploadPath, "", (byte) 1));
                }

                // The file counts as moved when the old record's getSize equals the local
                // last-modified time and its getCount equals the local length. For example, a
                // record holding 1700000000000 and 4096 matches a file with those values.
                if (remoteEntry.getSize() == FileUtil.lastModified(uploadFile) && remoteEntry.getCount() == uploadFile.length()) {
                    this.events.fireLogDebugEvent("doMovedFiles " + fromPath + " to " + uploadPath);
                    if (this.aborted) {
                        return true;
                    }

                    // Looks up the record at the new path. If it was written by this job or a
                    // later one, and both the file's modification and the present moment fall
                    // within one schedule interval of that record's getSize, the move is put off.
                    FileEntry3 targetEntry = this.getRemoteInfo(uploadPath);
                    // With a 15-minute schedule, the delay is 900000 ms. A record at the new path
                    // with getSize 10:31:00, a file modified at 10:32:00 and a current time of
                    // 10:40:00 all fall inside that delay, so the entry is tagged and put off.
                    if (targetEntry != null && DateUtil.parseDate(targetEntry.getDirName(), "yyyy-MM-dd-HH-mm-ss").getTime() >= this.jobStartTime && this.getDelayMillis() != 0L
                            && FileUtil.lastModified(uploadFile) - targetEntry.getSize() < this.getDelayMillis() && System.currentTimeMillis() - targetEntry.getSize() < this.getDelayMillis()) {
                        this.events.fireLogDebugEvent("File \"" + uploadFile.getAbsolutePath() + "\" already in backupjob \"" + this.jobStamp + "\" will update on next backupjob");
                        entry.addEntry(this.jobPath);
                        return false;
                    }

                    // The move request carries the old path plus the local record, which already
                    // describes the new path.
                    this.uploader.generateMoveEntry(fromPath, localRecord);
                    return true;
                }

                // The contents differ, so both paths go through doUploadFile as type-1 entries.
                // Both calls run even if the first returns false.
                boolean newUploaded = this.doUploadFile(new SimpleFileTableEntry(uploadPath, "", (byte) 1));
                boolean oldUploaded = this.doUploadFile(new SimpleFileTableEntry(fromPath, "", (byte) 1));
                if (newUploaded && oldUploaded) {
                    return true;
                }

                // Tagging with jobPath makes doUpload skip this entry, returning false, for the
                // rest of this job.
                entry.addEntry(this.jobPath);
                return false;
            } catch (Exception e) {
                if (!"".equals(e.getMessage()) && e.getMessage() != null) {
                    this.events.fireLogErrorEvent("Cannot upload " + uploadPath + " Reason= " + e.getMessage());
                } else {
                    this.events.fireLogErrorEvent("Cannot upload " + uploadPath + " Reason= " + e.toString());
                }
            } finally {
                // Runs on every exit from the try, including early returns and nested recursive
                // calls.
                this.done = true;
            }
        }
        return true;
    }

    /**
     * Compares one path with its server record and asks the uploader for the matching request. It
     * returns true when done or skipped, and false when the entry was tagged with jobPath for a
     * later job or a dispatcher restart is pending. The two shadow-copy flags read here only
     * choose the log message when a read fails.
     */
    private final boolean doUploadFile(SimpleFileTableEntry entry) {
        boolean shadowCopyLicensed = this.session.getSessionInfo().isShadowCopyLicensed();
        boolean shadowCopyEnabled = this.jobConfig.isShadowCopyEnabled();
        ObcRes.setLocale(this.session.getProfileKey());
        String path = entry.getName();
        // Type-1 entries below the compressed folder last expanded here were already sent with it.
        // The test matches the folder itself or a path below it.
        if (entry.getType() == 1 && !"".equals(this.uploadDir) && (path.equals(this.uploadDir) || path.startsWith(this.uploadDir + File.separator))) {
            this.events.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='" + path + "' is already upload by upload dir " + this.uploadDir);
            return true;
        }
        // Paths the set does not select count as handled and produce no request.
        if (!this.jobConfig.isCdpSelectedFile(new File(path), this.events)) {
            return true;
        }

        this.events.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='" + path + "' is selected to be backed up by CDP.");

        try {
            try {
                File file = new File(path);
                // Computed before the existence check; it is compared with the remote record's
                // getComment to detect permission changes.
                String securityDescriptor = this.getSecurityDescriptor(path);
                if (!FileUtil.exists(file)) {
                    // A missing path is treated as a deletion only for type-2 entries; other types
                    // just log that the changed file is gone.
                    if (entry.getType() != 2) {
                        this.events.fireLogInfoEvent(this.res.getMessageWithArg("CDP_FILE_CHANGE_DOES_NOT_EXIST", file.getAbsolutePath()));
                        return true;
                    }

                    FileEntry3 remoteEntry = this.getRemoteInfo(path);
                    if (remoteEntry != null) {
                        // A record written by this job or a later one means the path was already
                        // sent in this interval, so the delete waits for the next job.
                        if (DateUtil.parseDate(remoteEntry.getDirName(), "yyyy-MM-dd-HH-mm-ss").getTime() >= this.jobStartTime) {
                            this.events.fireLogDebugEvent("File \"" + file.getAbsolutePath() + "\" already in backupjob \"" + this.jobStamp + "\" will Delete on next backupjob");
                            entry.addEntry(this.jobPath);
                            return false;
                        }

                        this.events.fireLogDebugEvent("doDeletedFile " + remoteEntry.getOwner());
                        if (this.aborted) {
                            return true;
                        }

                        // entries below an already deleted path need no delete of their own
                        if ("".equals(this.lastDeletedPath) || !(remoteEntry.getOwner().equals(this.lastDeletedPath) || remoteEntry.getOwner().startsWith(this.lastDeletedPath + File.separator))) {
                            this.uploader.generateDeleteEntry(remoteEntry);
                            // After deleting C:\data\old, an owner C:\data\old\a.txt is skipped,
                            // but C:\data\older still gets its own delete because the test adds a
                            // separator.
                            this.lastDeletedPath = remoteEntry.getOwner();
                        }
                    } else {
                        this.events.fireLogDebugEvent("File not exist and doUnchangeFile " + file.getAbsolutePath());
                    }
                } else {
                    FileEntry3 remoteEntry = this.getRemoteInfo(path);
                    Object unused = null;
                    if (winUtil != null && this.session.isProfileEnabled()) {
                        winUtil.isAccessRead(path, this.jobConfig.getWindowsUser(), this.jobConfig.getWindowsDomain(), this.jobConfig.getWindowsPassword());
                    }

                    // As in doUploadDirectory, the access check's result is discarded before the
                    // local file is read.
                    LocalFile localFile = FileUtil.getLocalFile(path, true);
                    FileEntry3 localRecord = new FileItem(localFile, path, false);
                    // The size is set from the live file length, here and again before each shadow
                    // retry, so the request carries the length at send time.
                    localRecord.setSize((new File(path)).length());
                    if (remoteEntry == null) {
                        this.events.fireLogDebugEvent("doNewFile " + path);

                        try {
                            if (this.aborted) {
                                return true;
                            }

                            this.uploader.generateNewEntry(path, localRecord);
                            // A compressed type-1 item has each child sent as its own type-1
                            // entry, depth first, after the item's own new entry.
                            if (localRecord.isCompressed() && entry.getType() == 1) {
                                boolean allUploaded = true;
                                FolderIterator children = FolderIterator.getInstance(localFile.getAbsolutePath());

                                while (true) {
                                    if (!children.hasNext()) {
                                        // uploadDir is set only after all children are done. Later
                                        // type-1 entries at or below this folder are then skipped
                                        // by the check at the top of the method.
                                        this.uploadDir = localFile.getAbsolutePath();
                                        return allUploaded;
                                    }

                                    if (this.aborted) {
                                        return true;
                                    }

                                    String childName = (String) children.next();
                                    String childPath = localFile.getAbsolutePath() + File.separator + childName;
                                    this.events.fireLogDebugEvent("childPath " + childPath);
                                    if (this.aborted) {
                                        return true;
                                    }

                                    if (!this.doUploadFile(new SimpleFileTableEntry(childPath, "", (byte) 1))) {
                                        allUploaded = false;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            if (!shadowCopyEnabled) {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_NOT_ENABLE"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_NEW_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            } else if (!shadowCopyLicensed) {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_PAID_TO_ENABLE"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_NEW_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            } else if (PlatformFlags.supportsShadowCopy) {
                                this.shadowCopy = new ShadowCopy(this.events);
                                File shadowIpcDir = new File(this.session.getCanonicalDir(), "ipc" + File.separator + "ShadowCopy");
                                File runningFile = new File(shadowIpcDir, "running");
                                // When ShadowCopy is unavailable or the path maps to no volume,
                                // nothing is logged and the method falls through to return true.
                                if (ShadowCopy.isAvailable) {
                                    long waitStart = System.currentTimeMillis();
                                    new ArrayList();
                                    ArrayList volumes = this.getVolumeNames(path);
                                    if (volumes.size() != 0) {
                                        // retry from a snapshot, waiting up to 10 minutes for another snapshot to finish
                                        while (true) {
                                            if (System.currentTimeMillis() - waitStart > 600000L) {
                                                String message = this.res.getMessageWithArgs("BS_PROCESS_NEW_FILE_ERROR", path, e.getMessage());
                                                this.events.fireLogErrorEvent(message);
                                                return true;
                                            }

                                            // A ShadowCopy running marker touched within the last
                                            // 5 minutes means another snapshot is in progress; the
                                            // loop waits 60 seconds and checks again.
                                            if (runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 300000L) {
                                                this.events.fireLogInfoEvent(this.res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                                this.events.fireLogInfoEvent(this.res.getMessage("SC_WAITING"));
                                                (new PauseGate()).await(60000L);
                                                continue;
                                            }

                                            // The flag is cleared before the monitor thread
                                            // starts, so the thread never sees a value left over
                                            // from an earlier snapshot.
                                            this.snapshotTaken = false;
                                            this.createShadowThread().start();
                                            // Caches are cleared before the snapshot so later
                                            // lookups do not reuse entries from before it.
                                            FileEntryBase.resetCaches();
                                            this.events.fireStartSnapShotEvent("");
                                            this.shadowCopy.getVolumeShadowName(volumes, Log.debugEnabled);

                                            try {
                                                localRecord.setSize((new File(path)).length());
                                                if (this.aborted) {
                                                    return true;
                                                }

                                                // The same local record is sent, but its data is
                                                // read from the matching path inside the shadow
                                                // volume.
                                                this.uploader.generateNewEntry(this.shadowCopy.VolumeToShadowPath(path), localRecord);
                                            } catch (IOException retryError) {
                                                String message = this.res.getMessageWithArgs("BS_PROCESS_NEW_FILE_ERROR", path, retryError.getMessage());
                                                this.events.fireLogErrorEvent(message);
                                            } finally {
                                                // Once the snapshot exists, the backup is marked
                                                // finished on it and snapshotTaken is raised, even
                                                // if the retry failed.
                                                if (this.shadowCopy != null && this.shadowCopy.IsSnapShotCreated()) {
                                                    this.shadowCopy.SetBackupfinish(true);
                                                    this.snapshotTaken = true;
                                                }

                                            }

                                            break;
                                        }
                                    }
                                }
                            } else {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_OS_NOT_SUPPORT"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_NEW_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            }
                        }
                    } else if (!FileUtil.isRegularFile(file)) {
                        if (!remoteEntry.getComment().equals(securityDescriptor)) {
                            // A descriptor change is put off when the record comes from this job
                            // or a later one and already had a descriptor. An empty remote
                            // descriptor is updated at once.
                            if (DateUtil.parseDate(remoteEntry.getDirName(), "yyyy-MM-dd-HH-mm-ss").getTime() >= this.jobStartTime && !"".equals(remoteEntry.getComment())) {
                                this.events.fireLogDebugEvent("Directory \"" + file.getAbsolutePath() + "\" already in backupjob \"" + this.jobStamp + "\" will update on next backupjob");
                                entry.addEntry(this.jobPath);
                                return false;
                            }

                            this.events.fireLogDebugEvent("doUpdatePermission " + path);
                            if (this.aborted) {
                                return true;
                            }

                            // Only a permission update is sent; the contents are not uploaded
                            // again.
                            this.uploader.generatePermissionUpdate(localRecord);
                        } else {
                            this.events.fireLogDebugEvent("File exist and doUnchangeFile " + file.getAbsolutePath());
                        }
                    } else if (remoteEntry.getSize() == FileUtil.lastModified(file) && remoteEntry.getCount() == file.length()) {
                        if (!remoteEntry.getComment().equals(securityDescriptor)) {
                            long remoteJobTime = DateUtil.parseDate(remoteEntry.getDirName(), "yyyy-MM-dd-HH-mm-ss").getTime();
                            // A record from a later job always puts off the permission update.
                            if (remoteJobTime > this.jobStartTime) {
                                this.events.fireLogDebugEvent("File \"" + file.getAbsolutePath() + "\" already in backupjob \"" + this.jobStamp + "\" will update on next backupjob");
                                entry.addEntry(this.jobPath);
                                return false;
                            }

                            // A record from this very job puts off the update while it is younger
                            // than one schedule interval, or when the record is not a directory.
                            // Only an older directory record from this job is updated right away.
                            if (remoteJobTime == this.jobStartTime && ((System.currentTimeMillis() - remoteEntry.getSize() < this.getDelayMillis()) || !remoteEntry.isDirectory())) {
                                this.events.fireLogDebugEvent("File \"" + file.getAbsolutePath() + "\" already in backupjob \"" + this.jobStamp + "\" will update permission on next backupjob");
                                entry.addEntry(this.jobPath);
                                return false;
                            }

                            this.events.fireLogDebugEvent("doUpdatePermission " + path);
                            if (this.aborted) {
                                return true;
                            }

                            this.uploader.generatePermissionUpdate(localRecord);
                        } else {
                            this.events.fireLogDebugEvent("File exist and doUnchangeFile " + file.getAbsolutePath());
                        }
                    } else {
                        // A content change: a record from this job or a later one puts off the
                        // upload while it is younger than one interval, or whenever it is not a
                        // directory. Example: with a 10-minute schedule, a file record stamped in
                        // this job is always put off.
                        if (DateUtil.parseDate(remoteEntry.getDirName(), "yyyy-MM-dd-HH-mm-ss").getTime() >= this.jobStartTime) {
                            long delayMillis = this.getDelayMillis();
                            if ((System.currentTimeMillis() - remoteEntry.getSize() < delayMillis) || !remoteEntry.isDirectory()) {
                                this.events.fireLogDebugEvent("File \"" + file.getAbsolutePath() + "\" has already been backed up in job \"" + this.jobStamp + "\". Backup of this file has been delayed.");
                                entry.addEntry(this.jobPath);
                                return false;
                            }
                        }

                        // The remote record's flags, type, sequence and display name are carried
                        // into the update request, so it refers to the existing server entry.
                        localRecord.setFlags(remoteEntry.getFlags());
                        localRecord.setType(remoteEntry.getType());
                        localRecord.setSequence(remoteEntry.getSequence());
                        localRecord.setDisplayName(remoteEntry.getDisplayName());
                        Log.log("doUpdatedFile " + path);

                        try {
                            if (this.aborted) {
                                return true;
                            }

                            this.uploader.generateUpdatedEntry(path, localRecord);
                        } catch (Exception e) {
                            if (!shadowCopyEnabled) {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_NOT_ENABLE"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            } else if (!shadowCopyLicensed) {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_PAID_TO_ENABLE"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            } else if (PlatformFlags.supportsShadowCopy) {
                                this.shadowCopy = new ShadowCopy(this.events);
                                File shadowIpcDir = new File(this.session.getCanonicalDir(), "ipc" + File.separator + "ShadowCopy");
                                File runningFile = new File(shadowIpcDir, "running");
                                if (ShadowCopy.isAvailable) {
                                    long waitStart = System.currentTimeMillis();
                                    new ArrayList();
                                    ArrayList volumes = this.getVolumeNames(path);
                                    if (volumes.size() != 0) {
                                        // retry from a snapshot, waiting up to 10 minutes for another snapshot to finish
                                        while (true) {
                                            if (System.currentTimeMillis() - waitStart > 600000L) {
                                                String message = this.res.getMessageWithArgs("BS_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());
                                                this.events.fireLogErrorEvent(message);
                                                return true;
                                            }

                                            if (runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 300000L) {
                                                this.events.fireLogInfoEvent(this.res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                                this.events.fireLogInfoEvent(this.res.getMessage("SC_WAITING"));
                                                (new PauseGate()).await(60000L);
                                                continue;
                                            }

                                            this.snapshotTaken = false;
                                            this.createShadowThread().start();
                                            FileEntryBase.resetCaches();
                                            this.events.fireStartSnapShotEvent("");
                                            this.shadowCopy.getVolumeShadowName(volumes, Log.debugEnabled);

                                            try {
                                                localRecord.setSize((new File(path)).length());
                                                if (this.aborted) {
                                                    return true;
                                                }

                                                this.uploader.generateUpdatedEntry(this.shadowCopy.VolumeToShadowPath(path), localRecord);
                                            } catch (IOException retryError) {
                                                String message = this.res.getMessageWithArgs("BS_PROCESS_UPDATED_FILE_ERROR", path, retryError.getMessage());
                                                this.events.fireLogErrorEvent(message);
                                            } finally {
                                                if (this.shadowCopy != null && this.shadowCopy.IsSnapShotCreated()) {
                                                    this.shadowCopy.SetBackupfinish(true);
                                                    this.snapshotTaken = true;
                                                }

                                            }

                                            break;
                                        }
                                    }
                                }
                            } else {
                                this.events.fireLogInfoEvent(this.res.getMessage("SC_OS_NOT_SUPPORT"));
                                String message = this.res.getMessageWithArgs("BS_PROCESS_UPDATED_FILE_ERROR", path, e.getMessage());
                                this.events.fireLogErrorEvent(message);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                String message = "[UploadCDPJobCmd.doUploadFile] Cannot upload '" + path + "' Reason:" + e.getMessage();
                this.events.fireLogErrorEvent(message);
            }
        } catch (Throwable t) {
            throw t;
        }

        // A pending restart makes even handled entries report false; uploadItem clears the flag
        // only when it rebuilds the dispatcher on a later call.
        if (this.dispatcherRestart) {
            return false;
        }

        return true;
    }

    /**
     * Synchronized on the job, so endBackup, which also holds the job's lock, sees a consistent
     * value.
     */
    public final synchronized boolean isBusy() {
        return this.busy;
    }

    public final synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Does nothing and returns false while uploadItem is running, so the caller can try again
     * later. On success the server end is sent before the completed event, and listeners are
     * removed only after that final event.
     */
    public final synchronized boolean endBackup() {
        if (!this.isBusy()) {
            this.done = true;
            this.events.fireNoMoreRequestEvent("");
            this.sendJobEnd();
            ObcRes.setLocale(this.session.getProfileKey());
            // The completed status text is looked up from the uploader's stop status as a resource
            // key.
            String status = this.res.getMessage(this.uploader.getStopStatus());
            this.events.fireCompletedEvent(status);
            this.events.fireLogDebugEvent("End BackupJob " + this.jobStamp);
            if (this.closer != null) {
                this.closer.close();
            }
            this.listenerList.removeListener(this.listenerAdapter);
            this.events.removeListener(this.eventListener);
            // Raising aborted after teardown stops any later uploadItem call at its first check.
            this.aborted = true;
            if (this.monitor != null) {
                this.monitor.stopLogging();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters: listeners are added before any event fires, and requestRegistry exists before
     * the uploader and sendJobStart use its request id. The dispatcher thread is running before
     * the uploader starts feeding the shared retryPolicy.
     */
    private final synchronized void initJob() {
        this.done = false;
        this.aborted = false;

        this.events.addListener(this.eventListener);
        this.listenerList.addListener(this.listenerAdapter);

        this.requestRegistry = new RequestRegistry();
        this.dispatcher = new BackupSetDispatcher(this.events, this.retryPolicy);
        this.dispatcherThread = new Thread(this.dispatcher, "[Thread][BackupSet Dispatcher][" + this.jobConfig.getName3() + "]");
        this.dispatcherThread.start();
        this.uploader = new RequestGenerator2(this.events, this.jobConfig, this.jobStamp, this.retryPolicy, this.requestRegistry, this.session, this.jobConfig.getDefaultDestinationName(), this.res);
        if (winUtil != null) {
            // Called once per job when WindowsUtil exists.
            winUtil.enableBackupPrivilege();
        }

        // Lowers the priority of the calling thread, which is the thread running the constructor,
        // to the minimum.
        Thread.currentThread().setPriority(1);
        String platformInfo = PlatformFlags.productName + " (" + PlatformFlags.getVersion() + ")";
        String startMarker = ObcConfig.getPlatform().getStartMarker();
        String startMessage = this.res.getMessageWithArgs(startMarker, platformInfo, "5.5.3.3");
        this.events.fireLogHideInfoEvent(startMessage);
        this.events.fireLogServerInfoEvent(startMessage);
        this.events.fireStartBackupEvent("");
        // The job start is reported after the start events fire; a failure is only logged, so
        // setup goes on.
        this.sendJobStart();
        this.events.fireLogDebugEvent("Create job " + this.jobStamp);
    }

    /**
     * Sends the job start with the config store's id and password. Any reply whose first line is
     * not the exact OK reply is turned into an error holding that line and logged. Nothing is
     * thrown to the caller.
     */
    private final void sendJobStart() {
        try {
            ConfigurationFile configStore = this.session.getConfigStore();
            String id = configStore.getId();
            String password = configStore.getPassword();
            InputStream replyStream = new CdpLogStartBackupPath(id, password, this.jobConfig.getSessionId(), this.jobStamp, this.requestRegistry.getRequestId(), this.session).getReplyStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(replyStream));
            String reply;
            try {
                // Only the first line of the reply is read, and the reader is closed even if that
                // read fails.
                reply = reader.readLine();
            } finally {
                reader.close();
            }
            if (!"<Reply><OK/></Reply>".equals(reply)) {
                throw new Exception(reply);
            }
        } catch (Exception e) {
            this.events.fireLogErrorEvent(e.getMessage());
        }

    }

    /**
     * Reports the job end with the session info's user id and password and the uploader's stop
     * status.
     */
    private final void sendJobEnd() {
        ServerSettings sessionInfo = this.session.getSessionInfo();
        String userId = sessionInfo.getUserId();
        String userPassword = sessionInfo.getUserPassword();
        String stopStatus = this.uploader.getStopStatus();
        String sessionId = this.jobConfig.getSessionId();

        try {
            CdpEndBackupTask endTask = new CdpEndBackupTask(userId, userPassword, sessionId, this.jobStamp, this.requestRegistry.getRequestId(), stopStatus, this.session);
            endTask.checkEndBackupReply(this.events);
            // The last backup time is recorded only when the end reply was accepted; on failure
            // only the error is logged.
            this.jobConfig.setLastBackupTime(System.currentTimeMillis());
        } catch (Exception e) {
            new StringBuffer().append("[BackupSetCmd.doEndBackup]: Error logging end to server. Exception = '").append(e.getMessage()).append("'").toString();
            this.events.fireLogErrorEvent(e.getMessage());
        }

    }

    /**
     * Asks the server for the record of one path in this set and parses the reply, which
     * TolerantGzipInputStream reads. Callers treat a null result as no server record. SAX and IO
     * failures are logged or ignored, not thrown, and the parser's entry is returned either way.
     */
    public final FileEntry3 getRemoteInfo(String path) throws ParserConfigurationException {
        RemoteInfoParser parser = new RemoteInfoParser(path);

        try {
            ConfigurationFile configStore = this.session.getConfigStore();
            String id = configStore.getId();
            String password = configStore.getPassword();
            CdpFileInfoTask infoTask = new CdpFileInfoTask(id, password, this.jobConfig.getSessionId(), this.jobStamp, this.requestRegistry.getRequestId(), this.session, path);
            InputStream rawStream = infoTask.getInfoStream();
            InputStream replyStream = new TolerantGzipInputStream(rawStream);

            try {
                parser.parse(replyStream);
            } catch (SAXException e) {
                // A USER_NOT_EXIST parse error fires the stop-by-deleted-user event; any other
                // parse error is dropped silently.
                if (e.getMessage().equals("USER_NOT_EXIST")) {
                    this.events.fireStopByDeleteUserEvent(this.res.getMessage(e.getMessage()));
                }
            } finally {
                // The reply stream is closed whether parsing succeeds or fails.
                replyStream.close();
            }
        } catch (IOException e) {
            this.events.fireLogInfoEvent(e.getMessage());
        }

        return parser.getEntry();
    }

    /**
     * Returns "" unless Windows ACL support is on and a non-empty descriptor is read; any
     * exception also yields "". Doing so makes an empty descriptor equal a record with an empty
     * comment.
     */
    public final String getSecurityDescriptor(String path) {
        try {
            String result = "";
            if (winAclEnabled) {
                String descriptor = winUtil.getWinSecurityDescriptor(path, this.listenerList);
                if (!"".equals(descriptor)) {
                    // The text has the form OS=WINATTR= then the attributes, then SD= then the
                    // descriptor, and must match what the server holds in getComment for the
                    // unchanged test to pass.
                    result = "OS=WINATTR=" + winUtil.getFileAttr(path) + "SD=" + descriptor;
                }
            }

            return result;
        } catch (Exception e) {
            return "";
        }
    }

    public final BackupSet getJobConfig() {
        return this.jobConfig;
    }

    /**
     * Releases both gates first, so threads waiting on them can run on, then marks the job aborted
     * and the user deleted. It ends the job with a USER_NOT_EXIST status and, unlike endBackup,
     * sends no job end to the server and does not wait for a busy upload.
     */
    public final void stopForDeletedUser() {
        this.pendingQueue.release();

        this.retryQueue.release();

        this.aborted = true;
        this.userDeleted = true;
        this.events.fireNoMoreRequestEvent("");
        ObcRes.setLocale(this.session.getProfileKey());
        String status = this.res.getMessage("USER_NOT_EXIST");
        this.events.fireCompletedEvent(status);
        this.events.fireLogDebugEvent("End BackupJob " + this.jobStamp);
        if (this.closer != null) {
            this.closer.close();
        }
        this.listenerList.removeListener(this.listenerAdapter);
        this.events.removeListener(this.eventListener);
        this.aborted = true;
        if (this.monitor != null) {
            this.monitor.stopLogging();
        }

    }

    /**
     * Each interrupt method only fires its event; no flag or thread is changed here.
     */
    public final void interruptBySystem() {
        this.events.fireInterruptedBySystemEvent("");
    }

    public final void interruptByScheduler() {
        this.events.fireInterruptedBySchedulerEvent("");
    }

    public final void interruptByUser() {
        this.events.fireInterruptedByUserEvent("");
    }

    /**
     * Same selection test the upload methods use, evaluated with the current jobConfig.
     */
    public final boolean isSelected(String path) {
        return this.jobConfig.isCdpSelectedFile(new File(path), this.events);
    }

    /**
     * The loop stops at the first root where either path is a prefix of the other, so at most one
     * root is kept. That root is returned as its first two characters when its drive type is 3;
     * for example, "C:\" gives "C:". An empty result means no shadow-copy retry.
     */
    public final ArrayList getVolumeNames(String path) {
        ArrayList volumes = new ArrayList();
        HashMap roots = new HashMap();
        String[] drives = PathUtil.listRoots();

        for (int index = 0; index < drives.length; ++index) {
            String root = PathUtil.toRootPath(drives[index]);
            if (path.startsWith(root) || root.startsWith(path)) {
                roots.put(root, "");
                break;
            }
        }

        for (Map.Entry rootEntry : (Set<Map.Entry>) roots.entrySet()) {
            String root = (String) rootEntry.getKey();
            if (PathUtil.getDriveType(root) == 3) {
                volumes.add(root.substring(0, 2));
            }
        }

        return volumes;
    }

    /**
     * The schedule value is taken as minutes; 15 gives 900000 ms. It is used as the window inside
     * which a change already sent by this job is put off.
     */
    public final long getDelayMillis() {
        return this.jobConfig.getCdpSchedule() * 60000L;
    }

    /**
     * Only the references and the uploader's settings change; the stamp, paths and threads created
     * at setup stay as they were.
     */
    public final void updateContext(ObcConfig session, BackupSet jobConfig) {
        this.session = session;
        this.jobConfig = jobConfig;
        this.uploader.setBackupSetSettings(jobConfig);
    }

    // rounds the calendar down to the last interval boundary within the hour
    private final long computeJobTime(int interval, Calendar calendar) {
        // Field 12 is Calendar.MINUTE, and 13 and 14 below are SECOND and MILLISECOND.
        int minute = calendar.get(12);
        if (interval >= 60) {
            calendar.set(12, 0);
        } else if (minute != 0) {
            ArrayList boundaries = buildIntervals(interval);
            int boundary = 0;

            // Searches the boundaries from the top for the largest one strictly below the minute.
            // With interval 15 they are 15, 30, 45 and 60: minute 37 gives 30, and minute 15 gives
            // 0, because 15 is not greater than 15.
            for (int index = boundaries.size() - 1; index >= 0; --index) {
                int value = (Integer) boundaries.get(index);
                if (minute > value) {
                    boundary = value;
                    break;
                }
            }

            calendar.set(12, boundary);
        }

        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds the interval ends up to and including the first one that reaches 60. Interval 20
     * gives 20, 40, 60; interval 7 gives 7, 14, ..., 63.
     */
    private static final ArrayList buildIntervals(int interval) {
        ArrayList boundaries = new ArrayList();
        int minute = 0;

        while (minute < 60) {
            minute += interval;
            boundaries.add(new Integer(minute));
        }

        return boundaries;
    }

    /**
     * Date only, in yyyy-MM-dd form, used to name the day's job log.
     */
    public final String getTodayDate() {
        return DateUtil.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd");
    }

    /**
     * Returns the first root where either path is a prefix of the other, or the path unchanged
     * when no root matches.
     */
    public final String normalizeRootPath(String path) {
        String[] drives = PathUtil.listRoots();

        for (int index = 0; index < drives.length; ++index) {
            String root = PathUtil.toRootPath(drives[index]);
            if (path.startsWith(root) || root.startsWith(path)) {
                return root;
            }
        }

        return path;
    }

    public final boolean isUserDeleted() {
        return this.userDeleted;
    }

    /**
     * Two jobs are equal when both have a config and their session ids match, whatever their
     * stamps or state.
     */
    public final boolean equals(Object other) {
        return this.jobConfig != null && other instanceof CdpBackupJob && ((CdpBackupJob) other).jobConfig != null && this.jobConfig.getSessionId().equals(((CdpBackupJob) other).jobConfig.getSessionId());
    }

    /**
     * Static package-private accessors that let other classes in this package read and set this
     * job's private fields and call its private helpers.
     */
    static final boolean isAborted(CdpBackupJob job) {
        return job.aborted;
    }

    static final long computeJobTimeFor(CdpBackupJob job, int interval, Calendar calendar) {
        return job.computeJobTime(interval, calendar);
    }

    static final long getJobStartTime(CdpBackupJob job) {
        return job.jobStartTime;
    }

    /**
     * Outside the constructor, these setters are the only places in this class where the start
     * time, stamp and job path change. Each returns the value it assigned.
     */
    static final long setJobStartTime(CdpBackupJob job, long jobStartTime) {
        return job.jobStartTime = jobStartTime;
    }

    static final String setJobStamp(CdpBackupJob job, String jobStamp) {
        return job.jobStamp = jobStamp;
    }

    static final String setJobPath(CdpBackupJob job, String jobPath) {
        return job.jobPath = jobPath;
    }

    static final String getBackupRoot(CdpBackupJob job) {
        return job.backupRoot;
    }

    static final RequestGenerator2 getUploader(CdpBackupJob job) {
        return job.uploader;
    }

    static final void sendJobStartFor(CdpBackupJob job) {
        job.sendJobStart();
    }

    static final String getJobStamp(CdpBackupJob job) {
        return job.jobStamp;
    }

    static final BackupSetEvent getEvents(CdpBackupJob job) {
        return job.events;
    }

    static final PauseGate getPendingQueue(CdpBackupJob job) {
        return job.pendingQueue;
    }

    static final boolean isSnapshotTaken(CdpBackupJob job) {
        return job.snapshotTaken;
    }

    static final BackupJobLogger getMonitor(CdpBackupJob job) {
        return job.monitor;
    }

    static final PauseGate getRetryQueue(CdpBackupJob job) {
        return job.retryQueue;
    }

    static final boolean setAborted(CdpBackupJob job, boolean aborted) {
        return job.aborted = aborted;
    }

    /**
     * Setting this to true makes the next uploadItem call replace the dispatcher and its thread.
     */
    static final boolean setDispatcherRestart(CdpBackupJob job, boolean dispatcherRestart) {
        return job.dispatcherRestart = dispatcherRestart;
    }

    static final ObcRes getRes(CdpBackupJob job) {
        return job.res;
    }

    static final ShadowCopy getShadowCopy(CdpBackupJob job) {
        return job.shadowCopy;
    }

    static final JobCloser getCloser(CdpBackupJob job) {
        return job.closer;
    }

    static final boolean setUserDeleted(CdpBackupJob job, boolean userDeleted) {
        return job.userDeleted = userDeleted;
    }
}
