/*
 * Runs one backup job for a SQL Server backup set. run opens the job logs and calls runBackup,
 * then in a finally always sends the end report, logs the final status and closes the logs.
 * runBackup returns early if a recent upload lock sits in the per-job work directory, and clears
 * leftover markers. It then builds the local file tree and either writes only a compressed local
 * copy, or builds the remote tree on a second thread, diffs the two trees and runs the backup task
 * beside a dispatcher thread. Shared flags such as stopRequested and remoteFilesReady are reached
 * through the static accessors.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class MssqlUploadCmd extends BackupTask
{
    /**
     * Created with this instance but started only in runBackup, after the lock, royalty and module
     * checks pass. A Thread object can be started only once.
     */
    private Thread runningMonitor = new RunningMonitorThread( this);
    private BackupSetEvent event;
    private BackupSet config;
    private BackupStatistics stats;
    private MssqlFileTreeBuilder localTree;
    /**
     * The same queue is handed to both sqlTask and dispatcher, which ties the task run in
     * dispatchBackupSet to the dispatcher thread started there.
     */
    private TaskQueue limiter;
    private LocalBackupTree localIndex;
    private RemoteFileTree remoteTree;
    private SqlServerBackupChecker changeTracker;
    private BackupSetDispatcher dispatcher;
    private Thread remoteThread;
    private SqlBackupTask sqlTask;
    private SqlServerDatabaseFilter offsiteUploader;
    private BackupReporter serverUploader;
    private BackupJobLogger backupLog;
    private BackupLogger localLog;
    private PauseGate sleeper;
    private PauseGate waiter;
    private EventListener listener;
    private String backupType;
    private String backupTimestamp;
    private SqlServerBackup dbLogger;
    private ObcConfig context;
    private long deadline;
    private long backupTime;
    private File localDir;
    private File workDir;
    private String backupSetName;

    private boolean skipRemote = false;

    private ObcRes resources;
    /**
     * True from initLogs until finishBackup.
     */
    private boolean running;
    /**
     * Set through setStopRequested. Each stage method returns early when it is true, so a stop
     * skips the remaining stages but not the cleanup in the finally blocks.
     */
    private boolean stopRequested;
    /**
     * Set in runBackup's finally on every exit path, before the trees are released.
     */
    private boolean finished;
    private String logPrefix;
    /**
     * Set through setRemoteFilesReady. runBackup fails the job if it is still false after the
     * remote builder thread ends, unless a stop was requested.
     */
    private boolean remoteFilesReady;
    /**
     * Needs both platform compression and the backup set's local setting to be enabled. It decides
     * whether a local log is opened and which branch runBackup takes.
     */
    private boolean localCopyEnabled;


    /**
     * Null when the Windows flag is off, in which case finishBackup sends no pipe message.
     */
    protected static WindowsUtil pipeSender;
    static
    {
        if (PlatformFlags.windowsEnabled)
            pipeSender = new WindowsUtil();
        else
            pipeSender = null;
    }

    public MssqlUploadCmd(ObcConfig pConfig, String pBackupSetId, String pBackupTimestamp,
        String pBackupType, BackupSetEvent pObcEvent, String pBackupSetName)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
        ConfigException
    {
        // Delegates with pSkipRemote set to false.
        this( pConfig, pBackupSetId, pBackupTimestamp, pBackupType, pObcEvent, pBackupSetName,
            false);
    }

    public MssqlUploadCmd(ObcConfig pConfig, String pBackupSetId, String pBackupTimestamp,
        String pBackupType, BackupSetEvent pObcEvent, String pBackupSetName, boolean pSkipRemote)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
        ConfigException
    {
        super( pObcEvent);

        logPrefix = "[info]";
        skipRemote = false;
        localCopyEnabled = false;
        stopRequested = false;
        running = false;
        sleeper = new PauseGate();
        waiter = new PauseGate();
        limiter = new BoundedQueue( 1);
        resources = ObcConfig.getRes();
        listener = new BackupLogListener9( this);
        context = pConfig;
        config = context.getSessionInfo().getBackupSet( pBackupSetId);
        event = pObcEvent;
        backupTimestamp = pBackupTimestamp;
        // The timestamp must match yyyy-MM-dd-HH-mm-ss. When parseDate yields null, backupTime
        // falls back to the current time. backupTime is the moment for which buildLocalTree builds
        // the local tree.
        Date initDate = DateUtil.parseDate( pBackupTimestamp, "yyyy-MM-dd-HH-mm-ss");
        backupTime = (initDate == null) ? System.currentTimeMillis() : initDate.getTime();
        Log.debugTag( "UploadMSSQLCmd", new StringBuffer()
            .append( "Init Time: ")
            .append( DateUtil.formatDate( new Date(backupTime),
                "yyyy-MM-dd HH:mm:ss"))
            .toString());
        Log.debugTag( "UploadMSSQLCmd", new StringBuffer()
            .append( "BackupJob: ")
            .append( pBackupTimestamp)
            .toString());

        backupType = pBackupType;
        stats = new BackupStatistics();
        changeTracker = new SqlServerBackupChecker( config, event, backupType);
        sqlTask = new SqlBackupTask( changeTracker, event, config, backupTimestamp, limiter,
            stats, context, pBackupSetName);
        dispatcher = new BackupSetDispatcher( event, limiter);
        event.addListener( listener);
        dbLogger = new SqlServerBackup( event);
        // Per-job work directory that holds the running, warning and error markers. runBackup
        // deletes it at the end unless another upload holds it.
        workDir = getIpcBackupSetDir( pConfig, config, pBackupTimestamp);

        skipRemote = pSkipRemote;
        // The tree stores are created under localDir: the delta directory when it is writable,
        // otherwise the IPC directory.
        localDir = config.getDeltaDirectory();
        if (!config.isWritableDirectory( localDir))
            localDir = config.getIpcDirectory();
        backupSetName = pBackupSetName;

        localCopyEnabled = (ObcConfig.getPlatform().isCompressionEnabled() && config
            .getBackupSetting()
            .isEnabled());
    }

    /**
     * The finally runs after both a normal return and a caught Throwable. doEndBackup comes first
     * so the server gets sqlTask's status. logFinalStatus then resolves that status key to a
     * message, and its match sets the logPrefix carried by finishBackup's completed event.
     */
    public final void run()
    {
        initLogs();
        try
        {
            runBackup();
            return;
        }
        catch ( Throwable exception)
        {
            event.fireLogErrorEvent( exception.getMessage());
        }
        finally
        {
            doEndBackup();
            logFinalStatus( resources.getMessage( sqlTask.getStatus()));
            event.removeListener( listener);
            finishBackup();
        }
    }

    /**
     * Runs the backup unless another upload of this backup set is still running.
     * @throws IOException
     */
    private final void runBackup()
        throws IOException
    {
        enableBackupPrivilege2( config);
        Thread currentThread = Thread.currentThread();
        // Priority 1 is Thread.MIN_PRIORITY, so the backup yields to other threads.
        currentThread.setPriority( 1);
        deadline = System.currentTimeMillis() + 1000;
        boolean otherUploadRunning = false;
        try
        {
            if (stopRequested)
                return;
            File result = new File( workDir, "running");
            boolean fileExists = false;
            if (result.exists())
                fileExists = isUploadLock( result);
            // A running marker counts as held when isUploadLock says so and it was modified within
            // the last 300000 ms (five minutes). A marker last touched six minutes ago is treated
            // as stale, and the backup goes ahead. When the marker is held, otherUploadRunning
            // keeps the finally from deleting the other job's work directory.
            if (fileExists && result.lastModified() > System.currentTimeMillis() - 300000)
            {
                otherUploadRunning = true;
                PauseGate unlocker = new PauseGate();
                unlocker.await( 1000);
                event.fireInterruptedByRunning( "");
                return;
            }
            File err_file = new File( workDir, "error");
            File warn_file = new File( workDir, "warning");
            // A leftover warning marker sets the warning status and is removed. workDir is deleted
            // only if no error marker is also present.
            if (warn_file.exists())
            {
                sqlTask.status = "BS_STOP_SUCCESS_WITH_WARNING";
                warn_file.delete();
                if (workDir.exists() && !err_file.exists())
                    FileUtil.deleteTree( workDir);
            }
            // Order matters here. This check runs after the warning branch, which keeps workDir
            // while it holds this error marker.
            if (err_file.exists())
            {
                sqlTask.status = "BS_STOP_SUCCESS_WITH_ERROR";
                err_file.delete();
                if (workDir.exists())
                    FileUtil.deleteTree( workDir);
            }
            // This return comes before the monitor thread starts and before any tree is built. The
            // outer finally still marks the job finished and deletes workDir.
            if (!context.getSessionInfo().isJvmRoyaltyEnabled() && PlatformFlags.royaltyCheck)
            {
                String err_mssg = resources.getMessage( "NAS_ENABLE_JVM_ROYALTY");
                event.fireLogWarnEvent( err_mssg);
                sqlTask.markStatus( "BS_STOP_SUCCESS_WITH_WARNING");
                return;
            }
            if (!context.getSessionInfo().isMssqlModuleEnabled())
                throw new SQLServerExpt( resources.getMessage( "BS_MSSQL_MODULE_NOT_ENABLED"));
            runningMonitor.start();
            try
            {
                writeDatabaseTimestamp();
                // With a compressed local copy, only the local tree and the local index are built
                // and compared. No remote tree is fetched and nothing is dispatched.
                if (localCopyEnabled && config.getBackupSetting().isCompressed())
                {
                    if (!LocalBackupSettings.isValidPath( config.getBackupSetting().getPath()))
                    {
                        String err_str = resources.getMessageWithArg(
                            "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", config
                                .getBackupSetting()
                                .getPath());
                        event.fireLogErrorEvent( err_str);
                        event.fireLogLocalErrorEvent( err_str);
                    }
                    else
                    {
                        Log.debugTag( "UploadMSSQLCmd", "Skip offsite backup");
                        buildLocalTree();
                        buildLocalIndex();
                        runOffsiteUpload( true);
                    }
                }
                else
                {
                    Log.debugTag( "UploadMSSQLCmd", "With offsite backup");
                    startRemoteTreeBuild(); // get remote file list in another thread
                    try
                    {
                        buildLocalTree(); // get local file list in this thread
                        if (localCopyEnabled)
                        {
                            Log.debugTag( "UploadMSSQLCmd", "Local Copy Enable");
                            // When the local destination path is invalid, the local copy is
                            // skipped and reported, but the remote comparison below still runs.
                            if (!LocalBackupSettings.isValidPath( config.getBackupSetting().getPath()))
                            {
                                String err_str = resources.getMessageWithArg(
                                    "BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", config
                                        .getBackupSetting()
                                        .getPath());
                                event.fireLogErrorEvent( err_str);
                                event.fireLogLocalErrorEvent( err_str);
                            }
                            else
                            {
                                buildLocalIndex();
                                runOffsiteUpload( false);
                            }
                        }
                    }
                    finally
                    {
                        // Joining in a finally ensures the builder thread has ended before
                        // remoteFilesReady is read and before the outer finally releases
                        // remoteTree, even if the local build threw.
                        if (remoteThread != null)
                            remoteThread.join();
                    }
                    // This IOException is caught just below and logged as a warning, not an error.
                    // If a stop left remoteThread unstarted, stopRequested is true and nothing is
                    // thrown.
                    if (!remoteFilesReady && !stopRequested)
                        throw new IOException( resources.getMessageWithArgs(
                            "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                            resources.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES"),
                            resources.getMessage( "BS_FAILED")));
                    try
                    {
                        Log.debugTag( "UploadMSSQLCmd", "BackupSetChangeFile");
                        // The change lists must be open before generate fills them and must stay
                        // open through the dispatch. closeLists runs whatever happens.
                        changeTracker.openLists();
                        applyChangeSet();
                        dispatchBackupSet();
                    }
                    finally
                    {
                        changeTracker.closeLists();
                    }
                }
            }
            catch ( IOException err)
            {
                event.fireLogWarnEvent( err.getMessage());
            }
            catch ( Exception err)
            {
                event.fireLogErrorEvent( err.getMessage());
            }
        }
        catch ( Exception err)
        {
            event.fireLogErrorEvent( err.getMessage());
            return;
        }
        finally
        {
            // Other threads read this through isFinished. It is set before the stores are released
            // and workDir is deleted on every exit path unless another upload holds it.
            finished = true;
            // Each store is null-checked because an early return or a failure can leave it
            // uncreated.
            if (localTree != null)
                localTree.closeStore();
            if (remoteTree != null)
                remoteTree.release();
            if (localIndex != null)
                localIndex.closeStore();
            if (!otherUploadRunning && workDir.exists())
                FileUtil.deleteTree( workDir);
        }
    }

    private final void writeDatabaseTimestamp()
    {
        try
        {
            // Only DATABASE backups prune, passing backupTime and the destination folder named
            // after the session id.
            if (!"DATABASE".equals( backupType))
                return;
            File dir_path = new File( config.getBackupDestination(),
                config.getSessionId());
            String dir_path_str = dir_path.getAbsolutePath();
            dbLogger.pruneFile( backupTime, dir_path_str);
            return;
        }
        catch ( Exception err)
        {
            throw err;
        }
    }

    /**
     * ask for remote file set
     * @throws IOException
     */
    private final void startRemoteTreeBuild()
        throws IOException
    {
        SftIndexFile id = RemoteFileTree.createFileTree( localDir);
        Log.debugMethod( "UploadOracleDBCmd", "getRemoteFileList", id.toString());
        // The index file lives under localDir and the tree is rooted at ROOT, flushed before the
        // builder thread starts. If a stop is requested meanwhile, no thread starts and
        // remoteThread stays null, which the join in runBackup allows for.
        remoteTree = new RemoteFileTree( id, "ROOT", event);
        remoteTree.flushTree();
        RemoteTreeBuilder producer = new RemoteTreeBuilder( this);
        if (stopRequested)
            return;
        remoteThread = new Thread( producer, "Remote Tree Builder");
        remoteThread.start();
    }

    /**
     * get local file set on given timestamp
     */
    private final void buildLocalTree()
        throws IOException
    {
        if (stopRequested)
            return;
        SftIndexFile root = LocalFileTree.createRootTree( localDir);
        localTree = new MssqlFileTreeBuilder( root, context, event);
        localTree.flush();
        Log.debugTag( "getLocalFileList", new StringBuffer()
            .append( "Build tree on time ")
            .append( Long.toString( backupTime))
            .toString());
        // buildTree returns the tree for backupTime and localTree is replaced by it, so later
        // closes act on that returned tree.
        localTree = localTree.buildTree( config, backupTime);
    }

    private final void applyChangeSet()
        throws IOException
    {
        if (stopRequested)
        {
            return;
        }
        else
        {
            // Compares the remote tree with the local one into the change tracker's open lists,
            // then closes both trees before the dispatch.
            changeTracker.generate( remoteTree, localTree);
            localTree.close();
            remoteTree.close();
            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();
            return;
        }
    }

    /**
     * Runs the backup task while the dispatcher thread handles the queued work.
     * @throws InterruptedException
     */
    private final void dispatchBackupSet()
        throws InterruptedException
    {
        if (stopRequested)
            return;
        // The dispatcher runs on its own thread, named after the backup set. sqlTask runs on this
        // thread after a 500 ms pause. join keeps runBackup from reaching its cleanup until the
        // dispatcher has ended.
        Thread sender = new Thread( dispatcher, new StringBuffer()
            .append( "MSSQL BackupSet Dispatcher: '")
            .append( config.getName3())
            .append( "'")
            .toString());
        sender.start();
        Thread.sleep( 500);
        sqlTask.run();
        sender.join();
    }

    private final void initLogs()
    {
        running = true;
        backupLog = new BackupJobLogger( config.getSessionId(), backupTimestamp, context);
        backupLog.startLogging();
        // The local log exists only when a local copy is enabled. finishBackup closes each log
        // only if it was opened.
        if (localCopyEnabled)
        {
            localLog = new BackupLogger( config.getSessionId(), backupTimestamp, context);
            localLog.start();
        }
    }

    private final void finishBackup()
    {
        running = false;
        if (backupLog != null)
            backupLog.close();
        if (localLog != null)
            localLog.close();
        // Send a message through the named pipe that the backup set is finished
        try
        {
            if (pipeSender != null)
            {
                // The pipe path is the message slot path plus the name of the canonical program
                // directory. An IOException here is printed and does not stop the completed event
                // below.
                String pipeName = pipeSender.getMessagePipeSlotPath() + File.separator + context
                    .getCanonicalDir()
                    .getCanonicalFile()
                    .getName();
                pipeSender.sendPipe( pipeName, resources.getMessageWithArg( "BS_FINISH_BACKUP", config.getName3()));
            }
        }
        catch ( IOException err)
        {
            err.printStackTrace();
        }
        event.fireCompletedEvent( logPrefix);
        event.removeListener( listener);
    }

    /**
     * This is called by run()
     */
    private final void doEndBackup()
    {
        // Upload result to server
        ServerSettings serverConfig = context.getSessionInfo();
        String host = serverConfig.getHost();
        String port = serverConfig.getPort();
        String backupStatus = sqlTask.getStatus();
        String backupSetId = config.getSessionId();
        // The last backup time and the output file are updated only after the end report is sent.
        // On failure only an error event is raised, and the local end event fires in both cases.
        try
        {
            CloudEndBackupInfo cloudEndBackupInfo = new CloudEndBackupInfo( host, port, backupSetId,
                backupTimestamp, stats.getTotals(), backupStatus, context);
            cloudEndBackupInfo.sendEndBackup( event);
            // Set last backup time
            config.setLastBackupTime( System.currentTimeMillis());
            prepareOutputFile( context);

        }
        catch ( Exception err)
        {
            new StringBuffer()
                .append( "[UploadMSSQLCmd.doEndBackup]: Error logging end to server. Exception = '")
                .append( err.getMessage())
                .append( "'")
                .toString();
            event.fireLogErrorEvent( err.getMessage());
        }
        event.fireLogEndLocalEvent( backupStatus);
    }

    private final void logFinalStatus( String pBackupStatus)
    {
        // Matching uses the resolved message text, not the status key. For BS_STOP_SUCCESS the
        // info event fires and logPrefix stays [info]. The warning status, and any other status
        // that matches neither, sets [warn].
        if (resources.getMessage( "BS_STOP_SUCCESS_WITH_ERROR").equals( pBackupStatus))
        {
            logPrefix = "[erro]";
            event.fireLogErrorEvent( pBackupStatus);
        }
        else if (resources.getMessage( "BS_STOP_SUCCESS").equals( pBackupStatus))
        {
            event.fireLogInfoEvent( pBackupStatus);
        }
        else
        {
            logPrefix = "[warn]";
            event.fireLogWarnEvent( pBackupStatus);
        }
        LogEvent logEvent = new LogEvent();
        logEvent.message = pBackupStatus;
        logEvent.detail = "";
        // Level 100 is used here, while the progress messages in buildLocalIndex and
        // runOffsiteUpload use -1.
        logEvent.level = 100;
        event.fireLogBackupEvent( logEvent);
    }

    /**
     * Returns true only for a first line of exactly UPLOAD, or when an IOException occurs while
     * opening or closing the file, since an exception from the finally replaces the pending
     * return. An empty file or an error while reading gives false.
     */
    public final boolean isUploadLock( File pFile)
    {
        BufferedReader br;
        boolean ret;
        try
        {
            br = new BufferedReader( new FileReader( pFile));
            try
            {
                String operation = br.readLine();
                if (!"UPLOAD".equals( operation))
                {
                    ret = false;
                    return ret;
                }
                ret = true;
                return ret;
            }
            catch ( Exception err)
            {
            }
            finally
            {
                if (br != null)
                    br.close();
            }
        }
        catch ( IOException opErr)
        {
            return true;
        }
        return false;
    }

    private final void buildLocalIndex()
        throws IOException
    {
        if (stopRequested)
            return;
        // Each progress message goes to four sinks: the info event, a backup log event at level
        // -1, the local log and the server log. The one LogEvent object is reused for each
        // message.
        String msg_begin_local_backup = resources.getMessage( "BS_EXTRA_LOCAL_BEGIN");
        event.fireLogInfoEvent( msg_begin_local_backup);
        LogEvent logEvent = new LogEvent();
        logEvent.message = msg_begin_local_backup;
        logEvent.detail = "";
        logEvent.level = -1;
        event.fireLogBackupEvent( logEvent);
        event.fireLogLocalInfoEvent( msg_begin_local_backup);
        event.fireLogServerInfoEvent( msg_begin_local_backup);
        SftIndexFile root = LocalBackupTree.createRootTree( localDir);
        localIndex = new LocalBackupTree( root, event);
        localIndex.flush();
        String msg_start_reading_files = resources.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES");
        event.fireLogInfoEvent( msg_start_reading_files);
        event.fireLogLocalInfoEvent( msg_start_reading_files);
        logEvent.message = msg_start_reading_files;
        logEvent.detail = "";
        logEvent.level = -1;
        event.fireLogBackupEvent( logEvent);
        event.fireLogServerInfoEvent( msg_start_reading_files);
        String backupSetId = config.getBackupSetDirectory( context);
        // buildTreeFromDirectory reads the set's existing backup directory, and its result
        // replaces localIndex, so later closes act on that tree.
        localIndex = (LocalBackupTree) localIndex.buildTreeFromDirectory( config, backupSetId);
        String msg_end_reading_files = resources.getMessageWithArgs(
            "BS_GENERAL_MSG",
            msg_start_reading_files,
            resources.getMessage( "BS_COMPLETE"));
        event.fireLogInfoEvent( msg_end_reading_files);
        event.fireLogLocalInfoEvent( msg_end_reading_files);
        logEvent.message = msg_end_reading_files;
        logEvent.detail = "";
        logEvent.level = -1;
        event.fireLogBackupEvent( logEvent);
        event.fireLogServerInfoEvent( msg_end_reading_files);
    }

    private final void runOffsiteUpload( boolean pUseCompression)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException
    {
        if (stopRequested)
            return;
        offsiteUploader = new SqlServerDatabaseFilter( config, event, backupType,
            config.getBackupSetting().isEncrypted(), localCopyEnabled);
        offsiteUploader.openLists();
        try
        {
            // Compares the existing local backup in localIndex with the tree built for backupTime
            // into the filter's lists. The index is closed before the copy is written, and the
            // written copy is verified afterward.
            offsiteUploader.generate( localIndex, localTree);
            localIndex.close();
            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();
            uploadToServer( pUseCompression);
            String backupSetId = config.getBackupSetDirectory( context);
            File backupSetDir = new File( backupSetId);
            PostBackupVerifier verifier = new PostBackupVerifier( context, config, backupSetDir,
                event);
            verifier.verify();
            String msg_end = resources.getMessage( "BS_EXTRA_LOCAL_END");
            event.fireLogInfoEvent( msg_end);
            event.fireLogLocalInfoEvent( msg_end);
            LogEvent logEvent = new LogEvent();
            logEvent.message = msg_end;
            logEvent.detail = "";
            logEvent.level = -1;
            event.fireLogBackupEvent( logEvent);
            event.fireLogServerInfoEvent( msg_end);
        }
        finally
        {
            // The filter's lists are closed even when generating, writing or verifying fails.
            offsiteUploader.closeLists();
        }
    }

    private final void uploadToServer( boolean pUseCompression)
        throws IOException
    {
        // Any earlier folder named after the session id under the local path is removed before the
        // copy is written.
        File srcFile = new File( config.getBackupSetting().getPath(),
            config.getSessionId());
        if (FileUtil.exists( srcFile))
            FileUtil.deleteTree( srcFile);
        String dstFileStr = config.getBackupSetDirectory( context);
        File dstFile = new File( dstFileStr);
        long speed = 1500L;
        int totalCount = offsiteUploader.getDeletedCount() + offsiteUploader.getMovedCount()
            + offsiteUploader.getPermissionCount() + offsiteUploader.getUnchangedCount();
        long totalSize = offsiteUploader.getPendingSize() + totalCount * speed;
        if (!FileUtil.exists( dstFile))
            FileUtil.makeDirectoriesRecursive( dstFile, true);
        ConfigurationFile configFile = context.getConfigStore();
        String userName = configFile.getId();
        String password = configFile.getPassword();
        // The server config, read with the stored id and password, decides whether permissions and
        // moved files are copied.
        GetServerConfigTask daemon = new GetServerConfigTask( userName, password, context);
        daemon.loadConfig();
        try
        {
            serverUploader = new BackupReporter( context, config, backupTimestamp, dstFileStr,
                event, daemon.isCopyPermission(), daemon.isCopyMovedFiles(), backupSetName, true);
            serverUploader.writeReport( offsiteUploader, pUseCompression);
            File mapFile = BackupFileSystem.getBackupFile( dstFileStr, config.getSessionId(),
                backupTimestamp);
            if (!FileUtil.exists( mapFile))
                FileUtil.makeDirectoriesRecursive( mapFile, true);
            BackupMarker.mark( config, dstFileStr);
        }
        finally
        {
            // serverUploader is closed even when writing the report or marking fails.
            if (serverUploader != null)
                serverUploader.close();
        }
    }

    /**
     * These static accessors expose private state to other classes in the package, each taking the
     * instance explicitly.
     */
    static final BackupSet getConfig( MssqlUploadCmd pCmd)
    {
        return pCmd.config;
    }

    static final BackupSetEvent getEvent( MssqlUploadCmd pCmd)
    {
        return pCmd.event;
    }

    static final boolean isStopRequested( MssqlUploadCmd pCmd)
    {
        return pCmd.stopRequested;
    }

    static final PauseGate getSleeper( MssqlUploadCmd pCmd)
    {
        return pCmd.sleeper;
    }

    static final boolean isFinished( MssqlUploadCmd pCmd)
    {
        return pCmd.finished;
    }

    static final boolean isRunning( MssqlUploadCmd pCmd)
    {
        return pCmd.running;
    }

    static final BackupJobLogger getBackupLog( MssqlUploadCmd pCmd)
    {
        return pCmd.backupLog;
    }

    static final SqlBackupTask getSqlTask( MssqlUploadCmd pCmd)
    {
        return pCmd.sqlTask;
    }

    static final ObcConfig getContext( MssqlUploadCmd pCmd)
    {
        return pCmd.context;
    }

    static final String getBackupTimestamp( MssqlUploadCmd pCmd)
    {
        return pCmd.backupTimestamp;
    }

    static final PauseGate getWaiter( MssqlUploadCmd pCmd)
    {
        return pCmd.waiter;
    }

    static final ObcRes getResources( MssqlUploadCmd pCmd)
    {
        return pCmd.resources;
    }

    /**
     * Both setters return the value they store.
     */
    static final boolean setStopRequested( MssqlUploadCmd pCmd, boolean pStopRequested)
    {
        pCmd.stopRequested = pStopRequested;
        return pStopRequested;
    }

    static final BackupLogger getLocalLog( MssqlUploadCmd pCmd)
    {
        return pCmd.localLog;
    }

    static final BackupStatistics getStats( MssqlUploadCmd pCmd)
    {
        return pCmd.stats;
    }

    static final RemoteFileTree getRemoteTree( MssqlUploadCmd pCmd)
    {
        return pCmd.remoteTree;
    }

    static final boolean setRemoteFilesReady( MssqlUploadCmd pCmd, boolean pReady)
    {
        pCmd.remoteFilesReady = pReady;
        return pReady;
    }
}
