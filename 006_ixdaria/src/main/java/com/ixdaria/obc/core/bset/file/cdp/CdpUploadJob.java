/*
 * Runs a continuous-data-protection upload job for one backup set: each change event passed to
 * upload() is compared with the server's record of the same path and, where needed, turned into a
 * new, moved, updated, permission or delete task that a TaskRunner executes against the shared
 * task queue. The constructor fixes the job's timestamp at a time-frame boundary and starts the
 * job logger. It then calls startJob, which builds the task queue, starts the dispatcher thread
 * and announces the job to the server, and only after that starts the job thread. upload() returns
 * false when an event must wait for a later job or for an idle machine, and true when the event is
 * finished or abandoned; postponed events are marked skipped against this job's path. stop(),
 * stopWithState() and the interrupt methods end or pause the job from outside, sharing the stop
 * and busy flags with the upload path.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.UtilEventListener;
import com.ixdaria.afc.util.UtilEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.TolerantGzipInputStream;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.TaskRunner;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.PathTypes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupOptions;
import com.ixdaria.backup.ThreadPoolFactory;
import com.ixdaria.backup.TaskContext;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.FileBackupException;
import com.ixdaria.obc.core.bset.file.FileMoveTask;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.FileBackupTask;
import com.ixdaria.obc.core.bset.file.FileUpdateBackup;
import com.ixdaria.obc.core.bset.file.UpdatePermissionTask;
import com.ixdaria.obc.core.bset.file.FileDeleteTask;
import com.ixdaria.obc.core.idlebkp.IdleBackupMonitor;
import com.ixdaria.backup.Crypto;
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.RestoreListException;
import com.ixdaria.backup.BackupSource;
import com.ixdaria.backup.BackupLogger;
import com.ixdaria.backup.BackupSetDispatcher;
import com.ixdaria.backup.FileInfoRequest;
import com.ixdaria.backup.FileListCommand;
import com.ixdaria.backup.CdpEndBackupCommand;
import com.ixdaria.backup.BackupStartRequest;
import com.ixdaria.backup.ShadowCopyIpcThread;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetOptions;
import com.ixdaria.backup.FileListParser;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.ServerAddress;
import com.ixdaria.backup.DeltaMergeRequest;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One instance serves one backup set for the life of one CDP job; its fields hold per-job state
 * that successive upload() calls read and update, so events for the set are expected to arrive one
 * at a time through upload().
 */
public class CdpUploadJob
{
    protected static final Comparator entryComparator = new EntryComparator();

    /**
     * Registered on backupSetEvent in startJob and removed again in stop() and stopWithState(); it
     * is built with a reference to this job.
     */
    private EventListener eventListener = new CdpEventListener(this);

    /**
     * Volatile because requestStop and stopWithState may set it from a thread other than the one
     * walking folders; the loops in processRename and uploadFile read it between children and
     * return true when it is set. startJob resets it to false.
     */
    private volatile boolean stopRequested = false;

    /**
     * Only this instance is cancelled by stopWithState; the one-second wait in processRename and
     * the shadow-copy waits create their own Sleeper objects.
     */
    private Sleeper sleeper = new Sleeper();

    /**
     * Holds the clone made in the constructor; updateConfig swaps in a fresh clone.
     */
    public AppContext config;

    /**
     * The constructor keeps the BackupSet it is given, while updateConfig stores a clone instead.
     */
    public BackupSet jobInfo;

    /**
     * Event hub for log lines and lifecycle events; it is handed to the task queue, each
     * dispatcher, the idle monitor and any ShadowCopy, so all of them report through the same
     * listeners.
     */
    private BackupSetEvent backupSetEvent = new BackupSetEvent();

    /**
    * task context
    */
    private TaskContext taskContext = new TaskContext();

    /**
     * Guarded by the synchronized isBusy/setBusy pair; upload() holds it true for the whole event,
     * and stop() does nothing while it is true.
     */
    private boolean busy = false;

    // Backupjob name
    private String backupTimeStamp = "";

    private File rootDir;

    /**
     * One message bundle shared through AppContext; the code resets its language from config
     * before lookups so messages follow the current setting.
     */
    private ObcRes messages = AppContext.getMessages();

    /**
     * Null when the context supplies no WindowsUtil; every file-access check and the
     * backup-privilege call are skipped in that case.
     */
    protected WindowsUtil windowsUtil = null;

    /**
     * Relative to the home directory; processRename appends the backup set id and checks a
     * "running" file there before handling a rename.
     */
    private final static String ipcBackupSetDir = "ipc" + File.separator + "BackupSet";

    private static final boolean logDebug = AppConfig.DEBUG;

    /**
     * The same object is passed to the task queue and to each dispatcher created in startJob or
     * upload().
     */
    private BackupOptions progressListener = new ThreadPoolFactory(0);

    /**
     * Stays null until startJob runs from the constructor; upload() resets it per event and
     * stopWithState/interruptBySystem cancel it.
     */
    private TaskQueue taskQueue = null;

    private UtilEvent utilEvent = new UtilEvent();

    /**
     * Added to utilEvent in startJob and removed in stop() and stopWithState().
     */
    private UtilEventListener utilListener = new CdpUtilListener(this);

    /**
     * Null until a failed new or updated file falls back to a shadow copy; once set, buildFileInfo
     * maps each entry path back from the shadow path through it.
     */
    private ShadowCopy shadowCopy = null;

    /**
     * Replaced in startJob and again in upload() whenever dispatcherNeedsRestart is set.
     */
    private BackupSetDispatcher dispatcher;

    /**
     * Starts empty, so the first delete in uploadFile is queued whatever its path.
     */
    private String lastDeletedPath = ""; // last deleted remote path; its children need no separate delete

    /**
     * Created and started once, at the end of the constructor, after startJob has built the queue
     * and dispatcher.
     */
    private Thread jobThread;

    /**
     * Epoch millis of backupTimeStamp; a remote entry whose backup-job time is at or after this
     * value is treated as already part of the current job.
     */
    private long backupTime = 0;

    /**
     * When true, upload() builds and starts a new dispatcher before handling the event, and
     * uploadFile returns false at its end so the event is retried.
     */
    private boolean dispatcherNeedsRestart = false;

    /**
     * Started in the constructor and closed by stop() and stopWithState().
     */
    private BackupLogger jobReporter;

    /**
     * Server backup path, host and backup set id joined with the platform separator.
     */
    private String backupSetPath;

    /**
     * backupSetPath plus the job timestamp; the CDP cycle uses it as the key for isSkipped and
     * markSkipped, so a skip applies to this job only.
     */
    private String backupJobPath;

    /**
     * upload() polls this thread every two seconds until it has died before starting a replacement
     * dispatcher thread.
     */
    private Thread dispatcherThread;

    /**
     * Read from the backup set once at construction; the new-file and updated-file error paths
     * need both this and shadowCopyLicensed to try a shadow copy.
     */
    private boolean shadowCopyEnabled = false;

    private boolean shadowCopyLicensed = false;

    /**
     * stopWithState writes the reason here; isSuspended and isLocked compare it, and processEntry
     * does no work while either is true.
     */
    private int jobState = UserCdpManager.REASON_UNKNOWN;

    /**
     * Last directory whose children uploadFile walked for a type 1 event; later type 1 events for
     * that path or anything below it are skipped. Empty means nothing is skipped.
     */
    private String uploadDirPath = "";

    /**
     * Message key sent to the server in the end-of-backup command and shown in the completion
     * event; stop() sets it back to BS_STOP_SUCCESS afterwards.
     */
    protected String endStatusKey = "BS_STOP_SUCCESS";

    /**
     * True means the next "machine busy" delay is reported through backupSetEvent; it is then
     * cleared so later delays only go to AppLog, and set again once the machine is idle.
     */
    private boolean idleWaitLogged = true;

    /**
     * Root path to Integer path type, filled once by loadPathTypes and read by getPathType.
     */
    private HashMap pathTypeMap = new HashMap();

    Thread pendingThread = null;

    /**
     * isPathInSource consults the source filters only when this list is non-null.
     */
    private ArrayList sourcePaths = null;

    /**
     * Created in the constructor and replaced by updateConfig; when non-null, renames and uploads
     * are postponed while it reports the machine as not idle.
     */
    private IdleBackupMonitor idleBackupMonitor = null;

    private ServerAddress storage = null;

    private String serverName;

    /**
     * Every queued task is executed through this runner; its thread count comes from
     * TaskQueue.THREAD_COUNT with 10 as the fallback.
     */
    private TaskRunner taskRunner;

    private Thread createJobThread()
    {
        // The thread receives this job and is named so it can be told apart in thread dumps.
        return new JobThread(this, "[Thread][jobThread]");
    }

    public CdpUploadJob(AppContext config, BackupSet job)
    {
        // Works on the object returned by AppContext.clone; only updateConfig replaces it later.
        this.config = (AppContext) config.clone();
        this.windowsUtil = ( ( config != null ) ? config.getWindowsUtil() : null );

        this.jobInfo = job;
        this.messages.setLanguage(config.getLanguage());

        Calendar today = Calendar.getInstance();
        // Rounds the current time down to a boundary of the CDP time frame; with a 15-minute frame
        // and a clock at 10:37:42 the slots are 15, 30, 45, 60, the last slot below 37 is 30, so
        // the job starts at 10:30:00.000.
        long timeStamp = getNextBoundaryTime(job.getCdpTimeFrame(), today);

        // The boundary is formatted and then parsed back so backupTime matches, to the second, the
        // string that remote entries carry as their backup job.
        backupTimeStamp = DateFormatter.format(new Date(timeStamp), "yyyy-MM-dd-HH-mm-ss");
        backupTime = DateFormatter.parse(backupTimeStamp, "yyyy-MM-dd-HH-mm-ss").getTime();

        BackupSetConnection setConn = config.getConnection();
        this.storage = config.getServerAddress();
        String backupPath = storage.getBackupPath();
        // The job's server location is the storage backup path, then the connection host, then the
        // set id; backupJobPath adds the timestamp as a further level.
        backupSetPath = backupPath + File.separator + setConn.getHost() + File.separator + job.getId();
        backupJobPath = backupSetPath + File.separator + backupTimeStamp;
        this.serverName = setConn.getHost();

        // The logger is keyed by the set id and today's date in "yyyy-MM-dd" form.
        jobReporter = new BackupLogger(job.getId(), getTodayDate(), config);
        jobReporter.start();

        // startJob creates the task queue and dispatcher that upload() relies on, so it runs
        // before the job thread is started.
        startJob();

        jobThread = createJobThread();
        jobThread.start();

        ArrayList sdirs = job.getSelectedPaths();

        // Each selected path is checked against its matching root; a root of any type other than 3
        // only produces a warning, and the path stays selected.
        for (int i = 0; i < sdirs.size(); i++)
        {
            String path = (String) sdirs.get(i);
            // warn about source paths of a type that CDP cannot handle
            if (PathTypes.getPathType(getMatchingRoot(path)) != 3)
            {
                this.backupSetEvent.fireLogWarnEvent(this.messages.getMessage("CDP_SRC_PATH_INCOMPATIBLE", path));
            }
        }

        // Both shadow-copy flags are captured here and are not refreshed by updateConfig.
        shadowCopyEnabled = job.isShadowCopyEnabled();
        shadowCopyLicensed = config.getOptions().isShadowCopyLicensed();

        // Caches the type of each root now, so buildFileInfo can resolve path types without
        // querying PathTypes per file.
        loadPathTypes();

        idleBackupMonitor = IdleBackupMonitor.create(job, this.backupSetEvent);

        String name = "[UploadCDPJobCmd.init] BackupSet=" + this.backupSetPath;
        // Falls back to 10 threads when TaskQueue.THREAD_COUNT is not a valid integer.
        int threadCount = 10;
        try {
            threadCount = Integer.parseInt(TaskQueue.THREAD_COUNT);
        } catch (NumberFormatException e) {
        }
        this.taskRunner = new TaskRunner(name, threadCount);
    }
    // End of Constructor

    public void requestStop()
    {
        // Only raises the flag: running folder walks notice it between children and return true,
        // but tasks already handed to the runner are not cancelled here.
        stopRequested = true;
    }

    /**
    * upload this directory, and all objects below
    */
    public boolean upload(CdpCycleContext cycle)
    {
        // Wraps processEntry with the busy flag and a catch-all; a Throwable is logged and
        // reported as true, so a failing event is treated as done and not retried.
        try
        {
            // While busy is true, stop() returns false without ending the job, so a stop cannot
            // interleave with an event in progress.
            setBusy(true);

            taskQueue.reset();

            // Restart interrupted dispatcher
            if (dispatcherNeedsRestart)
            {
                // The new dispatcher is built first; the old thread must have finished (or a stop
                // been requested) before the replacement thread is started, and the flag is
                // cleared only after the start.
                dispatcher = new BackupSetDispatcher(backupSetEvent, progressListener, taskQueue);

                while (dispatcherThread.isAlive() && !stopRequested)
                {
                    Thread.sleep(2000);
                }

                dispatcherThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + jobInfo.getName() + "]");

                dispatcherThread.start();
                dispatcherNeedsRestart = false;
            }

            // Reaching this line means the dispatcher is running, so tasks queued by processEntry
            // have a consumer.
            return processEntry(cycle);
        }
        catch (Throwable e)
        {
            // print an error
            e.printStackTrace();

            // Uses the message when it is non-null and non-empty, otherwise toString, which at
            // least carries the exception class name.
            if (!"".equals(e.getMessage()) && e.getMessage() != null)
            {
                backupSetEvent.fireLogErrorEvent(e.getMessage());
            }
            else
            {
                backupSetEvent.fireLogErrorEvent(e.toString());
            }

            // mark upload complete
            return true;
        }
        finally {
            // indicate this cycle is done
            setBusy(false);
        }
    }
    // End of upload() method

    /*
     * Return false if the entry is postponed to the next backupjob
     */
    private boolean processEntry(CdpCycleContext cycle) {
        // A suspended or locked job reports the event as done (true) without any work, so such
        // events are dropped rather than postponed.
        if (!isSuspended() && !isLocked())
        {
            // Once this cycle has been marked skipped for the current job path, it is postponed
            // again without touching the server.
            if (cycle.isSkipped( backupJobPath ))
            {
                backupSetEvent.fireLogDebugEvent("doUpload: " + backupJobPath + " is skip");
                return false;
            }
            else
            {
                // 4: rename event
                if (cycle.getType() == 4)
                {
                    // Type 4 events carry both the old path and the new path and take the rename
                    // route; all other types go straight to uploadFile.
                    return processRename(cycle);
                }
                else
                {
                    return uploadFile(cycle);
                }
            }
        }

        return true;
    }

    /**
     * Process a renamed file or folder
     */
    private boolean processRename(CdpCycleContext cycle) {

        // Lock location is home/ipc/BackupSet/<set id>/running.
        File ipcDir = new File(config.getHomeDir(), ipcBackupSetDir);
        ipcDir = new File(ipcDir, jobInfo.getId());

        // A lock file touched within the last 300000 ms (5 minutes) counts as held by another
        // process. An older one is ignored as stale. While it is held, this waits one second and
        // reports the event for a later retry.
        File lockFile = new File(ipcDir, "running");
        // another process is still working on this backup set, retry later
        if (lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - 300000L) {
            // Waiting one second before returning false slows down retries while another process
            // holds the lock.
            Sleeper sleep = new Sleeper();
            sleep.sleep(1000L);
            return false;
        }

        // getPath is the old location and getNewPath the new one; when they are equal nothing
        // moved, so the event is handled as a plain upload.
        String sFromPath = cycle.getPath();
        String sUploadPath = cycle.getNewPath();

        if (sFromPath.equals(sUploadPath)) {
            return uploadFile(cycle);
        }

        this.messages.setLanguage(this.config.getLanguage());

        // A rename whose target lies outside the backup source reaches the final return true with
        // no task queued.
        if (this.isPathInSource(sUploadPath))
        {
            // back up only when the machine is idle
            if (this.idleBackupMonitor != null)
            {
                // Not idle postpones the rename; only the first delay in a run of busy periods is
                // written to the backup log, later ones go to AppLog alone until an idle check
                // passes.
                if (!this.idleBackupMonitor.isIdle())
                {
                    if (!this.idleWaitLogged)
                    {
                        AppLog.log("UploadCDPJobCmd", "delay rename bcos not idle, without writing log:" + sUploadPath);
                    }
                    else
                    {
                        this.idleWaitLogged = false;
                        this.backupSetEvent.fireLogInfoEvent( this.messages.getMessage("IDLEBKP_MACHINE_BUSY") );
                        this.backupSetEvent.fireLogDebugEvent( "delay to rename:" + sUploadPath );
                        AppLog.log("UploadCDPJobCmd", "delay rename bcos not idle, write log:" + sUploadPath);
                    }

                    return false;
                }
                else
                {
                    this.idleWaitLogged = true;
                    AppLog.log("UploadCDPJobCmd", "rename:" + sUploadPath);
                }
            }

            this.backupSetEvent.fireLogDebugEvent("upload: sUploadPath " + sUploadPath + " sFromPath " + sFromPath);

            try
            {
                backupSetEvent.fireLogDebugEvent("getRemoteInfo " + sFromPath);
                // The server's record of the old path; null is handled below as the old path not
                // being on the server.
                BackupFile olderFile = this.fetchRemoteInfo(sFromPath);
                if (windowsUtil != null)
                {
                    // When file-access checking is on, the file is tried for reading with the
                    // set's lock wait, retry and interval; an exception lands in the catch below.
                    if (config.isCheckFileAccess())
                    {
                        // try to read/write lock the file
                        windowsUtil.isAccessRead(sUploadPath, jobInfo.getLockWait(), jobInfo.getLockRetry(), jobInfo.getLockInterval());
                    }
                }

                // Local attributes of the new path, from which buildFileInfo builds the candidate
                // entry.
                FileEntry fentry = FileOps.getFileEntry(sUploadPath, true);

                // Build local file from upload path
                BackupFileLocal newerFile = new BackupFileLocal(buildFileInfo(fentry, sUploadPath));

                // A renamed directory is re-created at its new path, each child is renamed
                // recursively, and the old folder is then deleted on the server.
                if (newerFile.isDirectory())
                {
                    newerFile.setOperation(FileOperationType.NEW_DIRECTORY);
                    // store that this file is new on the server
                    backupSetEvent.fireLogDebugEvent("doNewFile " + sUploadPath);

                    FileBackupTask task = new FileBackupTask( taskQueue, newerFile, taskContext );
                    // The new directory entry is queued before its children so the children have a
                    // parent on the server.
                    this.taskRunner.execute(task, "[NewFileTask]" + newerFile.getFullPath() );

                    // process the folder contents, then remove the old folder on the server
                    backupSetEvent.fireLogDebugEvent("List " + sUploadPath);
                    boolean bOk = true;
                    FolderIterator list = FolderIterator.open(fentry.getAbsolutePath());
                    while (list.hasNext())
                    {
                        if (stopRequested == true)
                        {
                            return true;
                        }

                        String path = (String) list.next();

                        // build child file entry
                        File childFile = new File(fentry.getAbsolutePath(), path);
                        // The child's old path mirrors its new one: the old parent path plus the
                        // same child name.
                        String childFromPath = sFromPath + File.separator + childFile.getName();
                        backupSetEvent.fireLogDebugEvent("childfromPath " + childFromPath);

                        //  event handling control
                        if ( stopRequested == true )
                        {
                            return true;
                        }

                        // recursively process this object... success on all children indicates success for all
                        if( processRename( new CdpCycleContext( childFromPath , childFile.getAbsolutePath() , (byte) 4) ) == false)
                        {
                            // indicate that the operation has failed
                            bOk = false;
                        }
                    }

                    // Runs after all children have been visited, so the old folder's delete is
                    // queued after the children's own tasks.
                    if (olderFile != null)
                    {
                        // store that this file has been deleted
                        BackupFileLocal localFile = new BackupFileLocal(olderFile);
                        localFile.setOperation(FileOperationType.NEW_FILE);
                        FileDeleteTask deleteTask = new FileDeleteTask( taskQueue, localFile, taskContext );
                        this.taskRunner.execute(deleteTask, "[DeleteFileTask]" + localFile.getFullPath() );
                    }

                    // False if any child was postponed; the directory's own create and delete
                    // tasks are already queued either way.
                    return bOk;
                }
                else if (olderFile == null)
                {
                    // The server knows nothing about the old path, so the new path is simply
                    // uploaded as a new type 1 event.
                    if (stopRequested == true)
                    {
                        return true;
                    }

                    // upload file as new
                    cycle = new CdpCycleContext( sUploadPath , "", (byte) 1);
                    return uploadFile(cycle);
                }
                else if (Long.parseLong(olderFile.getLastModified()) == Long.parseLong(newerFile.getLastModified())
                        && olderFile.getActualSize().equals(newerFile.getActualSize()))
                {
                    // Same modification time and same actual size mean the content did not change,
                    // so a server-side move is queued instead of a new upload.
                    backupSetEvent.fireLogDebugEvent("doMovedFiles " + sFromPath + " to " + sUploadPath);

                    if (stopRequested == true)
                    {
                        return true;
                    }

                    BackupFile olderFile1 = this.fetchRemoteInfo(sUploadPath);
                    if (olderFile1 != null)
                    {
                        // Despite its name, remoteFileSize holds the remote last-modified time.
                        // With a 5-minute delay (300000 ms), a remote entry in this job, a local
                        // time 60000 ms later and a clock 120000 ms past the remote time, all
                        // three checks pass and the move is postponed to the next job.
                        long remoteFileSize = Long.parseLong(olderFile1.getLastModified());
                        long newerSize = Long.parseLong(newerFile.getLastModified());
                        if ((DateFormatter.parse(olderFile1.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime()
                                >= backupTime) && (this.getDelayMillis() != 0)
                                && (newerSize - remoteFileSize < this.getDelayMillis())
                                && (System.currentTimeMillis() - remoteFileSize < this.getDelayMillis()))
                        {
                            // file already in job, update on next backup
                            this.backupSetEvent.fireLogDebugEvent("File \"" + sUploadPath
                                    + "\" already in backupjob \"" + backupTimeStamp + "\""
                                    + " will update on next backupjob");

                            // move to next backupjob
                            cycle.markSkipped( backupJobPath );
                            return false;
                        }
                    }

                    // The move task receives a copy of the new entry together with the old path
                    // and the local file entry it came from.
                    BackupFileLocal localFile = new BackupFileLocal(newerFile);
                    // store that this file has been moved
                    localFile.setFromPath(sFromPath);
                    localFile.setFileEntry(fentry);
                    localFile.setOperation(FileOperationType.MOVED);
                    FileMoveTask task = new FileMoveTask( taskQueue, localFile, taskContext );
                    this.taskRunner.execute(task, "[MoveFileTask]" + localFile.getFullPath() );
                }
                else
                {
                    // process file as new
                    boolean bNew = uploadFile(new CdpCycleContext( sUploadPath, "" , (byte) 1));
                    //  process file as delete
                    boolean bDelete = uploadFile(new CdpCycleContext( sFromPath, "" , (byte) 1));

                    // Changed content is handled as an upload of the new path plus an upload of
                    // the old path; unless both report done, the event is postponed to the next
                    // job.
                    if(bNew && bDelete)
                        return true;

                    cycle.markSkipped( backupJobPath );
                    return false;
                }
            }
            catch (Exception e)
            {
                // A failure during a rename is logged with the new path and reported as done, so
                // it is not retried.
                if (!"".equals(e.getMessage()) && e.getMessage() != null)
                {
                    backupSetEvent.fireLogErrorEvent("Cannot upload " + sUploadPath + " Reason= " + e.getMessage());
                }
                else
                {
                    backupSetEvent.fireLogErrorEvent("Cannot upload " + sUploadPath + " Reason= " + e.toString());
                }

                return true;
            }
        }

        // mark upload complete
        return true;
    }

    /**
    * upload this directory, and all objects below
    */
    private boolean uploadFile(CdpCycleContext cycle)
    {
        // Order of checks: in source, not already covered by the last uploaded directory, machine
        // idle; only then is the local path inspected.
        this.messages.setLanguage(this.config.getLanguage());

        // Outside the backup source the event is reported done, so it is dropped without any
        // server call.
        String sUploadPath = cycle.getPath();
        if (!this.isPathInSource(sUploadPath) )
        {
            // do not process for file not in 'Backup source'
            return true;
        }

        // skip paths already covered by the last uploaded directory
        if (cycle.getType() == 1
                && !("".equals(this.uploadDirPath))
                && (sUploadPath.equals(this.uploadDirPath) || sUploadPath.startsWith(this.uploadDirPath + File.separator)))
        {
            // With uploadDirPath "C:\data", an event for "C:\data\a.txt" is skipped, but
            // "C:\database" is not, because the prefix must be followed by a separator.
            this.backupSetEvent.fireLogDebugEvent( "[UploadCDPJobCmd.doUpload] Path='" + sUploadPath + "' is already upload by upload dir " + this.uploadDirPath );
            return true;
        }

        // back up only when the machine is idle
        if (this.idleBackupMonitor != null)
        {
            // Same busy handling as in processRename: return false to retry later, logging only
            // the first delay of a busy run to the backup log.
            if (!this.idleBackupMonitor.isIdle())
            {
                if (!this.idleWaitLogged)
                {
                    AppLog.log("UploadCDPJobCmd", "delay upload bcos not idle, without writing log:" + sUploadPath);
                }
                else
                {
                    this.idleWaitLogged = false;
                    this.backupSetEvent.fireLogInfoEvent( this.messages.getMessage("IDLEBKP_MACHINE_BUSY") );
                    this.backupSetEvent.fireLogDebugEvent( "delay to upload:" + sUploadPath );
                    AppLog.log("UploadCDPJobCmd", "delay upload bcos not idle, write log:" + sUploadPath);
                }

                return false;
            }
            else
            {
                this.idleWaitLogged = true;
                AppLog.log("UploadCDPJobCmd", "upload:" + sUploadPath);
            }
        }

        this.backupSetEvent.fireLogDebugEvent( "[UploadCDPJobCmd.doUpload] Path='" + sUploadPath + "' is selected to be backed up by CDP. Type=" + cycle.getType() );

        try
        {
            // The path may have vanished since the event was raised, so existence is checked
            // before anything else.
            File currentFile = new File(sUploadPath);

            // check if the file still exists
            if (!FileOps.exists(currentFile))
            {
                this.backupSetEvent.fireLogDebugEvent( "[UploadCDPJobCmd.doUpload] Path='" + sUploadPath + "'does not exist" );
                // only a type 2 event passes the deleted file to the backup
                if (cycle.getType() != 2)
                {
                    // Only type 2 events go on to remove the path from the server; any other type
                    // for a missing file is logged and reported done.
                    this.backupSetEvent.fireLogInfoEvent(this.messages.getMessage("CDP_FILE_CHANGE_DOES_NOT_EXIST", currentFile.getAbsolutePath()));
                    return true;
                }

                // The server's entry for the missing path; when none exists there is nothing to
                // delete.
                BackupFile olderFile1 = this.fetchRemoteInfo(sUploadPath);
                if (olderFile1 != null) // check if file exists on server side
                {
                    // the file is already in the current backup job
                    if (DateFormatter.parse(olderFile1.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime()
                            >= this.backupTime)
                    {
                        this.backupSetEvent.fireLogDebugEvent( "File \"" + currentFile.getAbsolutePath() + "\" already in backupjob \"" + backupTimeStamp + "\""
                                + " will Delete on next backupjob" );

                        // move to next backupjob
                        cycle.markSkipped( backupJobPath );
                        return false;
                    }

                    this.backupSetEvent.fireLogDebugEvent( "doDeletedFile " + olderFile1.getFullPath() );
                    //  event handling control
                    if( stopRequested == true )
                    {
                        return true;
                    }

                    // Skips deletes already covered by the last deleted folder: after deleting
                    // "/a/b", "/a/b/c" is skipped because deleteFile has already queued the
                    // folder's children, while "/a/bc" is still deleted.
                    if( "".equals(lastDeletedPath) || !(olderFile1.getFullPath().equals(lastDeletedPath) || olderFile1.getFullPath().startsWith(lastDeletedPath + File.separator)))
                    {
                        deleteFile( new BackupFileLocal(olderFile1) );
                        lastDeletedPath = olderFile1.getFullPath();
                    }
                }
                else
                {
                    this.backupSetEvent.fireLogDebugEvent( "File not exist and doUnchangeFile "
                            + currentFile.getAbsolutePath() );
                }
            }
            else
            {
                // current file exists
                BackupFile olderFile = fetchRemoteInfo(sUploadPath);
                // File-access check for the existing file, done before its attributes are read.
                if (windowsUtil != null)
                {
                    if (config.isCheckFileAccess())
                    {
                        // try to read/write lock the file
                        windowsUtil.isAccessRead(sUploadPath, jobInfo.getLockWait(), jobInfo.getLockRetry(), jobInfo.getLockInterval());
                    }
                }

                // get info for current version of file
                FileEntry fentry = FileOps.getFileEntry(sUploadPath, true);

                this.backupSetEvent.fireLogDebugEvent( "nFile sUploadPath " + sUploadPath + " type " + fentry.getLinkType());

                // The candidate local entry that is compared below with the remote one.
                BackupFileLocal newerFile = buildFileInfo(fentry, sUploadPath);

                // Saved before any branch, as the value compared against the remote permission.
                String newPermission = newerFile.getPermission();
                // No remote entry means the path is new on the server.
                if (null == olderFile)
                {
                    backupSetEvent.fireLogDebugEvent("doNewFile " + sUploadPath);

                    try
                    {
                        //  event handling control
                        if (stopRequested == true)
                        {
                            return true;
                        }

                        boolean isDeltaBlock = config.getOptions().isDeltaBlockEnabled();
                        boolean isCheckSum = jobInfo.isChecksumEnabled();
                        long blockSize = jobInfo.getBlockSize();

                        // Directories and files get different new-object operations; other kinds,
                        // such as links, keep the operation set by buildFileInfo.
                        if (newerFile.isDirectory())
                        {
                            newerFile.setOperation(FileOperationType.NEW_DIRECTORY);
                        }
                        else if (newerFile.isFile())
                        {
                            newerFile.setOperation(FileOperationType.NEW_FILE);
                            // if file size > block size, backup block checksum
                            if (isCheckSum)
                            {
                                long fileSize = newerFile.getSize();
                                // A checksum file is named only for files larger than the block
                                // size: with a 1048576-byte block size a 2000000-byte file gets
                                // one, a file of exactly 1048576 bytes does not.
                                boolean bBackupBlockInfo = isDeltaBlock && isCheckSum && (fileSize > blockSize && fileSize > 0);
                                if (bBackupBlockInfo)
                                {
                                    newerFile.setChecksumFileName(jobInfo.getChecksumFile(newerFile.getLocalPath(), false).getAbsolutePath());
                                }
                            }
                        }

                        FileBackupTask task = new FileBackupTask( taskQueue, newerFile, taskContext );
                        // The new entry is queued before any children so they have a parent on the
                        // server.
                        this.taskRunner.execute(task, "[NewFileTask]" + newerFile.getFullPath() );

                        // Links are uploaded as the link itself; their targets are not walked.
                        if ( newerFile.isLink() )
                        {
                            return true;
                        }
                        // if this was a directory, then recurse
                        if ( newerFile.isDirectory() && cycle.getType() == 1 )
                        {
                            // Only type 1 events walk a new directory's children; each child
                            // re-enters uploadFile and goes through the same source, idle and
                            // existence checks.
                            boolean bOk = true;
                            FolderIterator list = FolderIterator.open(fentry.getAbsolutePath());
                            while (list.hasNext())
                            {
                                if (stopRequested == true)
                                {
                                    return true;
                                }

                                String path = (String) list.next();

                                // Built from the folder's absolute path and the iterator's name
                                // for the child.
                                String childPath = fentry.getAbsolutePath() + File.separator + path;
                                backupSetEvent.fireLogDebugEvent("childPath " + childPath);

                                //  event handling control
                                if ( stopRequested == true )
                                {
                                    return true;
                                }

                                // recursively process this object... success on all children indicates success for all
                                if( uploadFile( new CdpCycleContext( childPath , "" , (byte) 1) ) == false )
                                {
                                    // indicate that the operation has failed
                                    bOk = false;
                                }
                            }

                            // Recorded after the walk so that later type 1 events for this folder
                            // or its contents are skipped; it is set even when some child was
                            // postponed.
                            this.uploadDirPath = fentry.getAbsolutePath();
                            return bOk;
                        }
                    }
                    // if processing the new file failed, retry from a shadow copy
                    catch (Exception e)
                    {
                        // A new file that could not be processed is retried from a shadow copy
                        // only on Windows, with shadow copy enabled for the set and licensed; each
                        // other case logs why it was not tried plus the original error.
                        if (!AppConfig.IS_WINDOWS)
                        {
                            backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_OS_NOT_SUPPORT"));
                            String log = this.messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", sUploadPath, e.getMessage());
                            backupSetEvent.fireLogErrorEvent(log);
                        }
                        else if (!this.shadowCopyEnabled)
                        {
                            backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_NOT_ENABLE"));
                            String log = this.messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", sUploadPath, e.getMessage());
                            backupSetEvent.fireLogErrorEvent(log);
                        }
                        else if (!this.shadowCopyLicensed)
                        {
                            backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_PAID_TO_ENABLE"));
                            String log = this.messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", sUploadPath, e.getMessage());
                            backupSetEvent.fireLogErrorEvent(log);
                        }
                        else
                        {
                            // Kept in the field so buildFileInfo maps later shadow paths back to
                            // volume paths.
                            this.shadowCopy = new ShadowCopy(backupSetEvent);

                            // Another process holding home/ipc/ShadowCopy/running, touched within
                            // five minutes, blocks the snapshot.
                            File ipcDir = new File(config.getHomeDir(),
                                    "ipc" + File.separator + "ShadowCopy");
                            File lockFile = new File(ipcDir, "running");
                            boolean shadowCopyLoaded = this.shadowCopy.libraryLoaded;
                            if (shadowCopyLoaded)
                            {
                                long startTime = System.currentTimeMillis();
                                ArrayList uploadPaths = new ArrayList();
                                ArrayList result = getUploadVolumes(sUploadPath);
                                // An empty volume list means the path is on no type 3 volume, and
                                // no retry is made.
                                if (result.size() != 0)
                                {
                                    // wait until the running ShadowCopy process is done
                                    while (true)
                                    {
                                        // The wait is capped at 600000 ms (10 minutes); with 60000
                                        // ms sleeps that allows about ten checks of the lock
                                        // before giving up with the original error.
                                        if (System.currentTimeMillis() - startTime > 600000)
                                        {
                                            String log = this.messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", sUploadPath, e.getMessage());
                                            backupSetEvent.fireLogErrorEvent(log);
                                            return true;
                                        }

                                        if (lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - 300000L)
                                        {
                                            backupSetEvent.fireLogInfoEvent(this.messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                            backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_WAITING"));

                                            Sleeper sleeper = new Sleeper();
                                            sleeper.sleep(60000L);
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }

                                    // The IPC thread is started before the snapshot and always
                                    // finished in the finally block below.
                                    ShadowCopyIpcThread sciThread =
                                            new ShadowCopyIpcThread(config, backupSetEvent);
                                    sciThread.start();

                                    backupSetEvent.fireStartSnapShotEvent("");
                                    try
                                    {
                                        // Creates or looks up the shadow names for the volumes in
                                        // result.
                                        this.shadowCopy.getVolumeShadowName(result, AppLog.VERBOSE);

                                        // The size is read again from the original path, not taken
                                        // from the earlier file entry.
                                        long fileSize = new File(sUploadPath).length();
                                        BackupFileLocal shadowCopyFile = new BackupFileLocal(
                                                newerFile);

                                        shadowCopyFile.setSize(fileSize);
                                        // Only the data source is redirected to the shadow path;
                                        // the entry's full path stays the original one.
                                        shadowCopyFile.setSourceFile(new File(shadowCopy.VolumeToShadowPath(sUploadPath)));
                                        //  event handling control
                                        if (stopRequested == true)
                                        {
                                            return true;
                                        }
                                        shadowCopyFile.setOperation(FileOperationType.NEW_FILE);

                                        FileBackupTask task = new FileBackupTask( taskQueue, shadowCopyFile, taskContext );
                                        this.taskRunner.execute(task, "[NewFileTask]" + shadowCopyFile.getFullPath() );
                                    }
                                    catch (Exception e1)
                                    {
                                        String log = this.messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", sUploadPath, e1.getMessage());
                                        backupSetEvent.fireLogErrorEvent(log);
                                    }
                                    finally
                                    {
                                        // The snapshot is marked finished only when one was
                                        // actually created.
                                        if (this.shadowCopy != null && this.shadowCopy.IsSnapShotCreated())
                                        {
                                            this.shadowCopy.SetBackupfinish(true);
                                        }
                                        sciThread.finish();
                                    }
                                }
                            }
                        }
                    }
                }
                else // Older version found... now check for changes
                {
                    // A change of object type, link target or link count is handled as delete plus
                    // fresh upload.
                    if (isTypeChanged(newerFile, olderFile))
                    {
                        this.backupSetEvent.fireLogDebugEvent("Type Change from remoteFile:" + olderFile.getObjectType() + " to " + newerFile.getObjectType());
                        return replaceFile(newerFile, olderFile);
                    }
                    // process folder
                    else if (!newerFile.isFile())
                    {
                        // compare permission first
                        if (!olderFile.getPermission().equals(newPermission))
                        {
                            // folder already in the current job, update permission in the next job
                            if (DateFormatter.parse(olderFile.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime() >= backupTime
                                    && !"".equals(olderFile.getPermission()))
                            {
                                // A directory whose permission changed but whose remote entry is
                                // already in this job (with a non-empty permission) is postponed
                                // to the next job.
                                backupSetEvent.fireLogDebugEvent("Directory \""
                                        + currentFile.getAbsolutePath() + "\" already in backupjob \"" + backupTimeStamp + "\""
                                        + " will update on next backupjob");

                                cycle.markSkipped( backupJobPath );
                                return false;
                            }

                            backupSetEvent.fireLogDebugEvent("doUpdatePermission " + sUploadPath);
                            backupSetEvent.fireLogDebugEvent("doUpdatePermission: " + olderFile.getPermission() + " to "
                                    + newPermission);

                            //  event handling control
                            if (stopRequested == true)
                            {
                                return true;
                            }

                            // Only the permission is sent for a directory; its contents are not
                            // re-uploaded.
                            newerFile.setOperation(FileOperationType.PERMISSION_CHANGED);
                            UpdatePermissionTask task = new UpdatePermissionTask(taskQueue, newerFile, taskContext);
                            this.taskRunner.execute(task, "[UpdatePermissionTask]" + newerFile.getFullPath() );
                        }
                        else
                        {
                            // Same permission means there is nothing to send for this directory.
                            this.backupSetEvent.fireLogDebugEvent("File exist and doUnchangeFile "
                                    + currentFile.getAbsolutePath());
                        }
                    }
                    else // process file
                    {
                        // Despite their names, helperSize and readSize hold the local and remote
                        // last-modified times in milliseconds.
                        long helperSize = Long.parseLong(newerFile.getLastModified());
                        long readSize = Long.parseLong(olderFile.getLastModified());
                        // content unchanged, compare permission
                        if (readSize == helperSize
                                && olderFile.getActualSize().equals(newerFile.getActualSize()))
                        {
                            // Content unchanged (same time and actual size), so only a permission
                            // difference needs work.
                            if (!olderFile.getPermission().equals(newPermission))
                            {
                                // file already in the current job, update permission in the next job
                                long filetime = DateFormatter.parse(olderFile.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime();

                                // A remote entry from a later job postpones; one from this job
                                // postpones only inside the delay window or when incremental
                                // update is unsupported; an entry from an earlier job is updated
                                // now.
                                if (filetime > backupTime)
                                {
                                    backupSetEvent.fireLogDebugEvent("File \""
                                            + currentFile.getAbsolutePath()
                                            + "\" already in backupjob \"" + backupTimeStamp + "\""
                                            + " will update on next backupjob");

                                    cycle.markSkipped( backupJobPath );
                                    return false;
                                }
                                else if (filetime == backupTime)
                                {
                                    // With a 10-minute delay (600000 ms), a remote copy modified 4
                                    // minutes ago is still inside the window and waits.
                                    if (System.currentTimeMillis() - readSize < getDelayMillis()
                                            || (!olderFile.supportsIncremental()))
                                    {
                                        backupSetEvent
                                                .fireLogDebugEvent("File \""
                                                        + currentFile.getAbsolutePath()
                                                        + "\" already in backupjob \""
                                                        + backupTimeStamp + "\""
                                                        + " will update permission on next backupjob");

                                        cycle.markSkipped( backupJobPath );
                                        return false;
                                    }
                                }

                                // process permission now
                                backupSetEvent
                                        .fireLogDebugEvent("doUpdatePermission " + sUploadPath);

                                //  event handling control
                                if (stopRequested == true)
                                {
                                    return true;
                                }

                                // Queues a permission-only update for the file; its data is not
                                // sent again.
                                newerFile.setOperation(FileOperationType.PERMISSION_CHANGED);
                                UpdatePermissionTask task = new UpdatePermissionTask(taskQueue, newerFile, taskContext);
                                this.taskRunner.execute(task, "[UpdatePermissionTask]" + newerFile.getFullPath() );
                            }
                            else
                            {
                                // Nothing differs from the server copy, so no task is queued.
                                this.backupSetEvent.fireLogDebugEvent("File exist and doUnchangeFile "
                                        + currentFile.getAbsolutePath());
                            }
                        }
                        else
                        {
                            // file already in the current job and still within the delay zone
                            long filetime = DateFormatter.parse(olderFile.getBackupJob(), "yyyy-MM-dd-HH-mm-ss")
                                    .getTime();

                            // Changed content already backed up in this job waits while the remote
                            // copy is younger than the delay, or when incremental update is
                            // unsupported.
                            if (filetime >= this.backupTime)
                            {
                                long nDelayTime = getDelayMillis();
                                if (System.currentTimeMillis() - readSize < nDelayTime
                                        || !olderFile.supportsIncremental())
                                {
                                    backupSetEvent.fireLogDebugEvent("File \""
                                            + currentFile.getAbsolutePath()
                                            + "\" has already been backed up in job \"" + backupTimeStamp
                                            + "\". Backup of this file has been delayed.");

                                    cycle.markSkipped( backupJobPath );
                                    return false;
                                }
                            }

                            // carry over the remote delta state
                            newerFile.setDeltaBase(olderFile.getDeltaBase());
                            // The remote delta count matters later: queueUpdateTask treats a value
                            // above -1 as having delta state and compares it with the set's
                            // maximum.
                            newerFile.setDeltaCount(olderFile.getDeltaCount());
                            newerFile.setRemoteId(olderFile.getRemoteId());
                            newerFile.setRemoteTimestamp(olderFile.getRemoteTimestamp());
                            AppLog.debug("doUpdatedFile " + sUploadPath);

                            try
                            {
                                //  event handling control
                                if (stopRequested == true)
                                {
                                    return true;
                                }

                                // Chooses between a delta-block upload and a whole-file upload.
                                queueUpdateTask(newerFile);
                            }
                            // if processing the updated file failed, retry from a shadow copy
                            catch (Exception e)
                            {
                                // Same shadow-copy fallback as for new files, using the
                                // updated-file error message.
                                if (!AppConfig.IS_WINDOWS)
                                {
                                    backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_OS_NOT_SUPPORT"));
                                    String log = this.messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sUploadPath, e.getMessage());
                                    backupSetEvent.fireLogErrorEvent(log);
                                }
                                else if (!this.shadowCopyEnabled)
                                {
                                    backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_NOT_ENABLE"));
                                    String log = this.messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sUploadPath, e.getMessage());
                                    backupSetEvent.fireLogErrorEvent(log);
                                }
                                else if (!this.shadowCopyLicensed)
                                {
                                    backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_PAID_TO_ENABLE"));
                                    String log = this.messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sUploadPath, e.getMessage());
                                    backupSetEvent.fireLogErrorEvent(log);
                                }
                                else
                                {
                                    this.shadowCopy = new ShadowCopy(backupSetEvent);

                                    File ipcDir = new File(config.getHomeDir(),
                                            "ipc" + File.separator + "ShadowCopy");
                                    File lockFile = new File(ipcDir, "running");
                                    boolean shadowCopyLoaded = this.shadowCopy.libraryLoaded;
                                    if (shadowCopyLoaded)
                                    {
                                        long startTime = System.currentTimeMillis();
                                        ArrayList uploadPaths = new ArrayList();
                                        ArrayList result = getUploadVolumes(sUploadPath);
                                        if (result.size() != 0)
                                        {
                                            // wait until the running ShadowCopy process is done
                                            while (true)
                                            {
                                                if (System.currentTimeMillis() - startTime > 600000)
                                                {
                                                    String log = this.messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sUploadPath, e.getMessage());
                                                    backupSetEvent.fireLogErrorEvent(log);
                                                    return true;
                                                }

                                                if (lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - 300000L)
                                                {
                                                    backupSetEvent.fireLogInfoEvent(this.messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                                    backupSetEvent.fireLogInfoEvent(this.messages.getMessage("SC_WAITING"));

                                                    Sleeper sleeper = new Sleeper();
                                                    sleeper.sleep(60000L);
                                                }
                                                else
                                                {
                                                    break;
                                                }
                                            }

                                            ShadowCopyIpcThread sciThread =
                                                    new ShadowCopyIpcThread(config, backupSetEvent);
                                            sciThread.start();

                                            backupSetEvent.fireStartSnapShotEvent("");
                                            try
                                            {
                                                // Shadow names are obtained for the volumes in
                                                // result before the file is redirected.
                                                this.shadowCopy.getVolumeShadowName(result, AppLog.VERBOSE);

                                                // Size and source are set on newerFile itself, which
                                                // queueUpdateTask then copies into the queued task.
                                                newerFile.setSize(new File(sUploadPath).length());
                                                newerFile.setSourceFile(new File(shadowCopy.VolumeToShadowPath(sUploadPath)));
                                                //  event handling control
                                                if (stopRequested == true)
                                                {
                                                    return true;
                                                }

                                                queueUpdateTask(newerFile);
                                            }
                                            catch (IOException e1)
                                            {
                                                String log = this.messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sUploadPath, e1.getMessage());
                                                backupSetEvent.fireLogErrorEvent(log);
                                            }
                                            finally
                                            {
                                                if (this.shadowCopy != null && this.shadowCopy.IsSnapShotCreated())
                                                {
                                                    this.shadowCopy.SetBackupfinish(true);
                                                }
                                                sciThread.finish();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // print detail
            String log = "[UploadCDPJobCmd.doUploadFile] Cannot upload '" + sUploadPath + "'"
                    + " Reason:" + e.getMessage();
            // Any other failure is logged and falls through, so the event ends as done unless the
            // dispatcher needs a restart.
            this.backupSetEvent.fireLogErrorEvent(log);
            e.printStackTrace();
        }

        // Returning false makes the cycle retry the event after upload() has restarted the
        // dispatcher.
        if (dispatcherNeedsRestart)
        {
            return false;
        }

        return true;
    }
    // End of uploadFile() method

    public synchronized boolean isBusy()
    {
        return busy;
    }
    // End of isBusy() method

    public synchronized void setBusy( boolean bBusy )
    {
        busy = bBusy;
    }
    // End of setBusy() method

    public synchronized boolean stop()
    {
        // Ends the job only when no event is in progress; otherwise returns false and nothing
        // changes.
        if( isBusy() == false )
        {
            try
            {
                try
                {
                    // A failed delta merge is logged, and the end-of-backup command is still sent.
                    requestDeltaMerge();
                }
                catch (IOException e)
                {
                    backupSetEvent.fireLogErrorEvent(e.getMessage());
                }
                // Reports the end to the server with the current endStatusKey and, on success,
                // stamps the set's last backup time.
                logBackupEnd();

                messages.setLanguage( config.getLanguage() );

                backupSetEvent.fireNoMoreRequestEvent("");

                // The completion text comes from endStatusKey, which is reset on the next line.
                backupSetEvent.fireCompletedEvent(messages.getMessage(endStatusKey));

                backupSetEvent.fireLogDebugEvent("End BackupJob " + backupTimeStamp);
                endStatusKey = "BS_STOP_SUCCESS";

                // Listeners are removed before the stop flag is raised; an exception anywhere in
                // this block is swallowed and stop() still returns true.
                utilEvent.removeListener(utilListener);
                backupSetEvent.removeListener(eventListener);

                requestStop();

                if (jobReporter != null)
                {
                    jobReporter.close();
                }
            }
            catch (Exception e)
            {
                // do nothing
            }

            return true;
        }

        return false;
    }

    private synchronized void startJob()
    {
        // Clearing the flag here lets a job whose flag was set before construction finished start
        // running.
        this.stopRequested = false;

        backupSetEvent.addListener(eventListener);
        utilEvent.addListener(utilListener);

        // The task queue receives its own new TaskContext, separate from the one assigned here
        // that the tasks get.
        taskContext = new TaskContext();
        // create new task queue for execution of backup
        taskQueue = new TaskQueue( backupSetEvent, jobInfo, backupTimeStamp, progressListener, new TaskContext(), config, jobInfo.getSourceMode(), messages );

        // start dispatcher
        dispatcher = new BackupSetDispatcher( backupSetEvent, progressListener, taskQueue );
        dispatcherThread = new Thread( dispatcher, "[Thread][BackupSet Dispatcher][" + jobInfo.getName() + "]" );
        // The dispatcher runs on its own thread and consumes the queue that the tasks feed.
        dispatcherThread.start();

        // CDP needs the backup privilege
        if(windowsUtil != null)
        {
            // Requested once per job when a WindowsUtil is available.
            windowsUtil.enableBackupPrivilege();
        }

        // lower the priority of this thread
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        String apVersion = AppConfig.PRODUCT_NAME + " (" + AppConfig.getBuild() + ")";

        // Start banner with product name and build, sent to the local log and to the server log.
        String log = messages.getMessage( AppContext.getProductInfo().getBackupStartKey(), apVersion , "6.3.0.0" );
        backupSetEvent.fireLogHideInfoEvent( log );
        backupSetEvent.fireLogServerInfoEvent(log);

        backupSetEvent.fireStartBackupEvent( "" );

        // The server is told a job with this timestamp has begun; any failure there is ignored.
        logBackupStart();

        backupSetEvent.fireLogDebugEvent( "Create job " + backupTimeStamp );
    }
    // End of startJob() method

    private void logBackupStart()
    {
        try {
            BackupSetConnection conn = config.getConnection();
            String host = conn.getHost();
            String port = conn.getPort();
            String jobid = jobInfo.getId();
            String runningJobId = this.backupTimeStamp;

            BackupStartRequest backupStart = new BackupStartRequest(host, port, jobid,
                    runningJobId, taskContext.getMode(), config);

            String line = "";
            // Only the first line of the reply is read.
            InputStream in = backupStart.openStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            line = reader.readLine();

            // Anything other than this exact reply is turned into an exception, which the catch
            // below swallows, so a failed start notice does not stop the job.
            if (!"<Reply><OK/></Reply>".equals(line))
            {
                throw new Exception(line);
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
    }
    // End of logBackupStart() method

    private void logBackupEnd()
    {
        // Host and port come from the backup set options here, while the other requests use the
        // connection.
        BackupSetOptions obcOpt = config.getOptions();
        String host = obcOpt.getHost();
        String port = obcOpt.getPort();
        String jobid = jobInfo.getId();
        String runningJobId = backupTimeStamp;

        try
        {
            // The end command carries endStatusKey, so the server records the outcome chosen
            // before stop.
            CdpEndBackupCommand ebc = new CdpEndBackupCommand(host, port, jobid, runningJobId, taskContext.getMode(), this.endStatusKey, config);
            ebc.send(this.backupSetEvent);
            // Reached only when send did not throw.
            this.jobInfo.setLastBackupTime(System.currentTimeMillis());
        }
        catch(Exception e)
        {
            // A failed end notice is only logged; stop() carries on with its remaining steps.
            String log = new StringBuffer()
                    .append("[BackupSetCmd.doEndBackup]: Error logging end to server. Exception = '")
                    .append(e.getMessage())
                    .append("'")
                    .toString();

            backupSetEvent.fireLogErrorEvent(log);
        }
    }

    public BackupFile fetchRemoteInfo(String sRemotePath)
            throws IOException, ParserConfigurationException, SAXException
    {
        // Asks the server for its entry of one path within the current job and returns the parsed
        // file, which callers treat as "not on server" when null.
        FileListParser listParser = new FileListParser();
        BackupSetConnection conn = config.getConnection();
        String host = conn.getHost();
        String port = conn.getPort();
        String jobid = jobInfo.getId();

        FileInfoRequest dtdr = new FileInfoRequest(host, port, jobid, backupTimeStamp, taskContext
                .getMode(), config, sRemotePath);
        InputStream in = dtdr.openStream();

        // A null stream is turned into an IOException, which callers' catch blocks log.
        if (in == null)
        {
            throw new IOException("Host not found");
        }

        // The reply is read through a gzip stream wrapper before parsing.
        TolerantGzipInputStream rin = new TolerantGzipInputStream(in);

        try
        {
            listParser.parse(rin);
        }
        catch (SAXException e)
        {
            // A USER_NOT_EXIST reply fires the stop-by-deleted-user event instead of throwing, and
            // the parser's current result is returned.
            if (e.getMessage().equals("USER_NOT_EXIST"))
            {
                backupSetEvent.fireStopByDeleteUserEvent(messages.getMessage(e.getMessage()));
            }
            else
            {
                throw e;
            }
        }
        finally
        {
            // The stream is closed whether parsing succeeded, was handled or rethrown.
            rin.close();
        }

        return listParser.getFile();
    }

    public BackupSet getJobInfo()
    {
        return jobInfo;
    }

    public void stopWithState(int state)
    {
        // Unlike stop(), this ends the job without a delta merge or end-of-backup command and does
        // not check the busy flag.
        IdleBackupMonitor.release(jobInfo);
        taskQueue.cancel();
        sleeper.cancel();
        this.stopRequested = true;
        // Recording the reason makes isSuspended or isLocked true, so processEntry drops later
        // events.
        jobState = state;
        backupSetEvent.fireNoMoreRequestEvent("");
        this.messages.setLanguage(config.getLanguage());
        // log end
        String endMessage = this.messages.getMessage("USER_NOT_EXIST");
        if (state == UserCdpManager.REASON_USER_LOCKED)
        {
            endMessage = this.messages.getMessage("USER_LOCKED");
        }
        backupSetEvent.fireCompletedEvent(endMessage);
        backupSetEvent.fireLogDebugEvent("End BackupJob " + backupTimeStamp);

        utilEvent.removeListener(utilListener);
        backupSetEvent.removeListener(eventListener);

        this.stopRequested = true;

        if (jobReporter != null)
        {
            jobReporter.close();
        }
    }

    public void interruptBySystem()
    {
        // Only the system interrupt cancels the task queue; all three interrupts release the idle
        // monitor and clear busy.
        IdleBackupMonitor.release(jobInfo);
        taskQueue.cancel();
        setBusy(false);
        backupSetEvent.fireInterruptedBySystemEvent(("") );
    }

    public void interruptByScheduler()
    {
        IdleBackupMonitor.release(jobInfo);
        setBusy(false);
        backupSetEvent.fireInterruptedBySchedulerEvent(("") );
    }

    public void interruptByUser()
    {
        IdleBackupMonitor.release(jobInfo);
        setBusy(false);
        backupSetEvent.fireInterruptedByUserEvent("");
    }

    public boolean isPathInSource(String sUploadPath)
    {
        // An explicitly selected path is in source regardless of filters.
        boolean bInSource = jobInfo.isSelected(sUploadPath);
        if ( !bInSource )
        {
            if ( this.sourcePaths != null )
            {
                // "backup-source" applies the include and exclude filters; "custom-source" passes
                // no include filter and the custom filter in the exclude position. Any other
                // source type leaves the path outside the source.
                String sourceMode = jobInfo.getSourceType();
                if ("backup-source".equals(sourceMode))
                {
                    bInSource = jobInfo.isInSource(sUploadPath, this.sourcePaths, jobInfo.getIncludeFilter(),
                            jobInfo.getExcludeFilter());
                }
                else if ("custom-source".equals(sourceMode))
                {
                    bInSource = jobInfo.isInSource(sUploadPath, this.sourcePaths, null,
                            jobInfo.getCustomFilter());
                }
            }
        }

        return bInSource;
    }

    public ArrayList getUploadVolumes(String uploadPath)
    {
        // Finds the volumes a shadow copy would need for the upload path.
        ArrayList result = new ArrayList();

        // get the volumes that allow ShadowCopy
        HashMap matchList = new HashMap();

        String[] paths = PathTypes.getRoots();
        for (int i = 0; i < paths.length; i++)
        {
            // Stops at the first root that contains the path or lies under it, so the list holds
            // at most one volume.
            String root = PathTypes.toRootPath(paths[i]);
            if( uploadPath.startsWith(root)
                    || root.startsWith(uploadPath) )
            {
                matchList.put(root, "");
                break;
            }
        }

        // get the volume names by matchlist
        Iterator iterator = matchList.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            String localPath = (String) mapEntry.getKey();
            // Only a type 3 root yields a volume name, its first two characters; a root such as
            // "C:\" gives "C:".
            if (PathTypes.getPathType(localPath) == 3)
            {
                String volumeName = localPath.substring(0, 2);
                result.add(volumeName);
            }
        }

        return result;
    }

    /*
     * get delay time for CDP upload handling
     */
    public long getDelayMillis()
    {
        // The CDP delay is stored in minutes: 5 becomes 300000 ms. A delay of 0 turns off the move
        // check in processRename.
        return (long) jobInfo.getCdpDelay() * 60000L;
    }

    /*
     * Sets new config
     */
    public void updateConfig(AppContext config, BackupSet jobInfo)
    {
        // Stores clones of both arguments; the timestamp, paths and shadow-copy flags fixed at
        // construction stay as they were.
        this.config = (AppContext) config.clone();
        this.jobInfo = (BackupSet) jobInfo.clone();
        // The idle monitor is refreshed from the caller's BackupSet, not from the clone.
        this.idleBackupMonitor = IdleBackupMonitor.update(jobInfo,
                this.backupSetEvent);
    }

    /**
     * Truncates the given time to a boundary of the CDP time frame and returns it.
     */
    private long getNextBoundaryTime(int timeFrame, Calendar today)
    {
        // Modifies the passed Calendar in place and returns its millis.
        int currentMinute = today.get(Calendar.MINUTE);
        int validMinute = 0;
        // a time frame of 60 minutes or more starts at the full hour
        if (timeFrame >= 60)
        {
            // Frames of 60 minutes or more start at the full hour: 10:37 becomes 10:00.
            today.set(Calendar.MINUTE, 0);
        }
        else if (currentMinute != 0)
        {
            // find the last boundary before the current minute
            ArrayList minuteSlots = getMinuteSlots(timeFrame);
            // Walks the slots from the largest down; with a 20-minute frame and minute 10, no slot
            // is below 10, so the minute stays 0.
            for (int i = minuteSlots.size() - 1; i >= 0; i--)
            {
                int minute = ((Integer)minuteSlots.get(i)).intValue();
                if (currentMinute > minute)
                {
                    validMinute = minute;
                    break;
                }
            }

            // Minute 0 skips this branch and keeps 0; seconds and millis are cleared in both
            // cases.
            today.set(Calendar.MINUTE, validMinute);
        }

        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    private static ArrayList getMinuteSlots(int timeFrame)
    {
        // Collects multiples of the frame up to and including the first one at or past 60: a frame
        // of 20 gives 20, 40, 60; a frame of 25 gives 25, 50, 75.
        ArrayList minuteSlots = new ArrayList();
        int wMinuteOf24Hr = 0;

        while (wMinuteOf24Hr < 60)
        {
            wMinuteOf24Hr += timeFrame;
            minuteSlots.add(new Integer(wMinuteOf24Hr));
        }

        return minuteSlots;
    }

    // return date in "yyyy-MM-dd"
    public String getTodayDate(){
        // Used as the date key for the job logger.
        return DateFormatter.format(Calendar.getInstance().getTime(), "yyyy-MM-dd");
    }

    /**
     * Find corresponding matching source path
     */
    public String getMatchingRoot(String sUploadPath)
    {
        // Returns the first root that is a prefix of the path or has the path as its prefix, else
        // the path itself.
        String[] paths = PathTypes.getRoots();
        for (int i = 0; i < paths.length; i++)
        {
            String root = PathTypes.toRootPath(paths[i]);
            if( sUploadPath.startsWith(root)
                    || root.startsWith(sUploadPath) )
            {
                return root;
            }
        }

        return sUploadPath;
    }
    // End of getMatchingRoot() method

    public boolean isSuspended()
    {
        // True only after stopWithState recorded REASON_USER_NOT_EXIST.
        return (jobState == UserCdpManager.REASON_USER_NOT_EXIST);
    }

    public boolean isLocked()
    {
        // True only after stopWithState recorded REASON_USER_LOCKED.
        return (jobState == UserCdpManager.REASON_USER_LOCKED);
    }

    private BackupFileLocal buildFileInfo(FileEntry fentry, String sUploadPath)
    {
        // "T" marks a directory and "F" anything else; modification time and actual size are
        // stored as decimal strings.
        String fileType = fentry.isDir() ? "T" : "F";
        long dateModified = fentry.getLastModified();
        long fileSize = fentry.getSize();
        String permission = fentry.getFilePermission();
        long actualFileSize = fentry.getActualFileSize();

        String pathType = "";
        // With Mac forks enabled, the path type is fixed to "MAC_FORK_FILE" and no root lookup is
        // done.
        if (AppContext.MAC_FORK_ENABLED)
        {
            pathType = "MAC_FORK_FILE";
        }
        else
        {
            // Under a shadow copy the entry path is a shadow path, so it is mapped back to the
            // volume path before its root type is looked up; a null mapping falls back to the
            // entry path.
            String nonSymbolicPath = shadowCopy == null ? fentry.getPath() : shadowCopy
                    .ShadowPathToVolume(fentry.getPath());
            if (nonSymbolicPath == null)
            {
                nonSymbolicPath = fentry.getPath();
            }
            int type = getPathType(nonSymbolicPath);
            // A type of 0, meaning no cached root matched, is stored as an empty string.
            pathType = (0 == type) ? "" : Integer.toString(type);
        }

        this.backupSetEvent.fireLogDebugEvent("sUploadPath " + sUploadPath + " type " + fentry.getLinkType());
        // The size is passed twice, the entry's own path goes last, and the permission and path
        // type sit just before the actual size.
        BackupFileLocal newerFile = new BackupFileLocal(fileType, "", sUploadPath,
                Long.toString(dateModified), -1L,
                "", false, "", fileSize,
                fileSize,
                "", -1,
                -1, "", "", "", "", "", "", "",
                permission, pathType, Long.toString(actualFileSize), "", fentry.getPath());

        // drive root
        if( sUploadPath.endsWith(":\\") ){
            // A drive root such as "C:\" has no parent on the server.
            newerFile.setParentPath("");
        }
        newerFile.setLinkType(fentry.getLinkType());
        // check if object is symbolic link or hard link
        if (newerFile.isLink())
        {
            // Links additionally carry a file id, their raw target, and the source resolved from
            // the absolute path and that target.
            newerFile.setFileId(FileOps.getFileId(fentry));
            String symboliclinkTarget = fentry.FileSystemObjectTargetPath();
            String sourcePath = BackupSource.resolveLinkSource(fentry.getAbsolutePath(), symboliclinkTarget);
            newerFile.setLinkTarget(symboliclinkTarget);
            newerFile.setLinkSource(sourcePath);
        }

        return newerFile;
    }

    /**
    * Get path and path types
    */
    private void loadPathTypes()
    {
        // Called once from the constructor; roots added later are not in the cache.
        String[] paths = PathTypes.getRoots();
        for (int i = 0; i < paths.length; i++)
        {
            String root = PathTypes.toRootPath(paths[i]);
            // get the path type
            int nType = PathTypes.getPathType(root);
            pathTypeMap.put(root, new Integer(nType));
        }
    }

    private int getPathType(String path)
    {
        // HashMap iteration order is unspecified, so when nested roots both match a path, either
        // one's type may be returned.
        Iterator iterator = pathTypeMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry saveDir = (Map.Entry) iterator.next();
            String root = (String) saveDir.getKey();
            int type = ((Integer) saveDir.getValue()).intValue();
            if (path.startsWith(root) || root.startsWith(path))
            {
                return type;
            }
        }
        // 0 signals that no root matched.
        return 0;
    }

    /**
     * Delta merge
     *
     * @throws IOException
     */
    private void requestDeltaMerge() throws IOException
    {
        // Only sets with delta enabled ask for a merge; when the option is off, the user is told
        // and nothing is sent.
        if (!jobInfo.isDeltaEnabled())
        {
            return;
        }

        if (!config.getOptions().isDeltaMergeEnabled())
        {
            backupSetEvent.fireInfoEvent(messages.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
            return;
        }

        BackupSetConnection conn = config.getConnection();
        Crypto crypto = jobInfo.getCrypto();

        // The merge request carries the set's encryption key from its Crypto object.
        DeltaMergeRequest deltaMergeRequest = new DeltaMergeRequest(config, conn.getHost(), conn.getPort(),
                jobInfo.getId(), crypto.getKey());

        InputStream in = deltaMergeRequest.openStream();
        TolerantGzipInputStream rin = new TolerantGzipInputStream(in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(rin));
        try
        {
            // A single reply line is expected; anything but the OK reply is logged as a server
            // error.
            String line = reader.readLine();

            if ("<Reply><OK/></Reply>".equals(line))
            {
                return;
            }
            else
            {
                backupSetEvent.fireLogErrorEvent(messages.getMessage("BS_LOG_SERVER_ERROR", line));
            }
        }
        catch (Exception e)
        {
            backupSetEvent.fireLogErrorEvent(e.getMessage());
        }
        finally
        {
            // Closing the reader also closes the gzip stream and the network stream it wraps.
            reader.close();
        }
    }

    /**
     * Queues the update task, as a delta upload where possible, else as an upload of the entire file
     *
     * @param newerFile
     * @throws FileBackupException
     */
    public void queueUpdateTask( BackupFileLocal newerFile )
            throws FileBackupException
    {
        boolean isDeltaBlockSupported
                = config.getOptions().isDeltaBlockEnabled();

        boolean isChecksumEnabled
                = jobInfo.isChecksumEnabled();

        boolean isDeltaMergeSupported
                = config.getOptions().isDeltaMergeEnabled();

        long blockSize
                = jobInfo.getBlockSize();

        boolean isDeltaSupported = jobInfo.isDeltaEnabled(); // file level delta
        long fileSize = newerFile.getSize();

        // A delta count above -1 means the file has delta state on the server to build on.
        boolean isFileLocalDeltaMaskSet = ( newerFile.getDeltaCount() > -1 );

        // Despite its name, this is true when the file is non-empty and at least one block in
        // size, the condition for block checksums.
        boolean isDirectUploadDueToFileSizeLimit = ( fileSize >= blockSize && fileSize > 0 );

        // True when the file has reached the set's delta maximum (and the maximum is not -1) while
        // delta with merge is not available.
        boolean isDirectUploadDueToFileDeltaNumLimit = !( isDeltaSupported && isDeltaMergeSupported ) &&
                                            ( newerFile.getDeltaCount() >= jobInfo.getMaxDeltaCount() && jobInfo.getMaxDeltaCount() != -1 );

        // Example: checksums on, block size 1048576, a 5000000-byte file, delta count 3 and
        // maximum 10: the limit flag is false, the count is set and the size qualifies, so a
        // delta-block upload is chosen.
        boolean shouldPerformDeltaBlock = isChecksumEnabled && !isDirectUploadDueToFileDeltaNumLimit && isFileLocalDeltaMaskSet && isDirectUploadDueToFileSizeLimit;
        boolean shouldPerformChecksum = isChecksumEnabled && isDirectUploadDueToFileSizeLimit;
        String sourceMode = jobInfo.getSourceMode();

        // perform block check sum if client has it enabled else upload entire file.
        if( shouldPerformDeltaBlock && isDeltaBlockSupported==false )
        {
            // Delta block was wanted but is off in the options, so the file goes up whole, without
            // a checksum file, and this is logged locally and on the server.
            shouldPerformDeltaBlock = false;
            shouldPerformChecksum = false;

            String bsDeltaBlockNotEnabled = messages.getMessage( "BS_DELTA_BLOCK_NOT_ENABLED" );
            backupSetEvent.fireLogInfoEvent( bsDeltaBlockNotEnabled );
            backupSetEvent.fireLogServerInfoEvent(bsDeltaBlockNotEnabled);
        }
        else if( isChecksumEnabled && isDirectUploadDueToFileSizeLimit && isDirectUploadDueToFileDeltaNumLimit )
        {
            // Logged when the delta maximum forces a whole-file upload for a large file.
            Object[] args =
            {
                newerFile.getFullPath() , Integer.toString( jobInfo.getMaxDeltaCount() )
            };
            String bsDeltaBlockMaxLimit = messages.getMessage( "BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", args );
            backupSetEvent.fireLogInfoEvent( bsDeltaBlockMaxLimit );
            backupSetEvent.fireLogServerInfoEvent( bsDeltaBlockMaxLimit );
        }
        else if( isChecksumEnabled && isDirectUploadDueToFileSizeLimit && !isFileLocalDeltaMaskSet )
        {
            // Logged when a large file has no delta count yet (-1), so no delta block can be
            // built.
            Object[] args =
            {
                newerFile.getFullPath()
            };
            String bsDeltaBlockMaxLimit = messages.getMessage( "BS_DELTA_BLOCK_NO_CHECKSUM", args );
            backupSetEvent.fireLogInfoEvent( bsDeltaBlockMaxLimit );
            backupSetEvent.fireLogServerInfoEvent( bsDeltaBlockMaxLimit );
        }

        // The task receives a copy marked UPDATED.
        BackupFileLocal newerFile2 = new BackupFileLocal(newerFile);
        newerFile2.setOperation(FileOperationType.UPDATED);
        if ( shouldPerformDeltaBlock )
        {
            // get the name of the checksum file
            newerFile2.setChecksumFileName(jobInfo.getChecksumFile(newerFile.getLocalPath(), false).getAbsolutePath());

            // Source mode "F" is excluded from delta upload here; such files fall through to the
            // whole-file path below.
            if ( !"F".equals( sourceMode ) )
            {
                // The delta is prepared from newerFile before the task for the copy is queued.
                taskQueue.prepareDelta(newerFile);
                FileUpdateBackup task = new FileUpdateBackup( taskQueue, newerFile2, taskContext , "");
                this.taskRunner.execute(task, "[UpdateFileTask]" + newerFile2.getFullPath());

                return;
            }
        }

        // A whole-file upload of a block-sized file still names its checksum file when checksums
        // are on.
        if ( shouldPerformChecksum )
        {
            newerFile2.setChecksumFileName(jobInfo.getChecksumFile(newerFile.getLocalPath(), false).getAbsolutePath());
        }

        newerFile.setUploadMode( "F" );

        // Whole-file update task for the copy.
        FileUpdateBackup task = new FileUpdateBackup( taskQueue, newerFile2, taskContext , "");
        this.taskRunner.execute(task, "[UpdateFileTask]" + newerFile2.getFullPath());

    }
    // End of queueUpdateTask() method

    // Checks whether the object type of the file has changed
    private boolean isTypeChanged(BackupFile local, BackupFile remote)
    {
        // When the remote object type is known, the type, target path or link count differing
        // counts as a change.
        if (remote.getObjectType() != -1)
        {
            return (local.getObjectType() != remote.getObjectType())
                    || (!local.getTargetPath().equals(remote.getTargetPath()))
                    || (local.getLinkCount() != remote.getLinkCount());
        }

        // With an unknown remote type, a remote directory matches local type 0 and a remote file
        // matches local type 2; any other combination counts as a change.
        if (remote.isDirectory() && local.getObjectType() == 0)
        {
            return false;
        }

        if (remote.isFile() && local.getObjectType() == 2)
        {
            return false;
        }

        return true;
    }
    // End of isTypeChanged() method

    // Deletes the remote file and uploads the local one as new
    public boolean replaceFile(BackupFileLocal localFileAsRemote, BackupFile remoteFile)
            throws FileBackupException
    {
        // Delete remote file
        BackupFileLocal localRemoteFile = new BackupFileLocal( remoteFile );
        // The old remote object is queued for deletion before the local object is processed as a
        // new type 1 event.
        localRemoteFile.setOperation(FileOperationType.DELETED);
        FileDeleteTask task = new FileDeleteTask( taskQueue, localRemoteFile, taskContext );
        // The delete is handed to the runner, and the new upload does not wait for it.
        this.taskRunner.execute(task, "[DeleteFileTask]" + localRemoteFile.getFullPath());

        // New
        return this.processEntry( new CdpCycleContext( localFileAsRemote.getFullPath(), "", (byte) 1) );
    }
    // End of replaceFile(localFileAsRemote, remoteFile) method

    /**
     * Queues delete task for specified file
     *
     * @param file Local file to be deleted on server
     */
    public void deleteFile( BackupFileLocal file )
        throws FileBackupException
    {
        // A directory deletes its children first: each child's delete is queued through this
        // method before the directory's own delete.
        if ( file.isDirectory() )
        {
            file.setOperation(FileOperationType.DELETED);
            // if directory, get child remote objects and queue it for deletion
            try
            {
                // Lists the folder from the server for the current job.
                Vector backupList = new Vector( 10, 100 );
                new FileListCommand(config).listFiles(config, backupList, file.getFullPath(), jobInfo.getId(), backupTimeStamp, 0,
                        -1,
                        "ALL", null,
                        "ALL");

                // getChildEntries lists the folder again and links each child to this folder as
                // its parent.
                List objectList = getChildEntries( file );

                for ( int i = 0; i < objectList.size(); i++ )
                {
                    BackupFile obFile = (BackupFile)objectList.get( i );
                    // Recursion handles nested folders, so the deepest entries are queued first.
                    deleteFile( new BackupFileLocal( obFile ) );
                }
            }
            catch ( Exception e )
            {
                // A listing failure is printed, and the directory's own delete is still queued
                // below.
                e.printStackTrace();
            }
        }
        // store that this file has been deleted
        else if ( file.isFile() )
        {
            // Plain files are marked DELETED_FILE; other kinds keep whatever operation they
            // already had.
            file.setOperation(FileOperationType.DELETED_FILE);
        }

        // Reached for every kind of entry, after any child deletes.
        FileDeleteTask task = new FileDeleteTask( taskQueue, file, taskContext );
        this.taskRunner.execute(task, "[DeleteFileTask]" + file.getFullPath() );
    }
    // End of deleteFile() method

    /**
     * Get a list of the child entries of a remote folder
     *
     * @param backupFile
     * @return
     * @throws ObcCmdException
     * @throws RestoreListException
     * @throws IOException
     */
    private List getChildEntries( BackupFile backupFile )
            throws ObcCmdException, RestoreListException, IOException
    {
        FileListCommand getContentCmd = new FileListCommand( config );
        List childEntries = new ArrayList();
        // Lists the remote folder within the current job, passing "ALL" for both filter arguments.
        getContentCmd.listFiles( config, childEntries, backupFile.getFullPath(), this.jobInfo.getId(), backupTimeStamp, 0,
                    -1,
                    "ALL", null,
                    "ALL" );

        for ( int i = 0; i < childEntries.size(); i++ )
        {
            BackupFile entry = (BackupFile) childEntries.get( i );
            // Each child is linked to the folder it was listed from.
            entry.setParent(backupFile);
        }
        return childEntries;
    }

}
