/*
 * Runs one Oracle database backup job as a task. The constructor finds the named backup set and
 * parses the timestamp into backupTime. It links the change-file manager, the upload dispatcher
 * and the dispatch loop through one message queue. It also prepares a DatabaseBackupRunner that
 * writes the dump under the destination's session folder. run starts the job logs and calls
 * doBackup; after that it always logs the end on the server, reports the final status and fires
 * completion. doBackup checks the flag files and dumps the database, then takes one of two paths:
 * a local-only copy, or a comparison of remote and local file trees whose changed files are
 * dispatched, with an optional local copy in between.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.EventListener;

/**
 * Class for Oracle Backup.
 */

public class OracleBackupTask extends BackupTask {
    /**
     * Built here but started only in doBackup, after the early-return checks have passed.
     */
    private Thread monitorThread = new InterruptWatcher2(this);

    private EventListener eventListener = new BackupEventListener(this);

    private ObcRes resources = ObcConfig.getRes();

    private boolean running = false;

    private boolean cancelled = false;

    private boolean finished = false;

    private PauseGate primaryLock = new PauseGate();

    private PauseGate secondaryLock = new PauseGate();

    /**
     * The same queue goes to both dispatcher and dispatchLoop, and it is what links the two.
     */
    private MessageQueue messageQueue = new BoundedQueue(1);

    private RemoteFileTree remoteTree;

    private OracleFileCollector localTree;

    private BackupSet backupSet;

    private BackupSetEvent backupSetEvent;

    private BackupStatistics statistics;

    private ChangeFileManager changeFileManager;

    private String timestamp;

    private long backupTime;

    private String backupType;

    private BackupJobLogger sessionMarker;

    private Thread remoteTreeThread;

    private ExchangeJobRunner dispatcher;

    private BackupSetDispatcher dispatchLoop;

    private ObcConfig environment;

    private long deadline;

    private File flagDir;

    private boolean offsiteEnabled = false;

    /**
     * Holds the tree index files for this run. The constructor swaps in the IPC directory when
     * this directory is not writable.
     */
    private File deltaDir;

    private String logPrefix = "[info]";

    private DatabaseBackupSet2 localCopyManager;

    private boolean localCopyEnabled = false;

    private BackupLogger versionTracker = null;

    private BackupReporter backupSetExecutor = null;

    private String encryptionKeyName;

    private LocalBackupTree localScanner;

    /**
     * Changed only through setRemoteDownloadDone. If it is still false once the remote tree thread
     * has finished and the job is not cancelled, the offsite path is abandoned.
     */
    private boolean remoteDownloadDone = false;

    protected static WindowsUtil windowsUtil = null;

    private DatabaseBackupRunner oracleExtractor;

    static {
        // Built only on Windows. finishBackup sends its completion message only when this is
        // non-null.
        if (PlatformFlags.isWindows) {
            windowsUtil = new WindowsUtil();
        }
    }

    public OracleBackupTask(ObcConfig environment, String name, String timestamp, String backupType, BackupSetEvent event,
            String password) throws BackupException, SQLException {
        // Delegates with isBackupNow set to false.
        this(environment, name, timestamp, backupType, event, password, false);
    }

    public OracleBackupTask(ObcConfig environment, String name, String timestamp, String backupType, BackupSetEvent event,
            String password, boolean isBackupNow) throws BackupException, SQLException {
        super(event);

        this.environment = environment;
        backupSet = environment.getSessionInfo().getBackupSet(name);
        this.backupSetEvent = event;
        this.timestamp = timestamp;
        Date date = DateUtil.parseDate(timestamp, "yyyy-MM-dd-HH-mm-ss");
        // If parseDate returns null, the current time is used, so backupTime is always set.
        backupTime = date == null ? System.currentTimeMillis() : date.getTime();
        this.backupType = backupType;
        statistics = new BackupStatistics();
        changeFileManager = new ChangeFileManager(backupSet, event, backupType);

        dispatcher = new ExchangeJobRunner(changeFileManager, event, backupSet, timestamp, messageQueue, statistics, environment,
                password);
        dispatchLoop = new BackupSetDispatcher(event, messageQueue);

        // Directory of the running, warning and error flag files for this set and timestamp;
        // doBackup deletes it at the end.
        flagDir = getIpcBackupSetDir(environment, backupSet, timestamp);

        this.offsiteEnabled = isBackupNow;
        deltaDir = backupSet.getDeltaDirectory();
        if (!backupSet.isWritableDirectory(deltaDir)) {
            deltaDir = backupSet.getIpcDirectory();
        }

        encryptionKeyName = password;

        // Check if local backup of OBC is enabled
        localCopyEnabled = ObcConfig.getGlobalSettings().isLocalBackupEnabled() && backupSet.getBackupSetting().isEnabled();

        // oracle
        String userName = backupSet.getOracleUserName();
        String userPasswd = backupSet.getOraclePassword();
        String host = backupSet.getOracleHost();
        String listenerPort = backupSet.getOraclePort();
        String SID = backupSet.getOracleSid();
        // The dump location is the backup destination joined with the session id, passed with
        // backupTime to the runner.
        File f = backupSet.getBackupDestination();
        f = new File(f, backupSet.getSessionId());
        String location = f.getAbsolutePath();
        oracleExtractor = new DatabaseBackupRunner(environment, host, listenerPort, SID, userName, userPasswd, location, backupTime);

        // Added here and removed in finishBackup, which run always reaches.
        event.addListener(eventListener);
    }

    public final void run() {
        // Must come before doBackup: it creates sessionMarker and versionTracker, which
        // finishBackup stops.
        startLogging();

        try {
            doBackup();
        } catch (Throwable th) {
            th.printStackTrace();
            // Every failure is only logged, so the finally steps below always run.
            backupSetEvent.fireLogErrorEvent(th.getMessage());
        } finally {
            // This order means the server end log is written before the status and completion
            // events fire.
            endBackupLog();
            fireStatus(resources.getMessage(dispatcher.getStopStatus()));
            finishBackup();
        }
    }

    private final void doBackup() throws Exception {
        enableBackupPrivilege2(backupSet);

        // The whole job runs at minimum thread priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        deadline = System.currentTimeMillis() + 1000L;
        boolean otherUploadRunning = false;

        try {
            if (cancelled)
                return;

            File runningFile = new File(flagDir, "running");
            boolean isRunning = false;
            if (runningFile.exists())
                isRunning = isUploadInProgress(runningFile);
            // Another upload counts as running only if its flag file says UPLOAD or cannot be
            // opened, and was modified in the last 300000 ms (5 minutes). An older flag is treated
            // as stale and this backup goes ahead. The outer finally keeps flagDir, which the
            // other upload holds, on this return.
            if (isRunning && runningFile.lastModified() > System.currentTimeMillis() - 300000) {
                otherUploadRunning = true;
                PauseGate gate = new PauseGate();
                gate.await(1000);
                backupSetEvent.fireInterruptedByRunning("");
                return;
            }

            File errorFile = new File(flagDir, "error");
            File warningFile = new File(flagDir, "warning");

            // A leftover warning flag sets the warning status for this run. The flag directory is
            // removed here only when no error flag is still waiting to be handled.
            if (warningFile.exists()) {
                dispatcher.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
                warningFile.delete();

                if (flagDir.exists() && !errorFile.exists())
                    FileUtil.deleteTree(flagDir);
            }

            // Tested after the warning branch, so if both flags exist the error status wins.
            if (errorFile.exists()) {
                dispatcher.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
                errorFile.delete();

                if (flagDir.exists())
                    FileUtil.deleteTree(flagDir);
            }

            // On NAS with JVM royalty off, the job stops before any dump, ending as success with
            // warning.
            if (!environment.getSessionInfo().isJvmRoyaltyEnabled() && PlatformFlags.isNas) {
                backupSetEvent.fireLogWarnEvent(resources.getMessage("NAS_ENABLE_JVM_ROYALTY"));

                dispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
                return;
            }

            if (environment.getSessionInfo().isOracleModuleEnabled() == false)
                throw new Exception(resources.getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));

            // Started only once every early return has been passed.
            monitorThread.start();

            try {
                // The dump runs before any file tree is built.
                prepareDatabase();
                // check if the copy is the skip offsite backup
                if (localCopyEnabled && backupSet.getBackupSetting().isCompressed()) {
                    // check if local path exist
                    if (LocalBackupSettings.isValidPath(backupSet.getBackupSetting().getPath()) == false) {
                        // The invalid path is logged to the main log and to the local log, then
                        // doBackup carries on to its cleanup. This branch never makes an offsite
                        // upload.
                        String errorMessage = resources.formatMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet
                                .getBackupSetting().getPath());
                        backupSetEvent.fireLogErrorEvent(errorMessage);
                        backupSetEvent.fireLogLocalErrorEvent(errorMessage);
                    } else {
                        Log.debugTag("UploadOrcaleCmd", "Skip offsite backup");

                        // Local-only order: collect the source files, scan the existing local
                        // copy, then copy with isNoRemoteBackup true.
                        buildLocalTree();
                        readLocalFiles();
                        runLocalCopy(true);
                    }

                } else {
                    Log.debugTag("UploadOrcaleCmd", "With offsite backup");
                    // The remote tree loads on its own thread while the local tree is built and
                    // any local copy runs.
                    startRemoteTreeBuild();
                    buildLocalTree();

                    // check if copy is needed
                    if (localCopyEnabled) {
                        Log.debugTag("UploadOrcaleCmd", "Local Copy Enable");
                        // local copy enable
                        if (LocalBackupSettings.isValidPath(backupSet.getBackupSetting().getPath()) == false) {
                            String errorMessage = resources.formatMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet
                                    .getBackupSetting().getPath());
                            backupSetEvent.fireLogErrorEvent(errorMessage);
                            backupSetEvent.fireLogLocalErrorEvent(errorMessage);
                        } else {
                            readLocalFiles();
                            runLocalCopy(false);
                        }
                    }
                    if (remoteTreeThread != null) {
                        // The remote listing must be complete before remoteDownloadDone is
                        // checked.
                        remoteTreeThread.join();
                    }
                    // The IOException thrown here is caught below and logged as a warning, not an
                    // error.
                    if (!remoteDownloadDone && !cancelled) {
                        throw new IOException(resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources
                                .getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), resources.getMessage("BS_FAILED")));
                    }
                    try {
                        Log.debugTag("UploadOrcaleCmd", "BackupSetChangeFile");
                        // open and close bracket the comparison and the dispatch; close runs even
                        // if either of them throws.
                        changeFileManager.open();
                        dispatchChangeFiles();
                        runDispatcher();
                    } finally {
                        changeFileManager.close();
                    }
                }
            } catch (IOException ioex) {
                // IOExceptions are logged as warnings and other exceptions as errors; neither
                // reaches run's catch.
                ioex.printStackTrace();
                backupSetEvent.fireLogWarnEvent(ioex.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                backupSetEvent.fireLogErrorEvent(ex.getMessage());
            }
        } finally {
            // Set before cleanup, so isFinished reports true while the trees are still being
            // released.
            finished = true;

            // The remote tree thread must finish before the trees are released.
            if (remoteTreeThread != null)
                remoteTreeThread.join();

            // Each store is closed only if the step that creates it actually ran.
            if (localTree != null)
                localTree.closeStore();

            if (remoteTree != null)
                remoteTree.release();

            if (localScanner != null)
                localScanner.closeStore();

            if (!otherUploadRunning && flagDir.exists())
                FileUtil.deleteTree(flagDir);
        }
    }

    private final void prepareDatabase() throws Exception {
        if (cancelled)
            return;

        // Only the DATABASE backup type runs the dump; any other type goes straight to the file
        // trees.
        if (!"DATABASE".equals(backupType))
            return;

        try {
            if (oracleExtractor != null) {
                oracleExtractor.runBackup(backupTime);
            }
        } catch (Exception e) {
            // Rethrown unchanged, so doBackup's inner catch logs it as an error.
            throw e;
        }

        return;
    }

    private final void startRemoteTreeBuild() throws IOException {
        if (cancelled)
            return;

        // The remote index is created in deltaDir and flushed before the loader thread starts.
        SftIndexFile remoteTree = RemoteFileTree.createFileTree(deltaDir);
        Log.debugMethod("UploadOracleDBCmd", "getRemoteFileList", remoteTree.toString());
        this.remoteTree = new RemoteFileTree(remoteTree, "ROOT", backupSetEvent);
        this.remoteTree.flushTree();

        Runnable loader = new RemoteFileListLoader(this);
        // Checked again after the index setup, so a cancel during that work does not start the
        // loader thread.
        if (cancelled)
            return;

        remoteTreeThread = new Thread(loader, "Remote Tree Builder");
        remoteTreeThread.start();
    }

    private final void buildLocalTree() throws IOException {
        if (cancelled)
            return;

        SftIndexFile localTree = LocalFileTree.createRootTree(deltaDir);
        this.localTree = new OracleFileCollector(localTree, environment, backupSetEvent);
        this.localTree.flush();

        // collectFiles returns the collector to use from here on, and it replaces the field.
        this.localTree = this.localTree.collectFiles(backupSet, backupTime);
    }

    private final void dispatchChangeFiles() throws IOException {
        if (cancelled)
            return;

        // Both trees are closed right after the comparison. The repeated gc and finalization calls
        // ask the JVM to reclaim their memory before the upload starts.
        changeFileManager.compareTrees(remoteTree, localTree);
        localTree.close();
        remoteTree.close();
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    private final void runDispatcher() throws InterruptedException {
        if (cancelled)
            return;

        // dispatchLoop runs on its own thread. After a 500 ms head start, dispatcher runs on the
        // calling thread, and join then waits for the loop to end.
        Thread worker = new Thread(dispatchLoop, "Oracle BackupSet Dispatcher: '" + backupSet.getName3() + "'");
        worker.start();
        Thread.sleep(500);
        dispatcher.run();
        worker.join();
    }

    private final void startLogging() {
        running = true;
        sessionMarker = new BackupJobLogger(backupSet.getSessionId(), timestamp, environment);
        sessionMarker.startLogging();

        // The second log is kept only when local copy is enabled.
        if (localCopyEnabled) {
            versionTracker = new BackupLogger(backupSet.getSessionId(), timestamp, environment);
            versionTracker.startLogging();
        }
    }

    private final void finishBackup() {
        running = false;
        if (sessionMarker != null)
            sessionMarker.stopLogging();
        if (versionTracker != null)
            versionTracker.stopLogging();

        try {
            if (windowsUtil != null) {
                // The pipe path is the message slot path plus the name of the canonical config
                // directory.
                String pipeLocation = windowsUtil.getMessagePipeSlotPath() + File.separator + environment.getCanonicalDir()
                        .getCanonicalFile().getName();
                windowsUtil.sendPipe(pipeLocation, resources.formatMessage("BS_FINISH_BACKUP", backupSet.getName3()));
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        // logPrefix has been set by fireStatus, which run calls just before this method.
        backupSetEvent.fireCompletedEvent(logPrefix);
        backupSetEvent.removeListener(eventListener);
    }

    private final void endBackupLog() {
        ServerSettings serverInfo = environment.getSessionInfo();
        String id = serverInfo.getUserId();
        String password = serverInfo.getPassword();
        String status = dispatcher.getStopStatus();
        String sessionid = backupSet.getSessionId();

        try {
            EndBackupTask logger = new EndBackupTask(id, password, sessionid, timestamp, statistics.getTotalSize(), status,
                    environment);
            logger.execute(backupSetEvent);
            // The last backup time is updated only if the server end log succeeds.
            backupSet.setLastBackupTime(System.currentTimeMillis());

            prepareOutputFile(environment);
        } catch (Exception ex) {
            String msg = "[UploadMSSQLCmd.doEndBackup]: Error logging end to server. Exception = '" + ex.getMessage() + "'";
            backupSetEvent.fireLogErrorEvent(ex.getMessage());
        }
        // Fired even when server logging failed.
        backupSetEvent.fireLogEndLocalEvent(status);
    }

    private final void fireStatus(String status) {
        // The comparisons use localized messages. A status equal to BS_STOP_SUCCESS keeps [info];
        // one equal to BS_STOP_SUCCESS_WITH_ERROR gives [erro]; anything else, including the
        // warning status, gives [warn].
        if (resources.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status)) {
            logPrefix = "[erro]";
            backupSetEvent.fireLogErrorEvent(status);
        } else {
            if (resources.getMessage("BS_STOP_SUCCESS").equals(status)) {
                // logPrefix is [info] by default
                backupSetEvent.fireLogInfoEvent(status);
            } else {
                logPrefix = "[warn]";
                backupSetEvent.fireLogWarnEvent(status);
            }
        }
        LogEvent lEvent = new LogEvent();
        lEvent.message = status;
        lEvent.detail = "";
        lEvent.level = 100;
        backupSetEvent.fireLogBackupEvent(lEvent);
    }

    /**
     * A read error or an empty file gives false. An IOException from close also gives true,
     * because it reaches the outer catch.
     */
    public final boolean isUploadInProgress(File file) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                String line = in.readLine();
                if (!"UPLOAD".equals(line))
                    return false;
                else
                    return true;
            } catch (Exception ex) {
            } finally {
                if (in != null)
                    in.close();
            }
            return false;
        } catch (IOException ioex) {
        }
        return true;
    }

    private final void readLocalFiles() throws IOException {
        if (cancelled)
            return;

        String msg = resources.getMessage("BS_EXTRA_LOCAL_BEGIN");
        backupSetEvent.fireLogInfoEvent(msg);
        LogEvent lEvent = new LogEvent();
        lEvent.message = msg;
        lEvent.detail = "";
        lEvent.level = -1;
        backupSetEvent.fireLogBackupEvent(lEvent);

        backupSetEvent.fireLogLocalInfoEvent(msg);
        backupSetEvent.fireLogServerInfoEvent(msg);

        // The local-copy index also lives in deltaDir. The scan covers the backup set directory
        // for this environment.
        SftIndexFile localTree = LocalBackupTree.createRootTree(deltaDir);
        this.localScanner = new LocalBackupTree(localTree, backupSetEvent);
        this.localScanner.flush();

        msg = resources.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
        backupSetEvent.fireLogInfoEvent(msg);
        backupSetEvent.fireLogLocalInfoEvent(msg);
        lEvent.message = msg;
        lEvent.detail = "";
        lEvent.level = -1;
        backupSetEvent.fireLogBackupEvent(lEvent);

        backupSetEvent.fireLogServerInfoEvent(msg);

        String bkupSetLoc = backupSet.getBackupSetDirectory(environment);
        // buildTree returns the tree to use from here on, and it replaces localScanner.
        this.localScanner = (LocalBackupTree) this.localScanner.buildTree(backupSet, bkupSetLoc);
        msg = resources.formatMessage("BS_GENERAL_MSG", msg, resources.getMessage("BS_COMPLETE"));
        backupSetEvent.fireLogInfoEvent(msg);
        backupSetEvent.fireLogLocalInfoEvent(msg);
        lEvent.message = msg;
        lEvent.detail = "";
        lEvent.level = -1;
        backupSetEvent.fireLogBackupEvent(lEvent);

        backupSetEvent.fireLogServerInfoEvent(msg);
    }

    private final void runLocalCopy(boolean isNoRemoteBackup) throws IOException {

        if (cancelled)
            return;

        // Compares the existing local copy in localScanner with the collected source in localTree;
        // localTree has already been built on both paths that call this method.
        this.localCopyManager = new DatabaseBackupSet2(backupSet, backupSetEvent, backupType, backupSet.getBackupSetting()
                .isEncrypted(), localCopyEnabled);
        localCopyManager.open();

        try {
            localCopyManager.compareTrees(localScanner, localTree);
            localScanner.close();

            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();

            uploadLocalDirectory(isNoRemoteBackup);

            String bkupsetLoc = backupSet.getBackupSetDirectory(environment);
            PostBackupVerifier verifier = new PostBackupVerifier(environment, backupSet, new File(bkupsetLoc), backupSetEvent);
            verifier.verify();

            String endMsg = resources.getMessage("BS_EXTRA_LOCAL_END");
            backupSetEvent.fireLogInfoEvent(endMsg);
            backupSetEvent.fireLogLocalInfoEvent(endMsg);
            LogEvent lEvent = new LogEvent();
            lEvent.message = endMsg;
            lEvent.detail = "";
            lEvent.level = -1;
            backupSetEvent.fireLogBackupEvent(lEvent);

            backupSetEvent.fireLogServerInfoEvent(endMsg);
        } finally {
            localCopyManager.close();
        }
    }

    private final void uploadLocalDirectory(boolean isNoRemoteBackup) throws IOException {
        // clean up the local target folder
        File localTarget = new File(backupSet.getBackupSetting().getPath(), backupSet.getSessionId());
        if (FileUtil.exists(localTarget))
            FileUtil.deleteTree(localTarget);

        String loc = backupSet.getBackupSetDirectory(environment);
        File backupSetDir = new File(loc);
        long overhead = 1500L;

        // calculate the total estimated time
        int fileCount = localCopyManager.getNewFileCount() + localCopyManager.getUpdatedFileCount()
                + localCopyManager.getDeletedFileCount() + localCopyManager.getUnchangedFileCount();
        // Sums the copy time and 1500 for each new, updated, deleted or unchanged file. Example:
        // 10 files with a copy time of 2000 give 2000 + 15000 = 17000.
        long minTime = localCopyManager.getTotalCopyTime() + (fileCount) * overhead;

        if (!FileUtil.exists(backupSetDir))
            FileUtil.makeDirectoriesRecursive(backupSetDir, true);

        ConfigurationFile configFile = environment.getConfigStore();
        String userName2 = configFile.getId();
        String password2 = configFile.getPassword();

        GetServerConfigTask getConfig = new GetServerConfigTask(userName2, password2, environment);
        // The server config decides whether permissions and moved files are copied.
        getConfig.loadConfig();

        try {
            backupSetExecutor = new BackupReporter(environment, backupSet, timestamp, loc, backupSetEvent, getConfig.isCopyPermission(),
                    getConfig.isCopyMovedFiles(), encryptionKeyName, true);
            backupSetExecutor.copyFiles(localCopyManager, isNoRemoteBackup);

            // create marker
            File file = BackupFileSystem.getBackupFile(loc, backupSet.getSessionId(), timestamp);
            if (!FileUtil.exists(file)) {
                FileUtil.makeDirectoriesRecursive(file, true);
            }

            // set marker
            BackupMarker.setMarker(backupSet, loc);
        } finally {
            // Cleanup runs even when the copy or the marker step throws.
            if (backupSetExecutor != null) {
                backupSetExecutor.cleanup();
            }
        }
    }

    static final BackupSet getBackupSet(OracleBackupTask task) {
        return task.backupSet;
    }

    static final BackupSetEvent getEvent(OracleBackupTask task) {
        return task.backupSetEvent;
    }

    static final boolean isCancelled(OracleBackupTask task) {
        return task.cancelled;
    }

    static final PauseGate getPrimaryLock(OracleBackupTask task) {
        return task.primaryLock;
    }

    static final boolean isFinished(OracleBackupTask task) {
        return task.finished;
    }

    static final boolean isRunning(OracleBackupTask task) {
        return task.running;
    }

    static final BackupJobLogger getSessionMarker(OracleBackupTask task) {
        return task.sessionMarker;
    }

    static final ExchangeJobRunner getDispatcher(OracleBackupTask task) {
        return task.dispatcher;
    }

    static final ObcConfig getEnvironment(OracleBackupTask task) {
        return task.environment;
    }

    static final String getTimestamp(OracleBackupTask task) {
        return task.timestamp;
    }

    static final PauseGate getSecondaryLock(OracleBackupTask task) {
        return task.secondaryLock;
    }

    static final ObcRes getResources(OracleBackupTask task) {
        return task.resources;
    }

    /**
     * Returns the value just assigned; setRemoteDownloadDone below works the same way.
     */
    static final boolean setCancelled(OracleBackupTask task, boolean flag) {
        return task.cancelled = flag;
    }

    static final BackupLogger getVersionTracker(OracleBackupTask task) {
        return task.versionTracker;
    }

    static final BackupStatistics getStatistics(OracleBackupTask task) {
        return task.statistics;
    }

    static final RemoteFileTree getRemoteTree(OracleBackupTask task) {
        return task.remoteTree;
    }

    static final boolean setRemoteDownloadDone(OracleBackupTask task, boolean flag) {
        return task.remoteDownloadDone = flag;
    }
}
