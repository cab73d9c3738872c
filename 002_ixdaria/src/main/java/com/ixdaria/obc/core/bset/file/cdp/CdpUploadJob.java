package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.NotifyListener;
import com.ixdaria.afc.util.NotifyRegistry;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupLimiter;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RateLimiterImpl;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;
import com.ixdaria.obc.core.bset.file.FileBackupExpt;
import com.ixdaria.obc.core.bset.file.MoveFileTask;
import com.ixdaria.obc.core.bset.file.JobThenFileTypeComparator;
import com.ixdaria.obc.core.bset.file.NewFileTask;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.UpdateFileTask;
import com.ixdaria.obc.core.bset.file.UpdatePermissionTask;
import com.ixdaria.obc.core.bset.file.DeleteFileTask;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.BackupJobStartRequest;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.RemoteFileInfoRequest;
import com.ixdaria.obc.core.idlebkp.IdleBackupManager;
import com.ixdaria.encryptedio.MergeSetting;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.RestoreListException;
import com.ixdaria.encryptedio.BackupLog;
import com.ixdaria.encryptedio.BackupFileSource;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.backup.ShadowCopyIpcThread;
import com.ixdaria.encryptedio.DeltaMergeRequest;
import com.ixdaria.encryptedio.BackupSetSettings;
import com.ixdaria.encryptedio.FileInfoParser;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.ServerEndpoint;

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
 * Continuous data protection upload job of a backup set.
 * 
 */
public class CdpUploadJob
{
    /**
     * Comparator for the entries of the backup job.
     */
    protected final static Comparator entryComparator = new JobThenFileTypeComparator();

    /**
     * Listener registered on the backup set events of this job.
     * 
     */
    private EventListener listener = new CdpEventHandler(this);

    /**
     * Signal to indicate that the job is requested to be stop.
     */
    private volatile boolean stopRequested = false;

    /**
     * Signal gate released when the job is stopped.
     */
    private SignalGate sleeper = new SignalGate();

    /**
     * Configuration for the backup (a private copy)
     */
    public BackupContext profile;

    /**
     * Backup Set implementation class.
     */
    public BackupSet backupSet;
    
    /**
     * Event handler object for communicating backup events.
     */
    private BackupSetEvent event = new BackupSetEvent();

    /**
     * Job session object
     */
    private BackupDestination session = new BackupDestination();
    
    /**
     * Running job status
     */
    private boolean running = false;

    /**
     * Backup job name, formatted as yyyy-MM-dd-HH-mm-ss
     */
    private String backupJob = "";
    
    private File rootDir;
    
    /**
     * Message source shared by all messages of the job; the constructor, upload handlers,
     * completeJob and stopByStatus call setLanguage with the profile language before they format
     * text from it.
     */
    private ObcRes resources = BackupContext.getResources();

    /**
     * Utility to check if file/folder is readable
     */
    protected ProgressHandler accessMonitor = null;

    /**
     * Relative folder under the profile home dir; uploadRenamed looks for a "running" marker file
     * in <home>/ipc/BackupSet/<set id> and defers renames while that marker is fresh.
     */
    private final static String IPC_BACKUP_SET_DIR = "ipc" + File.separator + "BackupSet";

    /**
     * Chooses which branch isPermissionEqual takes; only the debug branch parses the permission
     * text.
     */
    private static final boolean debugEnabled = AppConfig.DEBUG; 
    
    /**
     * Single limiter passed both to the dispatcher and to every BackupSetDispatcher, so a
     * dispatcher rebuilt in upload keeps the same limiter as the first one built in startJob.
     */
    private BackupLimiter keyHolder = new RateLimiterImpl(0);
    
    /**
     * Built by startJob, which the constructor calls, so it is set before any upload; every file
     * task is created with it, and stopByStatus and interruptBySystem call stop on it.
     */
    private RequestGenerator dispatcher = null;
    
    /**
     * fileListener is registered here in startJob and unregistered in completeJob and
     * stopByStatus.
     */
    private NotifyRegistry idleMonitor = new NotifyRegistry();
    
    private NotifyListener fileListener = new CdpLogForwarder(this);
    
    /**
     * Stays null until a new or updated file throws and the shadow copy branch runs; after that
     * createFileInfo maps every native path back through it with ShadowPathToVolume.
     */
    private ShadowCopy shadowCopy = null;
    
    /**
     * Runnable run by dispatcherThread; upload replaces it with a new instance when
     * restartDispatch is set.
     */
    private BackupSetDispatcher dispatchTask;
    
    /**
     * Full remote path of the last tree sent to deleteRecursive; a later deletion of that path or
     * anything under it is not sent again, so a removed folder's child events do not repeat the
     * deletes. Empty means nothing deleted yet.
     */
    private String lastDeletedPath = "";
    /**
     * Started at minimum priority by the constructor.
     */
    private Thread jobThread;  
    
    /**
     * Millisecond time of this job; doUploadFile compares the job time of each remote record with
     * it to choose between processing and deferring an event.
     */
    private long backupJobTimeMillis = 0;
    /**
     * Job name one second before this job, used only by getPreviousRemoteFileInfo to read a path's
     * state from just before this job.
     */
    private String previousJobTime = "";
    /**
     * When set through setRestartDispatch, the next upload starts a fresh dispatcher thread, and
     * doUploadFile reports false for every event that reaches its end until that restart has
     * happened.
     */
    private boolean restartDispatch = false;
    
    /**
     * Opened in the constructor, closed by completeJob or stopByStatus.
     */
    private BackupLog jobLogger;
    /**
     * Host of the server endpoint, login name and set id joined with File.separator.
     */
    private String backupSetPath;   
    /**
     * backupSetPath plus the job name; UploadEvent skip marks are stored and checked under this
     * key, so replacing it makes older skip marks stop matching.
     */
    private String backupJobPath;
    private Thread dispatcherThread;
    /**
     * Read once in the constructor; this flag and the license flag below only pick the message
     * logged when processing a new or updated file throws.
     */
    private boolean shadowCopyEnabled = false;
    private boolean shadowCopyLicensed = false;
    
    /**
     * Reason the job was stopped.
     */
    private int stopReason = CdpUserManager.STATE_OK;
    
    /**
     * Absolute path of the directory most recently walked whole by a type-1 new-directory upload;
     * type-1 events under it that are older than uploadedDirTime are dropped. Empty means no walk
     * has finished.
     */
    private String uploadedDirPath = "";
    
    /**
     * When the walk of uploadedDirPath started; a path under it changed since then is sent again.
     */
    private long uploadedDirTime = 0;
    
    /**
     * Message key reported by completeJob, which resets it to the success key afterwards.
     */
    protected String completionCode = "BS_STOP_SUCCESS";
    
    /**
     * True means the next deferral because the machine is busy fires the info event; it then turns
     * false so later deferrals only go to ObcLog, and turns true again once the machine is idle.
     * Shared by uploads and renames.
     */
    private boolean idleWarningShown = true;
    
    /**
     * Create a new job thread.
     */
    private Thread createJobThread()
    {
        return new CdpJobThread(this, "[Thread][jobThread]");
    }

    Thread watchdogThread = null;

    /**
     * Extra roots checked by isExcluded; it is consulted only when not null.
     */
    private ArrayList excludedRoots = null;

    /**
     * When not null, uploads and renames are deferred (return false) while it reports that the
     * machine is not idle.
     */
    private IdleBackupManager idleBackup = null;

    /**
     * Server endpoint; its host is the first part of backupSetPath.
     */
    private ServerEndpoint storage = null;

    /**
     * Drive root to drive type, filled once by loadPathTypes in the constructor and read by
     * getVolumeType.
     */
    private HashMap pathTypes = new HashMap();

    /**
     * Holds the login name of the credentials, not the set name.
     */
    private String backupSetName;

    /**
     * Runs the submitted file tasks; isPending scans its task list so a path is not submitted
     * twice while a task for it is still queued.
     */
    private ConcurrencyManager taskQueue;
    
    /**
     * 
     * 
     * @param profile
     * @param backupSet
     */
    public CdpUploadJob(BackupContext profile, BackupSet backupSet)
    {
       this.backupSet = backupSet;
       // The job keeps a clone, but accessMonitor is read from the caller's profile; updateConfig
       // replaces the clone later.
       this.profile = (BackupContext)profile.clone();
       this.accessMonitor = profile != null ? profile.getAccessMonitor() : null;
       
       // setLanguage dereferences profile here, so the null check on the line above does not make
       // a null profile usable.
       resources.setLanguage(profile.getLanguage());
       
        Calendar now = Calendar.getInstance();

        // Job time is the current time rounded down to the CDP interval: with interval 15 at
        // 10:37:42 the job time is 10:30:00.000, and every event handled by this job is judged
        // against that time.
        long lJobTime = roundTimeToMinute(backupSet.getCdpInterval(), now);

        backupJob = DateFormatter.format(new Date(lJobTime), "yyyy-MM-dd-HH-mm-ss");
        // Parsing the formatted name back gives a millisecond value that matches the name to the
        // second, the same way doUploadFile parses the job names of remote records, so equal names
        // compare as equal times.
        backupJobTimeMillis = DateFormatter.parse(backupJob, "yyyy-MM-dd-HH-mm-ss").getTime();
        // The previous job is one second earlier: a job at 10:30:00 gives 10:29:59 as the name
        // used by getPreviousRemoteFileInfo.
        long lPreviousJobTime = backupJobTimeMillis - 1000;

        previousJobTime = DateFormatter.format(new Date(lPreviousJobTime), "yyyy-MM-dd-HH-mm-ss");

        backupJob = DateFormatter.format(new Date(lJobTime), "yyyy-MM-dd-HH-mm-ss");

        ClientCredentials credentials = profile.getCredentials();
        storage = profile.getServerEndpoint();
        String root = storage.getHost();
        // With host "h", login "u", set id "7" and "/" as separator this gives "h/u/7", and
        // backupJobPath then appends the job name.
        backupSetPath = root + File.separator + credentials.getLoginName() + File.separator + backupSet.getId();
        backupJobPath = backupSetPath + File.separator + backupJob;
        backupSetName = credentials.getLoginName();

        // The log is opened and startJob runs before the job thread starts, so the dispatcher,
        // listeners and job start message exist before any thread can call upload.
        jobLogger = new BackupLog(backupSet.getId(), getTodayDate(), profile);
        jobLogger.open();
        startJob();
        
        jobThread = createJobThread();
        jobThread.setPriority(Thread.MIN_PRIORITY);
        jobThread.start();

        ArrayList backupSourcePaths = backupSet.getSourcePaths();
        for (int i = 0; i < backupSourcePaths.size(); i++)
        {
            String pathWlog = (String) backupSourcePaths.get(i);

            // A source path whose root drive type is not 3 only gets a warning; the path stays in
            // the set.
            if (DriveUtil.getDriveType(getRootPath(pathWlog)) != 3)
            {
                
                event.fireLogWarnEvent(resources.getMessage("CDP_SRC_PATH_INCOMPATIBLE", pathWlog));
            }
        }

        shadowCopyEnabled = backupSet.isShadowCopyEnabled();
        shadowCopyLicensed = profile.getSettings().isShadowCopyAllowed();
        
        // Must run before the first createFileInfo, which reads the drive types through
        // getVolumeType.
        loadPathTypes();

        idleBackup = IdleBackupManager.create(backupSet, event);
        
        String tag = "[UploadCDPJobCmd.init] BackupSet=" + backupSetPath;
        
        // The default thread count is replaced only when the property constant parses as an
        // integer; on a NumberFormatException the default stays.
        int maxConcurrent = RequestGenerator.maxThreads;
        try 
        {
        	maxConcurrent = Integer.parseInt(RequestGenerator.MAX_CONCURRENT_REQUEST_PROPERTY);
        }
        catch (NumberFormatException e)
        {
        	// ignore error
        }
        taskQueue = new ConcurrencyManager(tag, maxConcurrent);
        
    }

    /**
     * Stop the upload job normally not due to user locked etc.
     */
    public void requestStop()
    {
        // Only sets the flag: loops in the upload handlers check it between items and return true,
        // but the dispatcher, listeners and log stay as they are until completeJob.
        stopRequested = true;
    }
    
    /**
     * Start upload job.
     * 
     */
    public boolean upload(UploadEvent uploadEvent)
    {
        try
        {
            // While running is true, completeJob refuses to finish the job; the finally block
            // clears it whatever happens.
            setRunning(true);

            // prepare the dispatcher for the upload
            dispatcher.init();

            // A dispatcher restart reuses the same limiter and RequestGenerator but a new task and
            // thread; it first waits, polling every two seconds, until the old thread has ended,
            // or gives up waiting once stop is requested.
            if (restartDispatch)
            {
                dispatchTask = new BackupSetDispatcher(event,
                                                          keyHolder, dispatcher);
                
                while (dispatcherThread.isAlive() && !stopRequested)
                {
                    Thread.sleep(2000);
                }
             
                dispatcherThread = new Thread(
                    dispatchTask,
                    "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
                dispatcherThread.start();
                // Cleared only after the new thread has started, so doUploadFile keeps reporting
                // false until then.
                restartDispatch = false;
            }
            
            return doUpload(uploadEvent);
        }
        catch (Throwable e)
        {
            // Any failure is logged (toString when the message is null or empty) and true is
            // returned, so a throwing event counts as finished and is not deferred.
            e.printStackTrace();

            if ("".equals(e.getMessage()) || e.getMessage() == null)
            {
                event.fireLogErrorEvent(e.toString());
            }
            else
            {
                event.fireLogErrorEvent(e.getMessage());
            }
            return true;
        }
        finally
        {
            setRunning(false);
        }
    }

    /**
     * Upload data.
     * 
     * @param uploadEvent
     *            the change to upload.
     */
    private boolean doUpload(UploadEvent uploadEvent)
    {
        // The STATE_NOT_EXIST, STATE_LOCKED and STATE_SUSPENDED stop reasons end processing here.
        if (isStopNormal() || isStopLocked() || isStopSuspended())
        {
            // A job stopped for one of these user states reports every later event as done without
            // touching the server.
            return true;
        }

        // The event was marked skipped for this job by an earlier attempt; it stays deferred while
        // backupJobPath is unchanged.
        if (uploadEvent.isSkipped(backupJobPath))
        {
            event.fireLogDebugEvent("doUpload: " + backupJobPath
                                    + " is skip");
            return false;
        }

        // A task for the same path, or for the rename target, is still queued; the event is
        // deferred instead of being submitted again.
        if (isPending(uploadEvent))
        {
            return false;
        }

        // Handle rename cases (type 4)
        if (uploadEvent.getType() == 4)
        {
            // uploadRenamed handles the type-4 event here; every other type goes straight to
            // doUploadFile.
            return uploadRenamed(uploadEvent);
        }
        else
        {
            return doUploadFile(uploadEvent);
        }
    }

    /**
     * Handle the rename cases.
     * 
     * @param uploadEvent
     */
    private boolean uploadRenamed(UploadEvent uploadEvent)
    {
        File ipcDirs = new File(profile.getHomeDir(), IPC_BACKUP_SET_DIR);
        File backupSetCDPDir = new File(ipcDirs, backupSet.getId());
        File cdpRunning = new File(backupSetCDPDir, "running");

        // A "running" marker touched within the last 300000 ms (five minutes) defers the rename
        // after a one-second wait; an older marker is ignored.
        if (cdpRunning.exists()
            && cdpRunning.lastModified() > System.currentTimeMillis() - 300000)
        {
            // The backup set is marked as running; wait one second.
            SignalGate idleSleeper = new SignalGate();
            idleSleeper.awaitSignal(1000);
            return false;
        }

        BackupFile file = null;
        String sFromPath = uploadEvent.getPath();
        String sNewPath = uploadEvent.getNewPath();

        // A rename onto the same path is handled as a plain change of that path.
        if (sFromPath.equals(sNewPath))
        {
            // renamed to the same path
            return doUploadFile(uploadEvent);
        }

        resources.setLanguage(profile.getLanguage());

        // Only a path for which isExcluded returns true is processed; any other target ends in the
        // final else, which reports the event done.
        if (isExcluded(sNewPath))
        {

            if (idleBackup != null)
            {
                // Same idle handling as in doUploadFile, sharing idleWarningShown, so one busy
                // period logs the info event once across renames and uploads.
                if (!idleBackup.isIdle())
                {
                    if (!idleWarningShown)
                    {
                        ObcLog.log("UploadCDPJobCmd",
                            "delay rename bcos not idle, without writing log:"
                                                    + sNewPath);
                    }
                    else
                    {
                        idleWarningShown = false;
                        event.fireLogInfoEvent(resources.getMessage("IDLEBKP_MACHINE_BUSY"));
                        event.fireLogDebugEvent("delay to rename:" + sNewPath);
                        ObcLog.log("UploadCDPJobCmd",
                            "delay rename bcos not idle, write log:"
                                                    + sNewPath);
                    }
                    return false;
                }
                else
                {
                    idleWarningShown = true;
                    ObcLog.log("UploadCDPJobCmd", "rename:" + sNewPath);
                }
            }

            event.fireLogDebugEvent("upload: sUploadPath " + sNewPath
                                    + " sFromPath " + sFromPath);

            try
            {
                event.fireLogDebugEvent("getRemoteInfo " + sFromPath);
                // Both the old and the new path are looked up in the current job; a null entry
                // means the server has no record, and its job name then counts as empty.
                FileEntry nodeInfo = getRemoteFileInfo(sFromPath);
                FileEntry nodeInfo2 = getRemoteFileInfo(sNewPath);

                String sBackupJob = nodeInfo == null ? "" : nodeInfo.getBackupJob();
                String sBackupJob2 = nodeInfo2 == null ? "" : nodeInfo2.getBackupJob();

                // If either path already has a record in this job, the rename waits for the next
                // job rather than changing entries this job already wrote.
                if (sBackupJob.equals(backupJob) || sBackupJob2.equals(backupJob))
                {
                    event.fireLogDebugEvent("File \""
                                            + sNewPath
                                            + "\" already in backupjob \""
                                            + backupJob
                                            + "\" will update on next backupjob");
                    return false;
                }

                if (accessMonitor != null && profile.isAccessCheckEnabled())
                {
                    accessMonitor.isAccessRead(sNewPath,
                                               backupSet.getAuthUser(),
                                               backupSet.getAuthDomain(),
                                               backupSet.getAuthPassword());
                }

                // The BackupFile built from createFileInfo is wrapped in another BackupFile before
                // its task type is set.
                NativeFile nFile = FileOps.getFileInfo(sNewPath, true);
                file = new BackupFile(createFileInfo(nFile, sNewPath));

                // A renamed directory is sent as a new directory at the new path; each child then
                // goes through uploadRenamed as its own type-4 event, with the old child path
                // built as sFromPath plus separator plus the child name.
                if (file.isDir())
                {
                    file.setTaskType(FileTaskType.NEW_DIR);

                    // send NewFileTask to save current dir
                    event.fireLogDebugEvent("doNewFile " + sNewPath);
                    NewFileTask task = new NewFileTask(dispatcher,
	                                                       file, session);

                    taskQueue.submit(task, "[NewFileTask]"
                         + file.getFullPath());

                   
                    // go through all the children and send
                    event.fireLogDebugEvent("List " + sNewPath);

                    boolean bResult = true;
                    FolderIterator itr = FolderIterator.getInstance(nFile.getAbsolutePath());                    
                    
                    // All children are processed even after one returns false; bResult only
                    // records that at least one child was deferred.
                    while (itr.hasNext())
                    {
                        // A stop request ends the walk and reports the rename done, skipping the
                        // delete of the old tree.
                        if (stopRequested)
                        {
                            return true;
                        }
                        String sChildNode = (String) itr.next();
                        File nChild = new File(nFile.getAbsolutePath(), sChildNode);

                        String sChildFromPath =
                                    sFromPath + File.separator + nChild.getName();

                        event.fireLogDebugEvent("childfromPath "
                                                + sChildFromPath);

                        if (stopRequested)
                        {
                            return true;
                        }

                        UploadEvent childUploadEvent = new UploadEvent(
                                sChildFromPath,
                                nChild.getAbsolutePath(), (byte) 4);

                        if (!uploadRenamed(childUploadEvent))
                        {
                            bResult = false;
                        }
                    }

                    // delete the old tree
                    if (nodeInfo != null)
                    {
                        file = new BackupFile(nodeInfo);
                        file.setTaskType(FileTaskType.DELETE);

                        DeleteFileTask deleteFile = new DeleteFileTask(
                            dispatcher, file, session);

                        taskQueue.submit(deleteFile,
                            "[DeleteFileTask]" + file.getFullPath());

                    }
                    return bResult;
                }
                else
                {
                    // With no remote record of the old path there is nothing to move, so the new
                    // path is uploaded as a type-1 new-file event.
                    if (nodeInfo == null)
                    {
                        if (stopRequested)
                        {
                            return true;
                        }
                        return doUploadFile(new UploadEvent(sNewPath, "",
                            (byte) 1));
                    }
                    else
                    {
                        long nTime = Long.parseLong(file.getLastModified());
                        long nTime2 = Long.parseLong(nodeInfo.getLastModified());

                        // Same modification time and same actual size on both sides means the
                        // content has not changed, so the server copy is moved instead of uploaded
                        // again.
                        if (nTime2 == nTime
                                && nodeInfo.getActualOrgFileSize().equals(
                                    file.getActualOrgFileSize()))
                        {
                            event.fireLogDebugEvent("doMovedFiles "
                                                    + sFromPath + " to " + sNewPath);

                            if (stopRequested)
                            {
                                return true;
                            }

                            // The move task carries the new path as full path and the old path as
                            // its file.
                            BackupFile moveFile = new BackupFile(file);
                            moveFile.setFullPath(sNewPath);
                            moveFile.setFile(new File(sFromPath));
                            moveFile.setTaskType(FileTaskType.MOVE);

                            MoveFileTask task = new MoveFileTask(dispatcher,
                                                                     moveFile, session);

                            taskQueue.submit(task, "[MoveFileTask]" + moveFile.getFullPath());

                        }
                        else
                        {
                            // The new path is uploaded as a type-1 event and the old path deleted
                            // as a type-2 event. If either one asks to be retried, the original
                            // rename event is marked skipped for this job and reported as not done.
                            boolean bUploadNew = doUploadFile(new UploadEvent(sNewPath, "",
                                    (byte) 1));
                            boolean bUploadPrevious = doUploadFile(new UploadEvent(sFromPath, "",
                                    (byte) 2));

                            if (bUploadNew && bUploadPrevious)
                            {
                                return true;
                            }

                            uploadEvent.markSkipped(backupJobPath);

                            return false;
                        }

                        // Reached after a move task has been queued.
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                // A failure is logged (toString when the message is null or empty) and the rename
                // reports done, so it is not deferred.
                if ("".equals(e.getMessage()) || e.getMessage() == null)
                {
                    event.fireLogErrorEvent("Cannot upload "
                                            + sNewPath + " Reason= "
                                            + e.toString());
                }
                else
                {
                    event.fireLogErrorEvent("Cannot upload "
                                            + sNewPath + " Reason= "
                                            + e.getMessage());
                }
                return true;
            }
        }
        else
        {
            // for files sync to cdp Root
            return true;
        }
    }

    /**
     * do CDP upload.
     * 
     * @param uploadEvent
     *            the change to upload.
     */
    private boolean doUploadFile(UploadEvent uploadEvent)
    {
        // check the file is belong to cdpPath
        resources.setLanguage(profile.getLanguage());

        String sNewPath = uploadEvent.getPath();
        String sUploadPath = sNewPath;
        
        // isExcluded returning false ends here with true; only paths for which it returns true are
        // uploaded.
        if (!isExcluded(sNewPath))
        {
            return true;
        }

        
        // Example: after a walk of "/d" that started at time T, a type-1 event for "/d/a" whose
        // file was last modified before T is dropped, while "/dx" is not matched because the
        // prefix test includes the separator, and a file changed after T is uploaded again.
        if (uploadEvent.getType() == 1)
        {
            // Only type-1 events are skipped when they fall under the directory that was last
            // uploaded whole, because that walk already queued them.
            if (!"".equals(uploadedDirPath) && (sNewPath.equals(uploadedDirPath)
                    || sNewPath.startsWith(uploadedDirPath + File.separator))
                    && new File(sNewPath).lastModified() < uploadedDirTime)
            {
                // already uploaded together with its parent directory
                event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='"
                                        + sNewPath
                                        + "' is already upload by upload dir "
                                        + uploadedDirPath);
    
                return true;
            }
        }
        
        // Busy machine: the event is deferred; the info event is fired only for the first deferral
        // of a busy period, later ones are logged to ObcLog alone.
        if (idleBackup != null)
        {
            if (!idleBackup.isIdle())
            {
                if (!idleWarningShown)
                {
                    ObcLog.log("UploadCDPJobCmd",
                        "delay upload bcos not idle, without writing log:"
                                                + sNewPath);
                }
                else
                {
                    idleWarningShown = false;
                    event.fireLogInfoEvent(resources.getMessage("IDLEBKP_MACHINE_BUSY"));
                    event.fireLogDebugEvent("delay to upload:" + sNewPath);
                    ObcLog.log("UploadCDPJobCmd",
                        "delay upload bcos not idle, write log:"
                                                + sNewPath);
                }
                return false;
            }
            else
            {
                idleWarningShown = true;
                ObcLog.log("UploadCDPJobCmd", "upload:" + sNewPath);
            }
        }
        
        event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='"
                                + sNewPath
                                + "' is selected to be backed up by CDP. Type="
                                + uploadEvent.getType());

        try
        {
            File nFile = new File(sUploadPath);

            // The remote record is read before the local existence check because the deletion
            // branch needs its job time and full path.
            FileEntry remoteFileInfo = getRemoteFileInfo(sUploadPath);

            // Check if file exists
            if (!FileOps.exists(nFile))
            {
                event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='"
                                        + sUploadPath + "'does not exist");
                
                // A missing path is a deletion only for type-2 events; any other type is reported
                // with an info message and treated as done.
                if (uploadEvent.getType() != 2)
                {                       
                    event.fireLogInfoEvent(resources.getMessage("CDP_FILE_CHANGE_DOES_NOT_EXIST", nFile.getAbsolutePath()));
                    return true;
                }
                else
                {
                    if (remoteFileInfo != null)
                    {
                        long nTime = DateFormatter.parse(
                            remoteFileInfo.getBackupJob(),
                            "yyyy-MM-dd-HH-mm-ss").getTime();

                        // A remote record from this job or a later one must not be deleted now;
                        // the event is marked skipped and deferred to the next job.
                        if (nTime >= this.backupJobTimeMillis)
                        {
                            event.fireLogDebugEvent("File \""
                                                    + nFile.getAbsolutePath()
                                                    + "\" already in backupjob \""
                                                    + backupJob
                                                    + "\" will Delete on next backupjob");
    
                            uploadEvent.markSkipped(backupJobPath);
    
                            return false;
                        }
    
                        event.fireLogDebugEvent("doDeletedFile "
                                                + remoteFileInfo.getFullPath());
    
                        if (stopRequested)
                        {
                            return true;
                        }
    
                        // Example: once "/d" has been deleted, deletion events for "/d" or "/d/x"
                        // are dropped, but "/dx" is still deleted.
                        if ("".equals(lastDeletedPath)
                                || !(remoteFileInfo.getFullPath().equals(lastDeletedPath)
                                        || remoteFileInfo.getFullPath().startsWith(lastDeletedPath + File.separator)))
                        {
                            deleteRecursive(new BackupFile(remoteFileInfo));
    
                            lastDeletedPath = remoteFileInfo.getFullPath();
                        }
                    }
                    else
                    {
                        // Missing locally and unknown on the server: nothing to delete, and the
                        // event counts as done.
                        event.fireLogDebugEvent("File not exist and doUnchangeFile "
                                                + nFile.getAbsolutePath());
                    }
                }
            }
            else
            {
                FileEntry previousState = null;
    
                if (accessMonitor != null && profile.isAccessCheckEnabled())
                {
                    accessMonitor.isAccessRead(sNewPath,
                                               backupSet.getAuthUser(),
                                               backupSet.getAuthDomain(),
                                               backupSet.getAuthPassword());
                }
    
                NativeFile nativeFile = FileOps.getFileInfo(sUploadPath, true);
    
                // The file vanished between the existence check and the native lookup; the event
                // counts as done.
                if (nativeFile == null)
                {
                    event.fireLogDebugEvent("File sUploadPath "
                                            + sUploadPath + " does not exist.");
                    return true;
                }
    
                event.fireLogDebugEvent("nFile sUploadPath "
                                        + sUploadPath + " type "
                                        + nativeFile.getLinkType());
    
                BackupFile file = createFileInfo(nativeFile, sUploadPath);
    
                String sPermision = file.getFilePermission();
    
                if (remoteFileInfo == null)
                {
                    event.fireLogDebugEvent("doNewFile " + sNewPath);
    
                    try
                    {
                        if (stopRequested)
                        {
                            return true;
                        }
    
                        // The reference file is set only when delta blocks are allowed, segmenting
                        // is on and the size is strictly above the segment size: with segment size
                        // 100, size 150 gets a reference file and size 100 does not.
                        boolean bEnalbleBkpDedup = profile.getSettings().isDeltaBlockAllowed();
                        boolean bEnableSegment = backupSet.isSegmentEnabled();
                        long lSegmentSize = backupSet.getSegmentSize();
    
                        if (file.isDir())
                        {
                            file.setTaskType(FileTaskType.NEW_DIR);
                        }
                        else if (file.isFile())
                        {
                            file.setTaskType(FileTaskType.NEW_FILE);
    
                            if (bEnableSegment)
                            {
                                long fileSize = file.getFileSize();
                                boolean bOverSize = fileSize > lSegmentSize
                                                    && fileSize > 0;
                                boolean bSegmentFile = bEnalbleBkpDedup
                                                && bEnableSegment
                                                && bOverSize;
                                if (bSegmentFile)
                                {
                                    String sRefFile = backupSet.getRefFile(file.getName(), false)
                                        .getAbsolutePath();
    
                                    file.setRefFile(sRefFile);
                                }
                            }
                        }
    
                        // Create new item
                        NewFileTask newFileTask = new NewFileTask(
                            dispatcher, file, session);
    
                        taskQueue.submit(newFileTask,
                            "[NewFileTask]" + file.getFullPath());
    
                        // A file system object is sent as its own entry; its target is never
                        // walked.
                        if (file.isFileSystemObject())
                        {
                            // skip all processing for shell object type file.
                            return true;
                        }
                        else if (file.isDir()
                                && uploadEvent.getType() == 1)
                        {
                            // walkStart is taken before listing, so a child changed while the walk
                            // runs is newer than uploadedDirTime and is uploaded again by its own
                            // event.
                            boolean bResult = true;
                            long walkStart = System.currentTimeMillis();
                            FolderIterator itr = FolderIterator.getInstance(nativeFile.getAbsolutePath());
                            
                            while (itr.hasNext())
                            {
                                // A stop request leaves uploadedDirPath unchanged, so the children
                                // of an unfinished walk are not treated as uploaded.
                                if (stopRequested)
                                {
                                    return true;
                                }
    
                                String sChildNode = (String) itr.next();
                                String sChildPath = nativeFile.getAbsolutePath()
                                                    + File.separator + sChildNode;
    
                                event.fireLogDebugEvent("childPath "
                                                        + sChildPath);
    
                                if (stopRequested)
                                {
                                    return true;
                                }
    
                                // Children go through doUploadFile as type-1 events, so nested new
                                // directories are walked too; a deferred child makes the whole
                                // walk report false but does not stop it.
                                if (!doUploadFile(new UploadEvent(sChildPath, "",
                                                                  (byte) 1)))
                                {
                                    bResult = false;
                                }
                            }
    
                            // Set only after the whole walk has queued its children; later type-1
                            // events under this path that are older than walkStart are dropped.
                            uploadedDirPath = nativeFile.getAbsolutePath();
                            uploadedDirTime = walkStart;
    
                            return bResult;
                        }
                    }
                    catch (Exception e)
                    {
                        // Processing the new file threw; unless shadow copy is supported, enabled
                        // and licensed, the cause is logged and the event still counts as done.
                        if (!AppConfig.SHADOW_COPY_SUPPORTED)
                        {
                            event.fireLogInfoEvent(resources.getMessage("SC_OS_NOT_SUPPORT"));
    
                            String message = resources.getMessage(
                                    "BS_PROCESS_NEW_FILE_ERROR", sNewPath, e.getMessage());
                            event.fireLogErrorEvent(message);
                        }
                        else if (!shadowCopyEnabled)
                        {
                            event.fireLogInfoEvent(resources.getMessage("SC_NOT_ENABLE"));
    
                            String message = resources.getMessage(
                                    "BS_PROCESS_NEW_FILE_ERROR", sNewPath, e.getMessage());
                            event.fireLogErrorEvent(message);
                        }
                        else if (!shadowCopyLicensed)
                        {
                            event.fireLogInfoEvent(resources.getMessage("SC_PAID_TO_ENABLE"));
    
                            String message = resources.getMessage(
                                    "BS_PROCESS_NEW_FILE_ERROR", sNewPath, e.getMessage());
                            event.fireLogErrorEvent(message);
                        }
                        else
                        {
                            // The ShadowCopy is kept in the field, so from now on createFileInfo
                            // maps paths through it.
                            shadowCopy = new ShadowCopy(event);
    
                            File ipcDirs = new File(profile.getHomeDir(), "ipc" + File.separator + "ShadowCopy");
                            File shadowCopyStatus = new File(ipcDirs, "running");
                            
                            if (ShadowCopy.libraryLoaded)
                            {
                                ShadowCopyIpcThread ipcThread = null;
                                long sTime = System.currentTimeMillis();
    
                                ArrayList volumlist = new ArrayList();
                                // At most one volume is found; with none, no copy is attempted and
                                // nothing further is logged.
                                volumlist = getVolumesForPath(sNewPath);
    
                                if (volumlist.size() != 0)
                                {
                                    while (true)
                                    {
                                        // Waiting for another snapshot gives up after 600000 ms
                                        // (ten minutes), logging the original error and treating
                                        // the event as done.
                                        if (System.currentTimeMillis() - sTime > 600000)
                                        {
                                            String message = resources.getMessage(
                                                    "BS_PROCESS_NEW_FILE_ERROR", sNewPath, e.getMessage());
                                            event.fireLogErrorEvent(message);
                                            return true;
                                        }
                                        
                                        // Another process touched the shadow copy "running" marker
                                        // within the last five minutes; wait 60 seconds and check
                                        // again.
                                        if (shadowCopyStatus.exists() && shadowCopyStatus.lastModified() > System.currentTimeMillis() - 300000)
                                        {
                                            event.fireLogInfoEvent(resources.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                            event.fireLogInfoEvent(resources.getMessage("SC_WAITING"));

                                            SignalGate idleSleeper = new SignalGate();
                                            idleSleeper.awaitSignal(60000);
                                            continue;
                                        }
                                        break;
                                    }
    
                                    // The IPC thread is started before the snapshot is taken and
                                    // shut down in the finally block whether the copy succeeds or
                                    // not.
                                    ipcThread = new ShadowCopyIpcThread(
                                                                            profile, event);
                                    ipcThread.start();
                                    
                                    event.fireStartSnapShotEvent("");
    
                                    try
                                    {
                                        shadowCopy.getVolumeShadowName(volumlist,
                                                    ObcLog.DEBUG);

                                        // The copy keeps the local full path but reads from the
                                        // shadow volume path, with its size taken from the live
                                        // file.
                                        long nLen = new File(sNewPath).length();
                                        BackupFile child = new BackupFile(file);
                                        child.setFileSize(nLen);
                                        child.setFile(new File(shadowCopy
                                            .VolumeToShadowPath(sNewPath)));
    
                                        if (stopRequested)
                                        {
                                            return true;
                                        }
    
                                        child.setTaskType(FileTaskType.NEW_FILE);
    
                                        NewFileTask newFileTask = new NewFileTask(dispatcher,
                                                                      child, session);
    
                                        taskQueue.submit(newFileTask,
                                            "[NewFileTask]" + child.getFullPath());
                                    }
                                    catch (Exception ex3)
                                    {
                                        String message = resources.getMessage(
                                                "BS_PROCESS_NEW_FILE_ERROR", sNewPath, ex3.getMessage());
                                        event.fireLogErrorEvent(message);
                                    }
                                    finally
                                    {
                                        // Marks the backup as finished only when a snapshot was
                                        // created, so it can be released.
                                        if (shadowCopy != null
                                            && shadowCopy
                                                .IsSnapShotCreated())
                                        {
                                            shadowCopy
                                                .SetBackupfinish(true);
                                        }
    
                                        ipcThread.shutdown();
                                    }
                                 }
                            }
                        }
                    }
                }
                else
                {
                    // bSameJob means the server record was written by this job; bNewerJob means a
                    // later job already wrote it.
                    long nTime = DateFormatter.parse(
                        remoteFileInfo.getBackupJob(),
                        "yyyy-MM-dd-HH-mm-ss").getTime();
    
                    boolean bSameJob = nTime == backupJobTimeMillis;
                    boolean bNewerJob = nTime > backupJobTimeMillis;
    
                    if (isTypeChanged(file, remoteFileInfo))
                    {
                        // A type change with a record from this or a later job is deferred;
                        // otherwise the old entry is deleted and the path uploaded again.
                        if (bSameJob || bNewerJob)
                        {
                            uploadEvent.markSkipped(backupJobPath);
    
                            return false;
                        }
                        event.fireLogDebugEvent("Type Change from remoteFile:"
                                                + remoteFileInfo.getFileSystemObjectType()
                                                + " to "
                                                + file.getFileSystemObjectType());
                        // delete old item and create new one.
                        return replaceRemoteFile(file, remoteFileInfo);
                    }
    
                    if (!isContentChanged(file, remoteFileInfo))
                    {
                        // Neither content nor permission changed; nothing is sent.
                        if (isPermissionEqual(file, remoteFileInfo))
                        {
                            event.fireLogDebugEvent("File exist and doUnchangeFile "
                                                    + nFile.getAbsolutePath());
                            return true;
                        }
    
                        // A permission change to an entry this job already wrote is deferred to
                        // the next job.
                        if (bSameJob)
                        {
                            // already in this backup job, wait until the next
                            // job time
                            event.fireLogDebugEvent("doUpdatePermission "
                                                    + sNewPath);
                            event.fireLogDebugEvent("doUpdatePermission: "
                                                    + remoteFileInfo.getFilePermission()
                                                    + " to " + sPermision);
    
                            uploadEvent.markSkipped(backupJobPath);
    
                            return false;
                        }
    
                        event.fireLogDebugEvent("doUpdatePermission "
                                                + sNewPath);
    
                        if (stopRequested)
                        {
                            return true;
                        }
    
                        // the content is unchanged, only update the permission
                        file.setTaskType(FileTaskType.UPDATE_PERMISSION);
    
                        UpdatePermissionTask updatePermissionTask = new UpdatePermissionTask(
                            dispatcher, file, session);
    
                        taskQueue.submit(updatePermissionTask,
                            "[UpdatePermissionTask]" + file.getFullPath());
    
                    }
                    else
                    {
                        // The remote record's last-modified value is compared with the current
                        // time: with a 10-minute minimum (600000 ms), a CDP record whose file time
                        // is 3 minutes old drops this change, and the event still counts as done.
                        long nOldJobTime = Long.parseLong(remoteFileInfo.getLastModified());
                        long nCurJobTime = System.currentTimeMillis();
    
                        long nMinUpdate = getMinUpdateInterval();
    
                        if (nCurJobTime - nOldJobTime < nMinUpdate)
                        {
                            if (remoteFileInfo.getCdp())
                            {
                                event.fireLogDebugEvent("File \""
                                                        + nFile.getAbsolutePath()
                                                        + "\" is updated too frequently. "
                                                        + "The minimum interval for update file within this job is \""
                                                        + nMinUpdate
                                                        + "\"ms. This file would not backup.");
    
                                return true;
                            }
                        }
    
                        // A later job already holds this file, so the change is deferred instead
                        // of being written into an older job.
                        if (bNewerJob)
                        {
                            event.fireLogDebugEvent("File \""
                                                    + nFile.getAbsolutePath()
                                                    + "\" has an updated backup job on Server\""
                                                    + remoteFileInfo.getBackupJob() + "\". "
                                                    + "Backup of this file has been delayed.");
    
                            uploadEvent.markSkipped(backupJobPath);
    
                            return false;
                        }
    
                        // keep the backup job state of the remote file
                        file.setBackupJob(remoteFileInfo.getBackupJob());
                        file.setFullBackupJob(remoteFileInfo.getFullBackupJob());
                        file.setDeltaBlockSize(remoteFileInfo.getDeltaBlockSize());
                        file.setNumOfDeltaMade(remoteFileInfo.getNumOfDeltaMade());
                        file.setFullBackupFileSize(remoteFileInfo.getFullBackupFileSize());
                        file.setCrypto(remoteFileInfo.getCrypto());
    
                        // This job already holds the file, so the chain is taken from the state
                        // one second before the job; when no such record exists the values from
                        // the current record stay.
                        if (bSameJob)
                        {
                            // already uploaded in this job; take the state of
                            // the previous job
                            file.setType(remoteFileInfo.getType());
                            previousState = getPreviousRemoteFileInfo(sUploadPath);
                            if (previousState != null)
                            {
                                file.setBackupJob(previousState.getBackupJob());
                                file.setFullBackupJob(previousState.getFullBackupJob());
                                file.setDeltaBlockSize(previousState.getDeltaBlockSize());
                                file.setNumOfDeltaMade(previousState.getNumOfDeltaMade());
                                file.setFullBackupFileSize(previousState.getFullBackupFileSize());
                                file.setCrypto(previousState.getCrypto());
                            }
                        }
    
                        ObcLog.logDebug("doUpdatedFile=" + file.getFullPath()
                                 + ", BackupJob=" + file.getBackupJob()
                                 + ", FullBackupJob=" + file.getFullBackupJob()
                                 + ", Type=" + file.getType());
    
                        try
                        {   
                            if (stopRequested)
                            {
                                return true;
                            }

                            updateFile(file, bSameJob);
                        }
                        catch (Exception e)
                        {
                            if (!AppConfig.SHADOW_COPY_SUPPORTED)
                            {
                                event.fireLogInfoEvent(resources.getMessage("SC_OS_NOT_SUPPORT"));
    
                                String message = resources.getMessage(
                                        "BS_PROCESS_UPDATED_FILE_ERROR", sNewPath, e.getMessage());
                                event.fireLogErrorEvent(message);
                            }
                            else if (!shadowCopyEnabled)
                            {
                                event.fireLogInfoEvent(resources.getMessage("SC_NOT_ENABLE"));
    
                                String message = resources.getMessage(
                                        "BS_PROCESS_UPDATED_FILE_ERROR", sNewPath, e.getMessage());
                                event.fireLogErrorEvent(message);
                            }
                            else if (!shadowCopyLicensed)
                            {
                                event.fireLogInfoEvent(resources.getMessage("SC_PAID_TO_ENABLE"));
    
                                String message = resources.getMessage(
                                        "BS_PROCESS_UPDATED_FILE_ERROR", sNewPath, e.getMessage());
                                event.fireLogErrorEvent(message);
                            }
                            else
                            {
                                shadowCopy = new ShadowCopy(event);
    
                                File ipcDirs = new File(profile.getHomeDir(), "ipc" + File.separator + "ShadowCopy");
                                File shadowCopyStatus = new File(ipcDirs, "running");
                                
                                if (ShadowCopy.libraryLoaded)
                                {
                                    ShadowCopyIpcThread ipcThread = null;
                                    long sTime = System.currentTimeMillis();
    
                                    ArrayList volumlist = new ArrayList();
                                    volumlist = getVolumesForPath(sNewPath);
    
                                    if (volumlist.size() != 0)
                                    {
                                        while (true)
                                        {
                                            if (System.currentTimeMillis() - sTime > 600000)
                                            {
                                                String message = resources.getMessage(
                                                        "BS_PROCESS_UPDATED_FILE_ERROR", sNewPath, e.getMessage());
                                                event.fireLogErrorEvent(message);
                                                return true;
                                            }
                                            
                                            // Another snapshot is in progress according to the
                                            // marker; wait 60 seconds and check again, up to the
                                            // ten-minute limit above.
                                            if (shadowCopyStatus.exists() && shadowCopyStatus.lastModified() > System.currentTimeMillis() - 300000)
                                            {
                                                event.fireLogInfoEvent(resources.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
                                                event.fireLogInfoEvent(resources.getMessage("SC_WAITING"));

                                                SignalGate idleSleeper = new SignalGate();
                                                idleSleeper.awaitSignal(60000);
                                                continue;
                                            }
                                            break;
                                        }
    
                                        ipcThread = new ShadowCopyIpcThread(
                                                profile, event);
                                        ipcThread.start();
                                        event.fireStartSnapShotEvent("");
    
                                        try
                                        {
                                            shadowCopy.getVolumeShadowName(volumlist,
                                                        ObcLog.DEBUG);

                                            long nLen = new File(sNewPath).length();
                                            file.setFileSize(nLen);
                                            file.setFile(new File(
                                                    shadowCopy
                                                        .VolumeToShadowPath(sNewPath)));
    
                                            if (stopRequested)
                                            {
                                                return true;
                                            }
    
                                            updateFile(file, bSameJob);
    
                                        }
                                        catch (IOException ex)
                                        {
                                            String message = resources.getMessage(
                                                    "BS_PROCESS_UPDATED_FILE_ERROR", sNewPath, ex.getMessage());
                                            event.fireLogErrorEvent(message);
                                        }
                                        finally
                                        {
                                            if (shadowCopy != null
                                                    && shadowCopy.IsSnapShotCreated())
                                            {
                                                shadowCopy
                                                        .SetBackupfinish(true);
                                            }
    
                                            ipcThread.shutdown();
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
            // Any other failure is logged and the event counts as done, unless a dispatcher
            // restart is pending.
            String message = "[UploadCDPJobCmd.doUploadFile] Cannot upload '"
                             + sNewPath + "' Reason:" + e.getMessage();
            event.fireLogErrorEvent(message);
            e.printStackTrace();
        }

       // Every event that reaches this point, including after an error, reports false while a
       // dispatcher restart is pending.
       if (restartDispatch)
       {
          // retry later while the dispatcher is restarted
          return false;
       }
       
       return true;
    }

    public synchronized boolean isRunning()
    {
        // Synchronized like completeJob, so the check there and the flag set by upload do not
        // interleave.
        return running;
    }

    public synchronized void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * Completes this CDP upload job if it is not running: requests the delta merge, logs the end of the backup job and
     * removes the listeners.
     */
    public synchronized boolean completeJob()
    {
    	// While an upload is running nothing is done and false is returned, so the caller can try
    	// again after the upload ends.
    	if (!isRunning())
    	{
    		try
    		{
    			try
    			{
    				// A failed merge request is logged and the job still ends; the end-of-job log
    				// is sent next either way.
    				requestDeltaMerge();
    			}
    			catch (IOException e)
    			{
    				event.fireLogErrorEvent(e.getMessage());
    			}
    			logEndBackup();
    			
    			resources.setLanguage(profile.getLanguage());
    			event.fireNoMoreRequestEvent("");
    			// Reports the completion key, the success key unless something replaced it.
    			event.fireCompletedEvent(resources.getMessage(completionCode));
    			
    			event.fireLogDebugEvent("End BackupJob " + backupJob);
    			
    			completionCode = "BS_STOP_SUCCESS";
    			
    			// After this no events reach the job's listener and stopRequested stays set, so
    			// later uploads stop at their next stop check.
    			idleMonitor.unregister(fileListener);
    			event.removeListener(listener);
    			stopRequested = true;
    			
    			if (jobLogger != null)
    			{
    				jobLogger.close();
    			}
    		}
    		catch (Exception e)
    		{
    			// nothing to handle here
    		}
    		
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * This function starts and initializes the Dispatch job. It needs to be called before uploading any file to the
     * destination.
     */
    private synchronized void startJob()
    {
        // Clears a stop request left from earlier and registers the listeners before the
        // dispatcher starts.
        stopRequested = false;
        event.addListener(listener);
        idleMonitor.register(fileListener);
        // session gives the id sent with every request and task of this job; the dispatcher gets
        // its own separate BackupDestination.
        session = new BackupDestination();

        dispatcher = new RequestGenerator(
                event, backupSet, backupJob, keyHolder, new BackupDestination(),
                profile, backupSet.getBackupType());

        dispatchTask = new BackupSetDispatcher(event,
                                                      keyHolder, dispatcher);

        dispatcherThread = new Thread(
            dispatchTask,
            "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");

        // The dispatcher thread runs from here on; upload replaces it only through
        // restartDispatch.
        dispatcherThread.start();
        
        if (accessMonitor != null)
        {
            accessMonitor.enableBackupPrivilege();
        }

        String sProperty = AppConfig.PRODUCT_NAME;
        sProperty += " (";
        sProperty += AppConfig.getBuildInfo();
        sProperty += ")";

        String sCommand = BackupContext.getProductInfo().getMessageKey();
        
        String message = resources.getMessage(sCommand, sProperty, "6.9.0.0");
        
        event.fireLogHideInfoEvent(message);
        event.fireLogServerInfoEvent(message);

        // Fires the start event before the start message is sent to the server.
        event.fireStartBackupEvent("");

        sendJobStart();

        event.fireLogDebugEvent("Create job " + backupJob);
    }

    /**
     * Sends the start message of this CDP job to the server. Any error is ignored.
     */
    private void sendJobStart()
    {
        try
        {
            // The credentials' login name and password go into the first two arguments of the
            // request, whatever the local names say.
            ClientCredentials credentials = profile.getCredentials();
            
            String SoftwareVersion = credentials.getLoginName();
            String UserName = credentials.getLoginPassword();
            
            BackupJobStartRequest headerMessage = new BackupJobStartRequest(
                    SoftwareVersion, UserName, backupSet
                        .getId(), backupJob, session.getId(), profile);

            InputStream instream = headerMessage.send();

            try
            {
                BufferedReader buf = new BufferedReader(
                    new InputStreamReader(instream));

                try
                {
                    // Only a first line that exactly matches the OK reply counts as success. Any
                    // other reply, or an error reaching the server, is logged.
                    String reply = buf.readLine();
                    // Only a first line that is exactly the OK reply returns quietly; anything
                    // else, including a null line at end of stream, is thrown and logged below.
                    if ("<Reply><OK/></Reply>".equals(reply))
                    {
                        return;
                    }
                    else
                    {
                        throw new Exception(reply);
                    }
                }
                finally
                {
                    // The reader is closed before the underlying stream; both finally blocks run
                    // even when the reply is thrown.
                    buf.close();

                }
            }
            finally
            {
                instream.close();
            }
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent("[UploadCDPJobCmd.sendJobStart] Cannot start backup job '"
                                    + backupJob + "' Reason:" + e.toString());
        }
    }

    private void logEndBackup()
    {
        // The end message takes the login name and password from the settings, not from the
        // credentials used by the other requests.
        BackupSetSettings backupSettings = profile.getSettings();
        
        String SoftwareVersion = backupSettings.getLoginName();
        String UserName = backupSettings.getLoginPassword();
        String BackupSetId = backupSet.getId();
        
        try
        {
            EndBackup.CDPFile endbackup = new EndBackup.CDPFile(
                    SoftwareVersion, UserName, BackupSetId, backupJob, session.getId(), completionCode, profile);
            endbackup.log(event);
            
            // The set's last backup time is updated only when the end log did not throw.
            backupSet.setLastBackupTime(System.currentTimeMillis());
        }
        catch (Exception e)
        {
            String message = "[BackupSetCmd.doEndBackup]: Error logging end to server. Exception = '"
                    + e.getMessage() + "'";
            event.fireLogErrorEvent(message);
        }
    }
    
    /**
     * Asks the server for the record of path in the current job; callers read a null result as "no
     * remote record". A null response stream becomes an IOException.
     */
    public FileEntry getRemoteFileInfo(String path)
                    throws IOException, ParserConfigurationException, SAXException
    {
        FileInfoParser fiParser = new FileInfoParser();
        InputStream instream;

        ClientCredentials credentials = profile.getCredentials();
        
        String SoftwareVersion = credentials.getLoginName();
        String UserName = credentials.getLoginPassword();
        
        RemoteFileInfoRequest headerMessage = new RemoteFileInfoRequest(SoftwareVersion,
                UserName, backupSet.getId(), backupJob, session.getId(), profile, path);

        instream = headerMessage.send();

        if (instream == null)
        {
            throw new IOException("Host not found");
        }

        try
        {
            // The response is parsed through a ChecksumInputStream; the wrapper is what the
            // finally block closes.
            instream = new ChecksumInputStream(instream);

            fiParser.parse(instream);
        }
        catch (SAXException ex)
        {
            // The three user-state errors fire the matching stop event and do not throw, so the
            // parser's entry is returned anyway; any other SAXException is rethrown.
            if (ex.getMessage().equals("USER_NOT_EXIST"))
            {
                event.fireStopByDeleteUserEvent(resources.getMessage(ex.getMessage()));
            }
            else if (ex.getMessage().equals("USER_LOCKED"))
            {
                event.fireStopByLockUserEvent(resources.getMessage(ex.getMessage()));
            }
            else if (ex.getMessage().equals("USER_SUSPENDED"))
            {
                event.fireStopByUserSuspendedEvent(resources.getMessage(ex.getMessage()));
            }
            else
                throw ex;
        }
        finally
        {
            instream.close();
        }
        return fiParser.getFileEntry();
    }

    /**
     * Same lookup as getRemoteFileInfo, but in the job one second before this one; doUploadFile
     * uses it only when this job already holds the file.
     */
    public FileEntry getPreviousRemoteFileInfo(String path)
                    throws IOException, ParserConfigurationException, SAXException
    {

        FileInfoParser fiParser = new FileInfoParser();
        InputStream instream;

        ClientCredentials credentials = profile.getCredentials();
        
        String SoftwareVersion = credentials.getLoginName();
        String UserName = credentials.getLoginPassword();
        
        RemoteFileInfoRequest headerMessage = new RemoteFileInfoRequest(SoftwareVersion,
                UserName, backupSet.getId(), previousJobTime, session.getId(), profile, path);

        instream = headerMessage.send();

        if (instream == null)
        {
            throw new IOException("Host not found");
        }

        try
        {
            instream = new ChecksumInputStream(instream);

            fiParser.parse(instream);
        }
        catch (SAXException ex)
        {
            if (ex.getMessage().equals("USER_NOT_EXIST"))
            {
                event.fireStopByDeleteUserEvent(resources.getMessage(ex.getMessage()));
            }
            else if (ex.getMessage().equals("USER_LOCKED"))
            {
                event.fireStopByLockUserEvent(resources.getMessage(ex.getMessage()));
            }
            else if (ex.getMessage().equals("USER_SUSPENDED"))
            {
                event.fireStopByUserSuspendedEvent(resources.getMessage(ex.getMessage()));
            }
            else
                throw ex;

        }
        finally
        {
            instream.close();
        }
        return fiParser.getFileEntry();
    }
    
    /**
     * @return the backupSet
     */
    public BackupSet getBackupSet()
    {
    
        return backupSet;
    }
    
    /**
     * Stop this CDP upload job because of the given user state.
     */
    public void stopByStatus(int state)
    {
        // Releases idle backup, stops the dispatcher and wakes anything waiting on sleeper before
        // the state is recorded.
        IdleBackupManager.release(backupSet);
        dispatcher.stop();
        sleeper.signal();
        stopRequested = true;
        // After this, doUpload reports every event done for the locked, suspended and not-exist
        // states.
        stopReason = state;
        String message;

        event.fireNoMoreRequestEvent("");

        resources.setLanguage(profile.getLanguage());
        // The not-exist message is the default; only the locked and suspended states replace it.
        message = resources.getMessage("USER_NOT_EXIST");

        if (state == CdpUserManager.STATE_LOCKED)
        {
            message = resources.getMessage("USER_LOCKED");
        }
        else if (state == CdpUserManager.STATE_SUSPENDED)
        {
            message = resources.getMessage("USER_SUSPENDED");
        }

        event.fireCompletedEvent(message);

        event.fireLogDebugEvent("End BackupJob " + backupJob);
        // Unlike completeJob, no delta merge or end-of-job message is sent to the server.
        idleMonitor.unregister(fileListener);

        event.removeListener(listener);
        stopRequested = true;

        if (jobLogger != null)
        {
            jobLogger.close();
        }
    }

    public void interruptBySystem()
    {
        IdleBackupManager.release(backupSet);
        // Only the system interruption stops the dispatcher; the scheduler and user interruptions
        // below leave it running.
        dispatcher.stop();
        setRunning(false);
        event.fireInterruptedBySystemEvent("");
    }

    public void interruptByScheduler()
    {
        IdleBackupManager.release(backupSet);
        setRunning(false);
        event.fireInterruptedBySchedulerEvent("");
    }

    public void interruptByUser()
    {
        IdleBackupManager.release(backupSet);
        setRunning(false);
        event.fireInterruptedByUserEvent("");
    }

    /**
     * Checks the path against the selection of the backup set and the extra root list.
     * 
     * @param path
     * @return
     */
    public boolean isExcluded(String path)
    {
        // True when the backup set selects the path, or when extraRoots is set and the path lies
        // under one of them; the upload handlers go on only when this is true.
        boolean bExcluded = backupSet.isSelectedPath(path);

        if (!bExcluded && excludedRoots != null)
        {
            bExcluded = backupSet.isUnderRoots(path, excludedRoots);
        }
        return bExcluded;
    }

    public ArrayList getVolumesForPath(String path)
    {
        ArrayList results = new ArrayList();
        HashMap files = new HashMap();

        // Only the first drive root that is a prefix of the path, or that has the path as its
        // prefix, is taken; the loop then breaks, so the map holds at most one root.
        String strRoots[] = DriveUtil.listDrives();

        for (int i = 0; i < strRoots.length; i++)
        {
        	String root = DriveUtil.toRootPath(strRoots[i]);
            if (path.startsWith(root) || root.startsWith(path))
            {
                files.put(root, "");
                break;
            }
        }
            Iterator it = files.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                String strFilePath = ((String) pairs.getKey());
                int iType = DriveUtil.getDriveType(strFilePath);
                // For a root of drive type 3 the first two characters are kept, e.g. "C:\" gives
                // "C:"; any other type leaves the list empty.
                if (iType == 3)
                {
                    results.add(strFilePath.substring(0, 2));
                }
            }
            
            return results;
        }

    public long getMinUpdateInterval()
    {
        // Minutes to milliseconds, e.g. 5 gives 300000; the long constant keeps the product in
        // long arithmetic.
        return backupSet.getMinUpdateMinutes() * 60000L;

    }

    public void updateConfig(BackupContext profile, BackupSet backupSet)
    {
        // Both are cloned, but IdleBackupManager is recreated with the caller's backup set, not
        // the clone. The job name, paths and dispatcher are left unchanged.
        this.profile = (BackupContext)profile.clone();
        this.backupSet = (BackupSet)backupSet.clone();
        
        idleBackup = IdleBackupManager.recreate(backupSet, event);
    }

    /**
     * Rounds the job time down to a step boundary within the hour and zeroes seconds and
     * milliseconds. A step of 60 or more always gives minute 0. For step 15 the boundaries are 15,
     * 30, 45 and 60, and the result is the largest boundary not above the minute: minute 37
     * gives 30, and minute 10 gives 0. A minute that falls exactly on a boundary keeps it: minute
     * 30 gives 30, and minute 15 gives 15. Minute 0 is left as it is.
     */
    private long roundTimeToMinute(int step, Calendar now)
    {
        // The Calendar passed in is changed in place; callers get the rounded time both in it and
        // as the return value.
        int i = now.get(Calendar.MINUTE);

        if (step >= 60)
        {
            now.set(Calendar.MINUTE, 0);
        }
        else
        {
            if (i != 0)
            {
                ArrayList list = minuteSteps(step);
                int j = 0;
                // Scans the boundaries from the largest down and takes the first one not above the
                // minute; when none qualifies j stays 0.
                for (int k = list.size() - 1; k >= 0; k--)
                {
                    int i1 = ((Integer) list.get(k)).intValue();

                    if (i >= i1)
                    {
                        j = i1;
                        break;
                    }
                }

                now.set(Calendar.MINUTE, j);
            }
        }
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }

    private static ArrayList minuteSteps(int step)
    {
        ArrayList list = new ArrayList();
        int i = 0;
        // For a positive step the list holds each multiple of step from step up to the first one
        // at or above 60: step 7 gives 7, 14, ... 56, 63, and step 20 gives 20, 40, 60.
        for (; i < 60; list.add(new Integer(i)))
        {
            i += step;
        }

        return list;
    }

    public String getTodayDate()
    {
        // Current local date as yyyy-MM-dd; the constructor uses it to pick the job log.
        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        return DateFormatter.format(today, "yyyy-MM-dd");
    }
    
    public String getRootPath(String path)
    {
    	String strRoots[] = DriveUtil.listDrives();

    	for (int i = 0; i < strRoots.length; i++)
    	{
    		String root = DriveUtil.toRootPath(strRoots[i]);
    		// Returns the first drive root that is a prefix of the path or that has the path as
    		// its prefix; with no match the path itself is returned.
    		if (path.startsWith(root) || root.startsWith(path))
    		{
    			return root;
    		}
    	}
    	
    	return path;
    }    
    
    public boolean isStopNormal()
    {
        // True only after stopByStatus or setStopReason recorded the not-exist state; the initial
        // STATE_OK keeps all three checks false.
        return stopReason == CdpUserManager.STATE_NOT_EXIST;
    }

    public boolean isStopLocked()
    {
        return stopReason == CdpUserManager.STATE_LOCKED;
    }

    public boolean isStopSuspended()
    {
        return stopReason == CdpUserManager.STATE_SUSPENDED;
    }
    
    private BackupFile createFileInfo(NativeFile nFile, String sNewPath)
    {
        // "T" marks a directory and "F" anything else in the first field of the BackupFile.
        String fdir = "";

        if (nFile.isDir())
        {
            fdir = "T";
        }
        else
        {
            fdir = "F";
        }

        long lastModified = nFile.getLastModified();
        long nSize = nFile.getSize();

        // File permission
        String sPermission = nFile.getFilePermission();
        long nActualFileSize = nFile.getActualFileSize();

        String sVolumnSeqNo = "";

        // On Mac the volume field is a fixed marker; elsewhere it is the drive type of the volume,
        // or empty when getVolumeType finds none.
        if (BackupContext.IS_MAC)
        {
            sVolumnSeqNo = "MAC_FORK_FILE";
        }
        else
        {
            // Once a shadow copy exists, a shadow path is mapped back to its volume path before
            // the drive lookup; a null mapping falls back to the path as given.
            String strFileName = shadowCopy == null ? nFile.getPath()
                : shadowCopy.ShadowPathToVolume(nFile.getPath());

            if (strFileName == null)
            {
                strFileName = nFile.getPath();
            }

            int nType = getVolumeType(strFileName);
            if (0 == nType)
            {
                sVolumnSeqNo = "";
            }
            else
            {
                sVolumnSeqNo = Integer.toString(nType);
            }

        }

        event.fireLogDebugEvent("sUploadPath " + sNewPath + " type "
                                + nFile.getLinkType());

        // The size is passed twice and the actual size as a string; the native path is the last
        // argument.
        BackupFile fiChild = new BackupFile(fdir, "", sNewPath,
            Long.toString(lastModified), -1, "", false, "", nSize, nSize,
            "", -1, -1, "", "", "", "", "", "", "", sPermission, sVolumnSeqNo,
            Long.toString(nActualFileSize), "", "", nFile.getPath());

        // A path ending in ":\" gets an empty permission.
        if (sNewPath.endsWith(":\\"))
        {
            fiChild.setFilePermission("");
        }
        
        // Set the file system object type
        fiChild.setFileSystemObjectType(nFile.getLinkType());
        // For a file system object both the target as stored on disk and its resolved form are
        // recorded; isTypeChanged compares the stored target with the server's.
        if (fiChild.isFileSystemObject())
        {
            fiChild.setFileSystemObjectTargetType(FileOps.getTargetType(nFile));
            String sTarget = nFile.FileSystemObjectTargetPath();
            String sCanonicalTarget = BackupFileSource.resolvePath(nFile.getAbsolutePath(), sTarget);
            fiChild.setFileSystemObjectTargetPath(sTarget);
            fiChild.setFileSystemObjectTargetCanonicalPath(sCanonicalTarget);
        }
        
        return fiChild;      
    }
    
    /**
     * Snapshot of the drives present at construction; a drive added later has no entry, so
     * getVolumeType returns 0 for it.
     */
    private void loadPathTypes()
    {
        // get roots
        String strRoots[] = DriveUtil.listDrives();

        for (int i = 0; i < strRoots.length; i++)
        {
        	String root = DriveUtil.toRootPath(strRoots[i]);
            
            int nTypeNo = DriveUtil.getDriveType(root);
            pathTypes.put(root, new Integer(nTypeNo));
        }
    }
    
    private int getVolumeType(String path)
    {
        Iterator it = pathTypes.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry) it.next();
            String strFilePath = ((String) pairs.getKey());
            int iType = ((Integer) pairs.getValue()).intValue();

            // The map is a HashMap, so when several roots match, which one wins depends on
            // iteration order; 0 means no root matched.
            if (path.startsWith(strFilePath) || strFilePath.startsWith(path))
            {
                return iType;
            }
        }

        return 0;
    }

    private void requestDeltaMerge() throws IOException
    {
        InputStream instream = null;

        // Disabled on the set: returns without any message. Not allowed in the settings: an info
        // event instead.
        if (!backupSet.isDeltaMergeEnabled())
        {
            // Nothing to do here since delta merge is not enabled
            return;
        }

        BackupSetSettings backupSettings = profile.getSettings();
        if (!backupSettings.isDeltaMergeAllowed())
        {
            event.fireInfoEvent(resources.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
            return;
        }

        ClientCredentials credentials = profile.getCredentials();
        
        MergeSetting backupSetting = backupSet.getMergeSetting();
        DeltaMergeRequest headerMessage = new DeltaMergeRequest(profile, credentials.getLoginName(),
                credentials.getLoginPassword(), backupSet.getId(), backupSetting.getValue());

        // Sends the set id and the merge setting's value; only an exact OK first line passes, any
        // other reply is logged as a server error.
        instream = headerMessage.send();

        try
        {
            instream = new ChecksumInputStream(instream);

            BufferedReader buf = new BufferedReader(new InputStreamReader(instream));

            try
            {
                String reply = buf.readLine();
                if ("<Reply><OK/></Reply>".equals(reply))
                {
                    return;
                }
                else
                {
                    event.fireLogErrorEvent(resources.getMessage("BS_LOG_SERVER_ERROR", reply));
                    return;
                }
            }
            finally
            {
                buf.close();
            }
        }
        catch (Exception e)
        {
            // Failures while reading the reply are logged; the finally block closes the stream.
            event.fireLogErrorEvent(e.getMessage());
        }
        finally
        {
            instream.close();
        }
    }

    public void updateFile(BackupFile nFile, boolean isSame) throws FileBackupExpt, IOException
    {
        // Default file type is the same as the job.
        String type = backupSet.getBackupType();
        boolean bOverSize = false;
        boolean bSegmentFile = false;
        boolean bDeltaFile = false;

        boolean bEnalbleBkpDedup = profile.getSettings().isDeltaBlockAllowed();
        boolean bEnableSegment = backupSet.isSegmentEnabled();

        // isSame means the file is already in this job: a full backup file stays full and gets a
        // reference file only when segmenting and delta blocks are both on; any other file gets a
        // delta of type "I" or "D".
        if (isSame)
        {
            if (nFile.isFullBackupFile())
            {
                if (bEnableSegment && bEnalbleBkpDedup)
                {
                    // This is full segment file
                    bSegmentFile = true;
                }
            }
            else // Delta or Incremental file
            {
                // This is a delta file
                bDeltaFile = true;
                bSegmentFile = true;
                type = nFile.isIncDeltaFile() ? "I" : "D";
            }
        }
        else
        {
            // Get backup settings
            boolean bDeltaBlock = profile.getSettings().isDeltaMergeAllowed();
            long lSegmentSize = backupSet.getSegmentSize();
            boolean bEnableDelta = backupSet.isDeltaMergeEnabled();

            // Get file info
            long fileSize = nFile.getFileSize();
            // A delta count of -1 means no checksum is known, so no delta can be made.
            boolean bHasChecksum = nFile.getNumOfDeltaMade() > -1;
            // Here the size may equal the segment size: with segment size 100, a 100-byte file
            // counts as over size.
            bOverSize = fileSize >= lSegmentSize && fileSize > 0;
            // Delta is allowed when merge is both enabled and allowed, when fewer deltas than the
            // maximum have been made, or when the maximum is -1. Example: maximum 100, 100 made,
            // merge off gives false and the exceeded message below.
            boolean bMaxDelta = (bEnableDelta && bDeltaBlock) || (nFile.getNumOfDeltaMade() < backupSet.getMaxDeltaCount()) ||
                                backupSet.getMaxDeltaCount() == -1;

            bSegmentFile = bEnableSegment && bOverSize;
            bDeltaFile = bSegmentFile && bMaxDelta && bHasChecksum;

            // A delta without delta-block permission becomes a plain full upload with no reference
            // file; the over-size messages below are logged only when segmenting applies.
            if (bDeltaFile && !bEnalbleBkpDedup)
            {
                bDeltaFile = false;
                bSegmentFile = false;
                String message = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
                event.fireLogInfoEvent(message);
                event.fireLogServerInfoEvent(message);
            }
            else if (bEnableSegment && bOverSize && !bMaxDelta)
            {
                Object args[] =
                { nFile.getFullPath(), Integer.toString(backupSet.getMaxDeltaCount()) };

                String message = resources.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", args);
                event.fireLogInfoEvent(message);
                event.fireLogServerInfoEvent(message);
            }
            else if (bEnableSegment && bOverSize && !bHasChecksum)
            {
                Object args[] =
                { nFile.getFullPath() };

                String message = resources.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", args);
                event.fireLogInfoEvent(message);
                event.fireLogServerInfoEvent(message);
            }
        }

        // The clone is changed and sent, so the caller's BackupFile keeps its own task type and
        // type.
        BackupFile uploadFile = (BackupFile) nFile.clone();
        uploadFile.setTaskType(FileTaskType.UPDATE_FILE);

        if (bSegmentFile)
        {
            String sRefFile = backupSet.getRefFile(uploadFile.getName(), false).getAbsolutePath();
            
            uploadFile.setRefFile(sRefFile);
        }

        if (bDeltaFile)
        {
            // With delta set but the type "F", no delta is generated and the type copied from
            // nFile is kept.
            if (!"F".equals(type))
            {
                // only apply Delta if type isn't full
                dispatcher.generateDelta(uploadFile, type, isSame);
            }
        }
        else
        {
            // If delta is disable, set type to full.
            uploadFile.setType("F");
        }

        UpdateFileTask updateFileTask = new UpdateFileTask(dispatcher,
                                                               uploadFile, session, "");

        taskQueue.submit(updateFileTask,
            "[UpdateFileTask]" + uploadFile.getFullPath());
    }

    private boolean isTypeChanged(FileEntry newFile, FileEntry originalFile)
    {
        // When the remote record has an object type other than -1, the type, the stored target
        // path and the target type must all match.
        if (originalFile.getFileSystemObjectType() != -1)
        {
            if (newFile.getFileSystemObjectType() != originalFile.getFileSystemObjectType())
                return true;
            if (!newFile.getFileSystemObjectTargetPath().equals(originalFile.getFileSystemObjectTargetPath()))
                return true;
            if (newFile.getFileSystemObjectTargetType() != originalFile.getFileSystemObjectTargetType())
                return true;
            return false; 
        }
        else
        {
            // A plain remote record counts as unchanged only for a remote directory with local
            // type 0 or a remote file with local type 2; every other pair is a type change.
            if (originalFile.isDir() && newFile.getFileSystemObjectType() == 0)
                return false;
            if (originalFile.isFile() && newFile.getFileSystemObjectType() == 2)
                return false;
                
            return true;
            
        }
        
        
    }

    public boolean replaceRemoteFile(BackupFile file, FileEntry remoteFileInfo)
                    throws FileBackupExpt
    {
        // The delete is queued before the new upload is attempted.
        BackupFile deleteFile = new BackupFile(remoteFileInfo);
        deleteFile.setTaskType(FileTaskType.DELETE);

        DeleteFileTask deleteTask = new DeleteFileTask(dispatcher,
                                                           deleteFile, session);

        taskQueue.submit(deleteTask,
            "[DeleteFileTask]" + deleteFile.getFullPath());
        
        // Re-enters doUpload as a type-1 event, so the stop, skip and pending checks run again for
        // this path.
        return doUpload(new UploadEvent(file.getFullPath(), "", (byte) 1));
    }

    private void deleteRecursive(BackupFile file)
                    throws FileBackupExpt
    {
        // A directory's children, listed from the server in this job, are deleted depth first, so
        // their tasks are submitted before the directory's own; a failed listing is printed and
        // only the directory itself is deleted.
        if (file.isDir())
        {
            file.setTaskType(FileTaskType.DELETE);

            try
            {
                Vector objVector = new Vector(10, 100);

                RestoreListCmd.listBackupFilesPage(profile, objVector, file.getFullPath(),
                             backupSet.getId(), backupJob, 0, -1, "ALL", null, 
                             "ALL");

                // Get list of children under file
                List children = listChildren(file);

                for (int i = 0; i < children.size(); i++)
                {
                    deleteRecursive(new BackupFile((FileEntry) children.get(i)));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if (file.isFile())
        {
            // A file gets the file delete type; any other entry keeps its task type.
            file.setTaskType(FileTaskType.DELETE_FILE);
        }

        DeleteFileTask deleteFile = new DeleteFileTask(dispatcher,
                                                           file, session);

        taskQueue.submit(deleteFile,
            "[DeleteFileTask]" + (file.getFullPath()));
    }

    private List listChildren(FileEntry path)
                    throws BackupException, RestoreListException, IOException
    {
        List children = new ArrayList();

        // Lists every remote entry directly under the path in this job; each child's parent is set
        // to the listed path.
        RestoreListCmd.listBackupFilesPage(profile, children, path.getFullPath(),
                            backupSet.getId(), backupJob, 0, -1, "ALL", null, "ALL");

        // Set the parent of each child.
        for (int i = 0; i < children.size(); i++)
        {
            ((FileEntry) children.get(i)).setBfParent(path);
        }
        
        return children;
    }
    
    private boolean isPermissionEqual(FileEntry fiLocalChild, FileEntry fiRemoteChild)
    {
        if (debugEnabled)
        {
            String localPermission = fiLocalChild.getFilePermission();
            String remotePermission = fiRemoteChild.getFilePermission();

            ObcLog.logMethod("BackupSetChangeFile", "isEqualPermission", localPermission + " and "
                                                              + remotePermission);

            // The ATTR index can never be negative after adding the prefix length, so in practice
            // only a missing "SD=" on either side falls back to comparing the whole strings.
            int att1Idx = localPermission.indexOf("ATTR=") + "ATTR=".length();
            int att1IdxSD = localPermission.indexOf("SD=");

            if (att1Idx < 0 || att1IdxSD < 0)
            {
                return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
            }

            String localPermission1 = localPermission.substring(att1IdxSD + "SD=".length());

            int att2Idx = remotePermission.indexOf("ATTR=") + "ATTR=".length();
            int att2IdxSD = remotePermission.indexOf("SD=");

            if (att2Idx < 0 || att2IdxSD < 0)
            {
                return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
            }

            String remotePermission1 = remotePermission.substring(att2IdxSD + "SD=".length());

            // An empty security part after "SD=" on the local side counts as equal: local "ATTR=1
            // SD=" matches remote "ATTR=1 SD=abc" in this branch.
            if ("".equals(localPermission1))
            {
                return true;
            }

            return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
        }
        else
        {
            ObcLog.logMethod("BackupSetChangeFile", "isEqualPermission",
                                  " fiRemoteChild.getFilePermission(): " + fiRemoteChild.getFilePermission() + " fiLocalChild.getFilePermission(): " + fiLocalChild.getFilePermission());

            // Outside debug mode the two permission strings must match exactly.
            return fiRemoteChild.getFilePermission().equals(fiLocalChild.getFilePermission());
        }
    }
    
    private synchronized boolean isPending(UploadEvent uploadEvent)
    {
        // check whether this task is already in pending list before submit this task for the second time
        Iterator itTask = taskQueue.getAllTasks().iterator();
        
        while (itTask.hasNext())
        {
            // Every queued task is cast to BackupRequestTask; a match on either the event path or
            // its new path means the change is already queued.
            ManagedTask task = (ManagedTask) itTask.next();
            
            BackupRequestTask requestTask = (BackupRequestTask)task;
            
            if (requestTask.getPath().equals(uploadEvent.getPath()))
            {
                return true;
            }
            
            if (requestTask.getPath().equals(uploadEvent.getNewPath()))
            {
                return true;
            }
        }
        
        return false;
    }

    private boolean isContentChanged(FileEntry localInfo, FileEntry remoteInfo)
    {
        // A plain directory never counts as changed; file system objects fall through to the time
        // and size check.
        if (localInfo.isDir() && (localInfo.isFileSystemObject() == false))
        {
            // this is a directory, no content changed
            return false;
        }

        long lastModified = Long.parseLong(localInfo.getLastModified());

        long remoteLastModified = Long.parseLong(remoteInfo.getLastModified());

        // Only check last modified and actual file size.
        return !(remoteLastModified == lastModified && remoteInfo.getActualOrgFileSize()
                .equals(localInfo.getActualOrgFileSize()));
    }

    // Accessors used by the helper classes of this package.

    static boolean isStopRequested(CdpUploadJob job)
    {
        return job.stopRequested;
    }

    static long roundJobTime(CdpUploadJob job, int step, Calendar now)
    {
        // The Calendar passed in is changed in place, as in roundTimeToMinute.
        return job.roundTimeToMinute(step, now);
    }

    static long getBackupJobTimeMillis(CdpUploadJob job)
    {
        return job.backupJobTimeMillis;
    }

    static long setBackupJobTimeMillis(CdpUploadJob job, long time)
    {
        // Only the time changes; backupJob, previousJobTime and backupJobPath have their own
        // setters and must be set to match, because doUploadFile compares remote job times with
        // this value while the requests use backupJob.
        job.backupJobTimeMillis = time;
        return time;
    }

    static String setPreviousJobTime(CdpUploadJob job, String time)
    {
        job.previousJobTime = time;
        return time;
    }

    static String setBackupJob(CdpUploadJob job, String name)
    {
        // New remote lookups, deletes and child listings use this name from now on; the dispatcher
        // keeps the name it was built with in startJob.
        job.backupJob = name;
        return name;
    }

    static String setBackupJobPath(CdpUploadJob job, String path)
    {
        // Skip marks are checked under this path, so a new path makes the earlier marks stop
        // deferring events.
        job.backupJobPath = path;
        return path;
    }

    static String getBackupSetPath(CdpUploadJob job)
    {
        return job.backupSetPath;
    }

    static RequestGenerator getDispatcher(CdpUploadJob job)
    {
        return job.dispatcher;
    }

    static void requestJobStart(CdpUploadJob job)
    {
        // Sends the job start message; failures are only logged.
        job.sendJobStart();
    }

    static String getBackupJob(CdpUploadJob job)
    {
        return job.backupJob;
    }

    /**
     * The prefix of the job's log lines and reports: the name of the job.
     */
    static String getLogPrefix(CdpUploadJob job)
    {
        // Same value as getBackupJob.
        return job.backupJob;
    }

    static BackupSetEvent getEvent(CdpUploadJob job)
    {
        return job.event;
    }

    static BackupSetEvent getNotifier(CdpUploadJob job)
    {
        return job.event;
    }

    static SignalGate getSleeper(CdpUploadJob job)
    {
        // stopByStatus signals this gate.
        return job.sleeper;
    }

    static BackupLog getJobLogger(CdpUploadJob job)
    {
        return job.jobLogger;
    }

    static BackupLog getLogger(CdpUploadJob job)
    {
        return job.jobLogger;
    }

    static boolean setStopRequested(CdpUploadJob job, boolean stop)
    {
        // Sets or clears the same flag that requestStop sets and startJob clears.
        job.stopRequested = stop;
        return stop;
    }

    /**
     * A stop for the exceeded quota ends the job as a requested stop does.
     */
    static boolean setStopQuota(CdpUploadJob job, boolean stop)
    {
        job.stopRequested = stop;
        return stop;
    }

    static boolean setRestartDispatch(CdpUploadJob job, boolean restart)
    {
        // The next upload starts a fresh dispatcher thread; until then doUploadFile reports its
        // events as not done.
        job.restartDispatch = restart;
        return restart;
    }

    static ObcRes getResources(CdpUploadJob job)
    {
        return job.resources;
    }

    static ObcRes getMessageSource(CdpUploadJob job)
    {
        return job.resources;
    }

    static ShadowCopy getShadowCopy(CdpUploadJob job)
    {
        // Null until a new or updated file has gone through the shadow copy branch; getVolumeMap
        // returns the same object.
        return job.shadowCopy;
    }

    static ShadowCopy getVolumeMap(CdpUploadJob job)
    {
        return job.shadowCopy;
    }

    static int setStopReason(CdpUploadJob job, int reason)
    {
        // Any of the three user-state constants makes doUpload report every later event done;
        // getStopState-style setter below does the same.
        job.stopReason = reason;
        return reason;
    }

    static int setStopState(CdpUploadJob job, int reason)
    {
        job.stopReason = reason;
        return reason;
    }
}
