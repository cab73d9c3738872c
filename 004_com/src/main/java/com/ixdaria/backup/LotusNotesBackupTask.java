/*
 * Runs one Lotus Notes backup job for a named backup set. The constructor builds the shared
 * helpers: the change log, the request generator, the dispatcher runnable, the database helper and
 * the work directory. run() opens the job logs and calls runBackup. Whatever happens, it then
 * reports the end to the server, logs the final status, stops the logs and fires the completion
 * event. runBackup checks marker files in the set's IPC state directory and the module flags
 * before choosing a path. With compressed local copy it does a local copy only; otherwise it
 * builds the remote tree on a background thread and the local tree on this one, may run a local
 * copy, then generates the change list and dispatches uploads. Helper classes read and set this
 * task's fields through the static accessors at the end of the class.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * <p>Description: Main processing of backup </p>
 */
public class LotusNotesBackupTask extends BackupTask
{
    /**
     * Created with this task but started only in runBackup, after every preliminary check passes.
     * A Thread can be started once, so a second run() on the same instance would throw
     * IllegalThreadStateException at that start.
     */
    private Thread worker = new BackupTaskThread(this);
    /**
     * Registered on the backup event in the constructor and removed in finishBackup, so it
     * receives events for the whole job.
     */
    private EventListener eventListener = new BackupEventListener(this);
    private ObcRes resources = ObcConfig.getRes();
    private boolean running = false;
    /**
     * Volatile so a write through setCancelled is seen by the checks at the start of each step. A
     * step that is already running is not interrupted; only the steps after it are skipped.
     */
    private volatile boolean cancelled = false;
    /**
     * Set in runBackup's finally block and read by other objects through isFinished.
     */
    private boolean finished = false;
    private PauseGate pauseLock = new PauseGate();
    private PauseGate stopLock = new PauseGate();
    /**
     * The same instance is passed to both LotusNotesRequestGenerator and BackupSetDispatcher,
     * linking the generator that produces requests with the thread that dispatches them.
     */
    private MessageQueue counter = new BoundedQueue(1);

    /**
     * Remote file system tree of the backup set
     */
    private RemoteFileTree remoteTree;

    /**
     * Local file system tree for the local backup set
     */
    private FileTreeBackup fileTree;

    /**
     * Backupset to be backup
     */
    private BackupSet backupSet;
    /**
     * Receives the fire calls for log, error, interruption and completion events throughout the
     * job.
     */
    private BackupSetEvent backupEvent;
    private BackupStatistics statistics;
    /**
     * Holds the change lists, which are opened before generate and closed in a finally block after
     * dispatch.
     */
    private DatabaseBackupTask3 changeLog;
    private String dateString;
    /**
     * Parsed from dateString in the constructor, with the current time used when parsing fails.
     */
    private long backupTime;
    private String backupType;

    /**
     * Created in startLogging and stopped in finishBackup.
     */
    private BackupJobLogger statusWriter;
    /**
     * Stays null unless buildRemoteTree reached its start call, and every join on it is guarded by
     * a null check.
     */
    private Thread remoteTreeThread;
    /**
     * Its stop status is written directly in runBackup and read by endBackupLog and run() to
     * choose the final message.
     */
    private RequestGenerator dispatcher;
    private BackupSetDispatcher dispatchRunnable;
    /**
     * Used only to clean its temporary directory when the backup type is DATABASE.
     */
    private AbstractBackupManager databaseBackup;
    /**
     * IPC directory for this set and date that holds the running, error and warning marker files.
     * It is deleted when runBackup ends unless another session was found running.
     */
    private File stateDir;
    private ObcConfig appContext;

    private long priorityDeadline;
    private boolean interactive = false;
    /**
     * Directory where the tree index files are created: the delta directory when writable,
     * otherwise the IPC directory.
     */
    private File workDir;
    /**
     * Sent with the completed event; logCompletion changes it to "[erro]" or "[warn]" before
     * finishBackup fires it.
     */
    private String completionTag = "[info]";
    /**
     * Created anew for each local copy in runLocalCopy.
     */
    private DatabaseBackupSet syncTask;
    private boolean localCopyEnabled = false;
    private BackupLogger localStatusWriter = null;

    /**
     * Created in finishLocalCopy and shut down in that method's finally block.
     */
    private BackupReporter archiver = null;
    private String dataRoot;
    private LocalBackupTree localTree;
    /**
     * Checked after the remote tree thread has been joined; false without cancellation makes
     * runBackup fail with an IOException.
     */
    private boolean downloadOk = false;

    /**
     * Stays null on other platforms, so finishBackup sends no pipe message there.
     */
    protected static WindowsUtil windowsPipe = null;

    static
    {
        // Runs once when the class loads.
        if (PlatformFlags.IS_WINDOWS) windowsPipe = new WindowsUtil();
    }

    /**
     * Constructor
     *
     * @param appContext     ObcConfig
     * @param backupSetName  String backup set name to be backup
     * @param dateString     String current backup time
     * @param backupType     String backup type
     * @param event          BackupSetEvent
     * @param dataRoot       String temporary directory for storing data
     * @throws LotusExpt
     * @throws IOException
     */
    public LotusNotesBackupTask(ObcConfig appContext,
                                String backupSetName,
                                String dateString,
                                String backupType,
                                BackupSetEvent event,
                                String dataRoot)
        throws LotusExpt, IOException
    {
        // Same as the full constructor with interactive set to false.
        this(appContext, backupSetName, dateString, backupType, event, dataRoot, false);
    }

    /**
     * Constructor
     *
     * @param client         ObcConfig
     * @param backupSetName  String backup set name to be backup
     * @param dateString     String current backup time
     * @param backupType     String backup type
     * @param event          BackupSetEvent
     * @param dataRoot       String temporary directory for storing data
     * @param interactive    boolean
     * @throws LotusExpt
     * @throws IOException
     */
    public LotusNotesBackupTask(ObcConfig client,
                                String backupSetName,
                                String dateString,
                                String backupType,
                                BackupSetEvent event,
                                String dataRoot,
                                boolean interactive)
        throws LotusExpt, IOException
    {
        // The superclass also receives the event.
        super(event);
        appContext = client;

        // Resolves the backup set by name from the session information held by the client config.
        backupSet = client.getSessionInfo().getBackupSet(backupSetName);

        this.backupEvent = event;
        this.dateString = dateString;
        Date date = DateUtil.parseDate(dateString, "yyyy-MM-dd-HH-mm-ss");
        // Falls back to the current time when the date string does not match
        // "yyyy-MM-dd-HH-mm-ss", so backupTime always holds a usable timestamp.
        this.backupTime = (date == null) ? System.currentTimeMillis() : date.getTime();
        this.backupType = backupType;

        statistics = new BackupStatistics();
        changeLog = new DatabaseBackupTask3(backupSet, event, backupType);
        // Gets the same change log, counter and statistics objects that the rest of this task
        // uses, so its results show up in the end-of-job summary.
        dispatcher = new LotusNotesRequestGenerator(changeLog,
                                            event,
                                            backupSet,
                                            dateString,
                                            counter,
                                            statistics,
                                            client,
                                            dataRoot);
        // Shares the counter with the generator; dispatchBackup runs this on its own thread.
        dispatchRunnable = new BackupSetDispatcher(event, counter);

        // The directory named by the session id under the backup destination; its absolute path is
        // handed to the Lotus Notes helper.
        File percentageBothSuccessOfOffsiteTargetAndBackupJob = new File(backupSet.getBackupDestination(), backupSet.getSessionId());

        String dataPath = backupSet.getDataPath();
        databaseBackup = new LotusNotesBackup(percentageBothSuccessOfOffsiteTargetAndBackupJob.getAbsolutePath(),
                                              backupTime,
                                              dataPath,
                                              backupSet,
                                              event,
                                              client.getCanonicalDir().getCanonicalPath());


        // Must be balanced by removeListener, which finishBackup does on every completed run.
        event.addListener(this.eventListener);

        // Resolved once here, so the marker checks and the cleanup in runBackup act on the same
        // directory.
        this.stateDir = getIpcBackupSetDir(client, backupSet, dateString);
        this.interactive = interactive;

        /* look for the 1st writable directory to store temporary files */
        workDir = backupSet.getDeltaDirectory();
        // Temporary tree files need a writable place, so the IPC directory is used when the delta
        // directory is not writable.
        if (!backupSet.isWritableDirectory(workDir))
        {
            workDir = backupSet.getIpcDirectory();
        }

        this.dataRoot = dataRoot;
        // True only when the platform supports local copy and the set's local backup setting is
        // enabled.
        localCopyEnabled = ObcConfig.getPlatform().isLocalCopySupported() && backupSet.getBackupSetting().isEnabled();

    }

    /**
     * Main entry point of this object
     */
    public final void run()
    {
        // Called outside the try, so the job logs exist before endBackupLog and finishBackup use
        // them.
        startLogging();
        try
        {
            // Most step failures are caught inside runBackup; what reaches here comes from the
            // checks before the worker starts, such as a disabled Lotus Notes module, or from the
            // cleanup.
            runBackup();
        }
        catch (Throwable e)
        {
            backupEvent.fireLogErrorEvent(e.getMessage());
            // The finally block still runs after this return, so the end request and the
            // completion event are always sent.
            return;
        }
        finally
        {
            // Order matters: the server gets the stop status first, then logCompletion sets
            // completionTag, which finishBackup then sends with the completed event.
            endBackupLog();

            logCompletion(resources.getMessage(dispatcher.getStopStatus()));
            finishBackup();
        }
    }

    /**
     * Steps to do Backup
     */
    private final void runBackup() throws Exception
    {
        enableBackupPrivilege2(backupSet);

        // Lowers the priority of the thread that runs the job itself, not of the threads it starts
        // later.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        priorityDeadline = System.currentTimeMillis() + 1000;
        boolean otherSessionRunning = false;

        // The matching finally releases the trees and the state directory on every exit, including
        // the early returns below.
        try
        {
            /* return if cancelled */
            if (cancelled)
            {
                // A job cancelled before it starts returns without touching the marker files.
                return;
            }

            File runningFile = new File(stateDir, "running");
            boolean runningFileExists = false;

            if (runningFile.exists())
            {
                // The marker is read only when it exists; a missing file leaves runningFileExists
                // false.
                runningFileExists = checkRunningMarker(runningFile);
            }

            // Counts as active only if the marker is from a backup and was modified within 1000 *
            // 60 * 5 = 300000 ms. For example, a marker written two minutes ago (120000 ms) stops
            // this run, while one written six minutes ago lets it go on.
            if (runningFileExists && runningFile.lastModified() > System.currentTimeMillis() - (1000 * 60 * 5))
            {
                // Keeps the finally block from deleting the state directory that the other session
                // is using.
                otherSessionRunning = true;
                // Waits up to one second on a fresh gate before reporting the interruption.
                new PauseGate().await(1000L);

                backupEvent.fireInterruptedByRunning("");

                return;
            }

            File errorFile = new File(stateDir, "error");
            File warnLogFile = new File(stateDir, "warning");

            // Leftover markers carry a status over from an earlier session. The warning file is
            // checked first, so when both exist the error status, checked next, wins.
            if(warnLogFile.exists())
            {
                dispatcher.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
                warnLogFile.delete();
                // The directory is kept while an error file exists, so the error check below can
                // still find it.
                if (stateDir.exists() && !errorFile.exists()) FileUtil.deleteTree(stateDir);
            }

            if (errorFile.exists())
            {
                dispatcher.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";

                errorFile.delete();
                if (stateDir.exists()) FileUtil.deleteTree(stateDir);
            }

            // On NAS platforms without the JVM royalty flag, the job ends with a warning status
            // and uploads nothing.
            if (!appContext.getSessionInfo().isJvmRoyaltyEnabled() && PlatformFlags.IS_NAS)
            {
                backupEvent.fireLogWarnEvent(resources.getMessage("NAS_ENABLE_JVM_ROYALTY"));
                dispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
                return;
            }

            if (!appContext.getSessionInfo().isLotusNotesEnabled()) {
                // This is thrown in the outer try, so it skips the inner catch and reaches run()'s
                // catch.
                throw new Exception(resources.getMessage("BS_LOTUS_NOTES_MODULE_NOT_ENABLED"));
            }

            // Started only after all the checks above pass; the early returns leave it unstarted.
            worker.start();

            // Any Exception in the steps below is reported as an error here and not passed up, so
            // the stop status set so far is kept.
            try
            {
                prepareDatabase();

                // Compressed local copy skips the offsite upload entirely: no remote tree is built
                // and runLocalCopy gets skipOffsite set to true.
                if(localCopyEnabled && backupSet.getBackupSetting().isCompressed())
                {
                    if(!LocalBackupSettings.isValidPath(backupSet.getBackupSetting().getPath()))
                    {
                        // An invalid local path is logged to both the general and local error
                        // logs, and no copy is made; this does not throw.
                        String err = resources.getMessageWithArg("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getBackupSetting().getPath());
                        backupEvent.fireLogErrorEvent(err);
                        backupEvent.fireLogLocalErrorEvent(err);
                    }
                    else
                    {

                        Log.debugTag("UploadLotusNotesCmd", "Skip offsite backup");

                        buildLocalFileTree();
                        scanLocalFiles();
                        runLocalCopy(true);
                    }
                }
                else
                {

                    Log.debugTag("UploadLotusNotesCmd", "With offsite backup");

                    // Starts the remote file list download on its own thread, so the local tree
                    // below is built while it runs.
                    buildRemoteTree();
                    buildLocalFileTree();

                    if(localCopyEnabled)
                    {

                        Log.debugTag("UploadLotusNotesCmd", "Local Copy Enable");

                        if(!LocalBackupSettings.isValidPath(backupSet.getBackupSetting().getPath()))
                        {
                            String err = resources.getMessageWithArg("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getBackupSetting().getPath());
                            backupEvent.fireLogErrorEvent(err);
                            backupEvent.fireLogLocalErrorEvent(err);
                        }
                        else
                        {
                            // The local copy can run while the remote download is still going on,
                            // because it uses only the local trees.
                            scanLocalFiles();
                            runLocalCopy(false);
                        }
                    }

                    if (remoteTreeThread != null)
                    {
                        // The remote tree must be complete before the change list compares it with
                        // the local tree.
                        remoteTreeThread.join();
                    }

                    if (!downloadOk && !cancelled)
                    {
                        // Thrown only when the download never set downloadOk and the job was not
                        // cancelled; the inner catch reports it.
                        throw new IOException(resources.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                resources.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                                resources.getMessage("BS_FAILED")));
                    }

                    try
                    {
                        Log.debugTag("UploadLotusNotesCmd", "BackupSetChangeFile");

                        // Lists are opened before the change file is applied and closed in the
                        // finally block even if dispatch fails.
                        changeLog.openLists();
                        applyChangeFile();

                        dispatchBackup();
                    }
                    finally
                    {
                        changeLog.closeLists();
                    }
                }

            }
            catch (Exception e)
            {
                // Reports the message only; the stop status chosen so far is not changed here.
                backupEvent.fireLogErrorEvent(e.getMessage());
            }
        }
        finally
        {
            // Runs on every path, including early returns; the trees' stores are released and the
            // state directory removed, unless another session holds it.
            finished = true;
            // The remote tree thread must finish before the trees are released.
            if (remoteTreeThread != null) remoteTreeThread.join();
            // Each store is released only if its tree was built, because skipped or cancelled
            // steps leave the field null.
            if (fileTree != null) fileTree.closeStore();
            if(remoteTree != null) remoteTree.release();
            if(localTree != null) localTree.closeStore();
            if (!otherSessionRunning && stateDir.exists()) FileUtil.deleteTree(stateDir);
        }
    }

    private final void prepareDatabase()
    {
        // Both a cancellation and a backup type other than DATABASE leave the temporary directory
        // untouched.
        if (cancelled) return;

        if (!"DATABASE".equals(backupType)) return;
        // Cleans the temporary directory using backupTime, which was derived from dateString.
        databaseBackup.cleanupTempDir(backupTime);
    }

    /**
     * Build the remote file system tree of the backuped set
     * @throws IOException
     */
    private final void buildRemoteTree() throws IOException
    {
        // The index file is created in workDir, the directory picked in the constructor.
        SftIndexFile file = RemoteFileTree.createFileTree(workDir);
        remoteTree = new RemoteFileTree(file, "ROOT", backupEvent);
        remoteTree.flushTree();
        RemoteFileListDownloader downloadTask = new RemoteFileListDownloader(this);
        // A cancellation seen here starts no thread, so remoteTreeThread stays null and the later
        // joins are skipped.
        if (cancelled) return;
        this.remoteTreeThread = new Thread(downloadTask, "Remote Tree Builder");
        this.remoteTreeThread.start();
    }

    /**
     * Build the local file system tree for the backup set
     */
    private final void buildLocalFileTree()
        throws IOException
    {
        if (cancelled) return;

        SftIndexFile file = LocalFileTree.createRootTree(this.workDir);
        this.fileTree = new FileTreeBackup(file, this.appContext, this.backupEvent);
        fileTree.flush();

        // scanTree returns the tree that is used from here on; it replaces the one created above.
        fileTree = fileTree.scanTree(backupSet, backupTime);
    }

    /**
     * Generate the change list from the remote and local trees,
     * then close both trees.
     */
    private final void applyChangeFile() throws IOException
    {
        if (cancelled) return;

        // Compares the remote and local trees, so both must be complete; runBackup joins the
        // download thread first.
        changeLog.generate(remoteTree, fileTree);
        fileTree.close();
        remoteTree.close();
        // Requests garbage collection three times and then finalization after both trees are
        // closed.
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    /**
     * Start the dispatcher thread, run the request generator and
     * wait for the dispatcher to finish.
     */
    private final void dispatchBackup() throws InterruptedException
    {
        if (cancelled) return;

        Thread dispatchThread = new Thread(dispatchRunnable,
                                           "Lotus Notes BackupSet Dispatcher: '"
                                           + backupSet.getName3() + "'");
        // The dispatcher runs on its own named thread while the generator runs on this thread
        // after a 500 ms pause.
        dispatchThread.start();
        Thread.sleep(500);
        dispatcher.run();
        // Returns only after the dispatcher thread ends, so the change lists stay open until
        // dispatch is done.
        dispatchThread.join();
    }

    /**
     * Mark the process as started
     */
    private final void startLogging()
    {
        // Read by other objects through isRunning; finishBackup sets it back to false.
        running = true;
        statusWriter = new BackupJobLogger(backupSet.getSessionId(),dateString,appContext);
        statusWriter.startLogging();
        if(localCopyEnabled)
        {
            // A second log is opened only when local copy is enabled; finishBackup stops it when
            // it is not null.
            localStatusWriter = new BackupLogger(backupSet.getSessionId(),dateString,appContext);
            localStatusWriter.begin();
        }
    }

    /**
     * Clean up after backup
     */
    private final void finishBackup()
    {
        running = false;

        // Both writers are null-checked because startLogging may not have created the local one.
        if (statusWriter != null)  statusWriter.stopLogging();
        if (localStatusWriter != null) localStatusWriter.stopLogging();

        if (windowsPipe != null)
        {
            try
            {
                StringBuffer sb = new StringBuffer();
                // The pipe path is the message pipe slot path joined with the name of the
                // canonical application directory.
                sb.append(windowsPipe.getMessagePipeSlotPath()).append(File.separator).append(appContext.getCanonicalDir().getCanonicalFile().getName());
                String oldPipePathName = sb.toString();
                windowsPipe.sendPipe(oldPipePathName,resources.getMessageWithArg("BS_FINISH_BACKUP",backupSet.getName3()));
            }
            catch( IOException e )
            {
                // A pipe failure is only printed, so the completed event below is still fired.
                e.printStackTrace();
            }
        }

        // Fired after the logs stop, and carries the tag set by logCompletion.
        backupEvent.fireCompletedEvent(completionTag);
        backupEvent.removeListener(eventListener);
    }

    /**
     * End the backup process with the Backup Server
     */
    private final void endBackupLog()
    {
        // The cid and domain from the session info identify the client in the end request.
        ServerSettings info = appContext.getSessionInfo();
        String cid = info.getCid();
        String domain = info.getDomain();
        String status = dispatcher.getStopStatus();
        String sessionId = backupSet.getSessionId();

        try
        {
            // Sends the statistics summary and the stop status; the last backup time and the
            // output file are updated only if the send succeeds.
            new EndBackupRequest(cid,
                                 domain,
                                 sessionId,
                                 dateString,
                                 statistics.getSummary(),
                                 status,
                                 appContext).send(backupEvent);
            backupSet.setLastBackupTime(System.currentTimeMillis());
            prepareOutputFile(appContext);
        }
        catch(Exception e)
        {
            String message = "[UploadMSSQLCmd.doEndBackup]: " +
                    "Error logging end to server. Exception = '" +
                    e.getMessage() + "'";

            // A failed end request is reported as an error and does not stop the steps that
            // follow.
            backupEvent.fireLogErrorEvent(e.getMessage());
        }

        // The local end event is fired whether or not the server request succeeded.
        backupEvent.fireLogEndLocalEvent(status);
    }

    private final void logCompletion(String message)
    {
        // Matches against the localized text, so message must come from resources.getMessage of a
        // stop status.
        if (resources.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(message))
        {
            completionTag = "[erro]";
            backupEvent.fireLogErrorEvent(message);
        }
        else if (resources.getMessage("BS_STOP_SUCCESS").equals(message))
        {
            // Plain success keeps the default "[info]" tag.
            backupEvent.fireLogInfoEvent(message);
        }
        else
        {
            // Any message other than success or success with error, including success with
            // warning, gets the warning tag.
            completionTag = "[warn]";
            backupEvent.fireLogWarnEvent(message);
        }
        LogEvent event = new LogEvent();
        event.message = message;
        event.detail = "";
        // The completion event uses level 100, while the local copy progress events use -1.
        event.level = 100;
        backupEvent.fireLogBackupEvent(event);
    }

    /**
     * Check the existence of the runing file to tell whether
     * the backup session is interrupted abruprtly
     * @param runningFile File
     * @return boolean
     */
    public final boolean checkRunningMarker(File runningFile)
    {
        try
        {
            // Opening the file can throw an IOException, which the outer catch treats as a running
            // backup.
            BufferedReader reader = new BufferedReader(new FileReader(runningFile));
            try
            {
                // Only a first line of exactly "UPLOAD" means a backup holds the marker; an empty
                // file gives null, which does not match, so it returns false.
                if (!"UPLOAD".equals(reader.readLine()))
                {
                    /* running by restore */
                    return false;
                }
                else
                {
                    /* running by backup */
                    return true;
                }
            }
            catch (Exception e){}
            finally
            {
                if (reader != null)
                {
                    reader.close();
                    reader = null;
                }
            }
            // Reached when reading the line throws a non-IO exception that the empty catch
            // swallows.
            return false;
        }
        catch (IOException ioe)
        {
            /* cannnot read the file, so treat as a valid backup */
            return true;
        }
    }

    /**
     * Read the data corresponding the list of files to backup
     */
    private final void scanLocalFiles()
        throws IOException
    {
        // Logs each stage to the info, backup, local and server logs, reusing one LogEvent at
        // level -1.
        if (cancelled) return;

        String msg = resources.getMessage("BS_EXTRA_LOCAL_BEGIN");
        backupEvent.fireLogInfoEvent(msg);
        LogEvent event = new LogEvent();
        event.message = msg;
        event.detail = "";
        event.level = -1;
        backupEvent.fireLogBackupEvent(event);
        backupEvent.fireLogLocalInfoEvent(msg);
        backupEvent.fireLogServerInfoEvent(msg);

        SftIndexFile file = LocalBackupTree.createRootTree(this.workDir);
        localTree = new LocalBackupTree(file, backupEvent);
        // The empty root tree is created and flushed in workDir before it is filled.
        localTree.flush();

        msg = resources.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
        backupEvent.fireLogInfoEvent(msg);
        backupEvent.fireLogLocalInfoEvent(msg);
        event.message = msg;
        event.detail = "";
        event.level = -1;
        backupEvent.fireLogBackupEvent(event);
        backupEvent.fireLogServerInfoEvent(msg);

        String percentageBothSuccessOfOffsiteTargetAndBackupJob = backupSet.getBackupSetDirectory(appContext);
        // Builds the tree from the backup set's directory; the returned tree replaces the empty
        // root.
        localTree = (LocalBackupTree) localTree.buildTree(backupSet, percentageBothSuccessOfOffsiteTargetAndBackupJob);

        // Combines the "start reading files" message with the completion text.
        msg = resources.getMessageWithArgs("BS_GENERAL_MSG", msg, resources.getMessage("BS_COMPLETE"));
        backupEvent.fireLogInfoEvent(msg);
        backupEvent.fireLogLocalInfoEvent(msg);
        event.message = msg;
        event.detail = "";
        event.level = -1;
        backupEvent.fireLogBackupEvent(event);
        backupEvent.fireLogServerInfoEvent(msg);
    }

    private final void runLocalCopy(boolean skipOffsite)
        throws IOException
    {
        // Needs both localTree and fileTree: scanLocalFiles and buildLocalFileTree must have run
        // first.
        if (cancelled) return;

        // Encryption comes from the local backup setting, and localCopyEnabled is passed along
        // with it.
        syncTask = new DatabaseBackupSet(backupSet, backupEvent, backupType, backupSet.getBackupSetting().isEncrypted(), localCopyEnabled);
        syncTask.openLists();

        try
        {
            syncTask.generate(localTree, fileTree);

            // Only the local tree is closed here; fileTree stays open because the offsite change
            // list still needs it.
            localTree.close();


            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();

            // Writes the copy and marks the set before the destination is verified.
            finishLocalCopy(skipOffsite);

            String percentageBothSuccessOfOffsiteTargetAndBackupJob = backupSet.getBackupSetDirectory(appContext);

            File destination = new File(percentageBothSuccessOfOffsiteTargetAndBackupJob);
            PostBackupVerifier verifier = new PostBackupVerifier(appContext, backupSet, destination, backupEvent);
            // Verification runs only after finishLocalCopy returns; an exception there skips it
            // and the end message.
            verifier.verify();

            String msg = resources.getMessage("BS_EXTRA_LOCAL_END");

            backupEvent.fireLogInfoEvent(msg);
            backupEvent.fireLogLocalInfoEvent(msg);
            LogEvent event = new LogEvent();
            event.message = msg;
            event.detail = "";
            event.level = -1;
            backupEvent.fireLogBackupEvent(event);
            backupEvent.fireLogServerInfoEvent(msg);
        }
        finally
        {
            // Runs even when generation or the copy fails, so the lists are always closed.
            syncTask.closeLists();
        }
    }

    private final void finishLocalCopy(boolean skipOffsite)
        throws IOException
    {
        File tempFile = new File(backupSet.getBackupSetting().getPath(), backupSet.getSessionId());

        // Removes a leftover directory named by the session id under the local copy path before
        // copying.
        if (FileUtil.exists(tempFile)) FileUtil.deleteTree(tempFile);

        String percentageBothSuccessOfOffsiteTargetAndBackupJob = backupSet.getBackupSetDirectory(appContext);

        // Add a constant 1.5s for each file operation
        int numOfOPs = syncTask.getDeletedCount() + syncTask.getMovedCount() + syncTask.getPermissionCount() + syncTask.getUnchangedCount();
        long estimatedSize = syncTask.getPendingSize() + numOfOPs * (1500L);

        File destination = new File(percentageBothSuccessOfOffsiteTargetAndBackupJob);

        if (!FileUtil.exists(destination))
        {
            // Creates the destination directory and any missing parents.
            FileUtil.makeDirectoriesRecursive(destination, true);
        }

        ConfigurationFile configFile = appContext.getConfigStore();
        String partnerId = configFile.getId();
        String appId = configFile.getPassword();

        GetServerConfigTask serverConfig = new GetServerConfigTask(partnerId, appId, appContext);
        // The copy-permission and copy-moved-files flags passed to the reporter come from this
        // loaded server configuration.
        serverConfig.loadConfig();

        try
        {
            archiver = new BackupReporter(appContext,
                                        backupSet,
                                        dateString,
                                        percentageBothSuccessOfOffsiteTargetAndBackupJob,
                                        backupEvent,
                                        serverConfig.isCopyPermission(),
                                        serverConfig.isCopyMovedFiles(),
                                        dataRoot,
                                        true);
            // skipOffsite is true only on the compressed local-copy path.
            archiver.process(syncTask, skipOffsite);

            File backupFile = BackupFileSystem.getBackupFile(percentageBothSuccessOfOffsiteTargetAndBackupJob, backupSet.getSessionId(), dateString);
            if (!FileUtil.exists(backupFile))
            {
                FileUtil.makeDirectoriesRecursive(backupFile, true);
            }

            // Runs only after the reporter has processed the changes and the backup file directory
            // exists.
            BackupMarker.mark(this.backupSet, percentageBothSuccessOfOffsiteTargetAndBackupJob);
        }
        finally
        {
            // Shuts the reporter down even when processing fails, but only if it was constructed.
            if (archiver != null)
                archiver.shutdown();
        }
    }

    /**
     * The static accessors take the task as their argument, so helper objects reach its private
     * state without instance getters.
     */
    static final BackupSet getBackupSet(LotusNotesBackupTask task)
    {
        return task.backupSet;
    }

    static final BackupSetEvent getBackupEvent(LotusNotesBackupTask task)
    {
        return task.backupEvent;
    }

    static final boolean isCancelled(LotusNotesBackupTask task)
    {
        return task.cancelled;
    }

    static final PauseGate getPauseLock(LotusNotesBackupTask task)
    {
        return task.pauseLock;
    }

    static final boolean isFinished(LotusNotesBackupTask task)
    {
        return task.finished;
    }

    static final boolean isRunning(LotusNotesBackupTask task)
    {
        return task.running;
    }

    static final BackupJobLogger getStatusWriter(LotusNotesBackupTask task)
    {
        return task.statusWriter;
    }

    static final RequestGenerator getDispatcher(LotusNotesBackupTask task)
    {
        return task.dispatcher;
    }

    static final ObcConfig getAppContext(LotusNotesBackupTask task)
    {
        return task.appContext;
    }

    static final String getDateString(LotusNotesBackupTask task)
    {
        return task.dateString;
    }

    static final PauseGate getStopLock(LotusNotesBackupTask task)
    {
        return task.stopLock;
    }

    static final ObcRes getResources(LotusNotesBackupTask task)
    {
        return task.resources;
    }

    /**
     * Returns the value passed in; the field is volatile, so the new value is visible to the
     * backup thread.
     */
    static final boolean setCancelled(LotusNotesBackupTask task, boolean cancelled)
    {
        task.cancelled = cancelled;
        return cancelled;
    }

    static final BackupLogger getLocalStatusWriter(LotusNotesBackupTask task)
    {
        return task.localStatusWriter;
    }

    static final BackupStatistics getStatistics(LotusNotesBackupTask task)
    {
        return task.statistics;
    }

    static final RemoteFileTree getRemoteTree(LotusNotesBackupTask task)
    {
        return task.remoteTree;
    }

    /**
     * Returns the value passed in; runBackup reads the field after joining the remote tree thread.
     */
    static final boolean setDownloadOk(LotusNotesBackupTask task, boolean downloadOk)
    {
        task.downloadOk = downloadOk;
        return downloadOk;
    }
}
