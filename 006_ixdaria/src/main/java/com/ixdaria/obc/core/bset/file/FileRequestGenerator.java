/*
 * Turns the file changes found for one backup set into backup tasks and runs them through a
 * bounded concurrency manager. Callbacks such as onNewFileDone, onUpdateFileDone, onMoveFileDone,
 * onCopyFileDone and onPermissionDone classify each entry and store it in the change table.
 * Updates that will be sent as deltas go to the delta queue instead. run() polls the table and
 * builds one task per entry by operation type, and ends once markFinished has been called and all
 * work has drained. parseMoveOrCopy pairs new entries with deleted ones so that moved files are
 * not uploaded again, and generateDelta builds a delta file against the server checksum, returning
 * null when a full upload is needed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetListener;
import com.ixdaria.afc.event.DeltaProgressEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.backup.TolerantGzipInputStream;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileConstants;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ChecksumRequest;
import com.ixdaria.backup.DeltaEventDispatcher;
import com.ixdaria.backup.DeltaException;
import com.ixdaria.backup.DeltaGenerator;
import com.ixdaria.backup.DeltaInterruptedException;
import com.ixdaria.backup.DeltaListener;
import com.ixdaria.backup.DeltaOptions;
import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.MaxDeltaSizeExceededException;
import com.ixdaria.backup.PendingMessage;
import com.ixdaria.backup.UploadWatcher;
import com.ixdaria.backup.kV;
import com.ixdaria.backup.lj;
import com.ixdaria.backup.mH;
import com.ixdaria.backup.mZ;
import com.ixdaria.backup.mt;
import com.ixdaria.backup.nd;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generates the backup requests of a file backup set from the change table and hands them as tasks to a
 * concurrency manager. Also detects moved and copied files and generates delta files for updated files.
 */
public class FileRequestGenerator
    implements Runnable, BackupFileConstants
{
    /**
     * Default cap on tasks running at once: twice the CPU count, but never above 8. With 2 CPUs
     * this gives 4; with 6 CPUs it gives 12, which is capped to 8.
     */
    public static final int MAX_CONCURRENT_REQUESTS = Math.min(8, AppConfig.getCpuCount() << 1);
    
    /**
     * Read once when the class loads and null when the property is unset. The constructor parses
     * it, and a null or non-numeric value throws NumberFormatException there, which leaves the
     * CPU-based default in place.
     */
    public static final String MAX_CONCURRENT_REQUEST_PROPERTY = System.getProperty("com.ixdaria.obc.core.bset.file.RequestGenerator.maxConcurrentRequest");
    
    /**
     * Registered on the backup set event at the start of run() and removed in its finally block,
     * so it only receives events while the loop is alive.
     */
    protected BackupSetListener eventListener = new GenerateEventAdapter(this);
    
    protected ObcRes messages = AppContext.getObcRes();
    
    /**
     * A single options object shared by every task the factory methods create.
     */
    protected BackupOptions2 requestContext = new BackupOptions2();
    
    protected long startTime = System.currentTimeMillis();
    
    protected BackupSet backupSetSettings = null;
    
    protected String backupSetId;
    
    protected String backupSetName;
    
    protected String backupSetLabel;
    
    protected String requestPath;
    
    protected long settingsTimestamp;
    
    protected BackupOptions backupOptions = null;
    
    protected BackupSetEvent backupSetEvent = null;
    
    /**
     * Set by stop() and abort() from other threads. The run loop and both loops of parseMoveOrCopy
     * check it between entries and give up early when it is set.
     */
    protected volatile boolean stopped = false;
    
    protected AppContext jobContext = null;
    
    protected PendingMessage pendingMessage = null;
    
    protected Sleeper sleeper = new Sleeper();
    
    /**
     * While true, hasPendingWork reports false even when both queues are empty, so run() keeps
     * scanning instead of sleeping or exiting.
     */
    protected boolean paused = false;
    
    protected boolean localCopy = false;
    
    protected MacUtil macUtil = null;
    
    protected WindowsUtil windowsUtil = null;
    
    /**
     * Holds the entries waiting to become tasks. The done callbacks add to it, parseMoveOrCopy
     * pairs and removes entries in it, and run() takes entries out one at a time.
     */
    protected BackupFileChangeTable bfTable = new BackupFileChangeTable();
    
    /**
     * Receives the entries that onDeleteDone enqueues, including updates sent as deltas. stop()
     * clears it, and it must be empty before run() can exit.
     */
    protected FileKeyQueue deltaQueue = new FileKeyQueue();
    
    protected ArrayList pendingTasks = new ArrayList();
    
    protected boolean deltaBlockEnabled = false;
    
    protected boolean deltaEnabled = false;
    
    protected boolean deltaCompressed = false;
    
    protected boolean deltaFlag = false;
    
    public boolean finished = false;
    
    /**
     * Replaced with a fresh event at the start and end of each generateDelta call and fired as the
     * delta progress for the file.
     */
    public DeltaProgressEvent deltaEvent = new DeltaProgressEvent();
    
    /**
     * Set by markFinished and returned by isFinished. It is one of the conditions run() needs
     * before it returns normally.
     */
    private boolean blockNotEnabledWarned = false;
    
    protected MAPIExMessageBackupManager mapiManager = null;
    
    /**
     * Set through setProcessing. While it is true, run() will not exit even when every queue is
     * empty.
     */
    protected volatile boolean processing = false;
    
    protected int threadCount = 1;
    
    /**
     * Built in the constructor with the limit from the system property or MAX_CONCURRENT_REQUESTS.
     * Its active task count must reach zero before run() can exit.
     */
    private ConcurrencyManager concurrencyManager;
    
    private volatile int concurrentRequests = -1;
    
    protected String deltaMode;
    
    protected TransferRateTracker requestSetManager;
    
    /**
     * generateDelta adds deltaListener to this dispatcher on entry and removes it in its finally
     * block, so the listener only hears events for the file being processed.
     */
    protected DeltaEventDispatcher deltaListenerHub = new DeltaEventDispatcher();
    
    /**
     * Size of the file whose delta is being generated, set just before generation starts. Other
     * classes in the package read it through getDeltaFileSize.
     */
    private long deltaFileSize;
    
    /**
     * Bytes counted as sent for the current delta. It is reset to 0 before each generation and
     * read and written through the static accessors. Failure paths subtract it from the
     * transferred total.
     */
    private long deltaBytesSent;
    
    private boolean deltaPending = false;
    
    protected DeltaListener deltaListener = new DeltaLogListener(this);
    
    /**
     * Started by run() together with the rate tracker thread, before the first entry is taken from
     * the table.
     */
    private Thread deltaThread = new DeltaGenerateThread(this, "DeltaGenerateThrd");
    
    /**
     * Puts together a request generator for the given backup set.
     * 
     * @param requestPath request path of this generator
     * @param deltaMode delta type used for updated files
     */
    public FileRequestGenerator(BackupSetEvent backupSetEvent, BackupSet backupSetSettings, String requestPath, BackupOptions backupOptions,
        BackupOptions2 requestContext, AppContext jobContext, String deltaMode)
    {
        // Delegates with localCopy false and no MAPI manager.
        this(backupSetEvent, backupSetSettings, requestPath, backupOptions, requestContext, jobContext, deltaMode, false);
    }
    
    public FileRequestGenerator(BackupSetEvent backupSetEvent, BackupSet backupSetSettings, String requestPath, BackupOptions backupOptions,
        BackupOptions2 requestContext, AppContext jobContext, String deltaMode, boolean localCopy)
    {
        // Creates a fresh TransferRateTracker bound to the same event, for callers that do not
        // supply one.
        this(backupSetEvent, backupSetSettings, requestPath, backupOptions, requestContext, jobContext, deltaMode, localCopy, null,
             new TransferRateTracker(backupSetEvent));
    }
    
    public FileRequestGenerator(BackupSetEvent backupSetEvent, BackupSet backupSetSettings, String requestPath, BackupOptions backupOptions,
        BackupOptions2 requestContext, AppContext jobContext, String deltaMode, boolean localCopy, MAPIExMessageBackupManager mapiManager)
    {
        this(backupSetEvent, backupSetSettings, requestPath, backupOptions, requestContext, jobContext, deltaMode, localCopy, mapiManager,
             new TransferRateTracker(backupSetEvent));
    }
    
    /**
     * Main constructor. It copies the settings into fields, reads the delta switches from the job
     * settings and the backup set, and sizes the concurrency manager.
     */
    public FileRequestGenerator(BackupSetEvent backupSetEvent, BackupSet backupSetSettings, String requestPath, BackupOptions backupOptions,
        BackupOptions2 requestContext, AppContext jobContext, String deltaMode, boolean localCopy, MAPIExMessageBackupManager mapiManager,
        TransferRateTracker requestSetManager)
    {
        this.backupSetSettings = backupSetSettings;
        // The settings timestamp is captured once here, so later changes to the backup set object
        // do not update it.
        settingsTimestamp = backupSetSettings.getTimestamp();
        
        this.backupSetEvent = backupSetEvent;
        
        // backupOptions stays null unless one is passed. run() and canRunNow then skip the
        // isCompleted check.
        if (null != backupOptions)
        {
            this.backupOptions = backupOptions;
        }
        
        this.jobContext = jobContext;
        macUtil = (jobContext != null) ? jobContext.getMacUtil() : null;
        windowsUtil = (jobContext != null) ? jobContext.getWindowsUtil() : null;
        backupSetId = jobContext.getBackupSetInfo().getId();
        backupSetName = jobContext.getBackupSetInfo().getName();
        backupSetLabel = backupSetSettings.getLabel();
        this.requestPath = requestPath;
        this.deltaMode = deltaMode;
        // deltaBlockEnabled comes from the job settings and deltaEnabled from the backup set. Both
        // must be true before a file gets a checksum temp file for delta use.
        deltaBlockEnabled = jobContext.getSettings().isDeltaBlockEnabled();
        deltaEnabled = backupSetSettings.isDeltaEnabled();
        deltaCompressed = jobContext.getSettings().isDeltaCompressed();
        deltaFlag = backupSetSettings.isDeltaFlag();
        // Files at or below this size never qualify for delta handling in onNewFileDone or
        // onUpdateFileDone.
        deltaThreshold = backupSetSettings.getDeltaThreshold();
        this.localCopy = localCopy;
        this.mapiManager = mapiManager;
        this.requestSetManager = requestSetManager;
        
        // The tag names the backup set in the concurrency manager's log lines.
        String tag = "[RequestGenerator.ConcurrencyManager]" + " BackupSet=" + backupSetLabel;
        int maxRequest = MAX_CONCURRENT_REQUESTS;
        
        try
        {
            // A valid property value overrides the default. For example, "4" gives a limit of 4,
            // while "abc" or an unset property keeps the CPU-based limit.
            maxRequest = Integer.parseInt(MAX_CONCURRENT_REQUEST_PROPERTY);
        }
        catch (NumberFormatException e)
        {
        }
        
        concurrencyManager = new ConcurrencyManager(tag, maxRequest);
    }
    
    /**
     * Declared here but assigned in the constructor; it has no initializer to override that
     * assignment.
     */
    private long deltaThreshold;
    
    /**
     * Opens the change table and the delta queue under the backup set work directory as "bfTable"
     * and "deltaQueue".
     */
    public void onClose()
    {
        bfTable.open(backupSetSettings.getWorkDir(), "bfTable");
        
        deltaQueue.open(backupSetSettings.getWorkDir(), "deltaQueue");
    }
    
    /**
     * Polls every 500 ms. Each pass either exits, sleeps because nothing is queued, or submits
     * every table entry it can take. The finally block always removes the listener and fires the
     * no-more-request event, whether the loop returns, breaks on stop or throws.
     */
    public void run()
    {
        long sleep = 500;
        
        backupSetEvent.addListener(eventListener);
        
        try
        {
            // The rate tracker and the delta thread must already be running before entries are
            // dispatched, since tasks report to the tracker.
            new Thread(requestSetManager).start();
            deltaThread.start();
            
            do
            {
                // Normal exit needs all of these at once: markFinished was called, both queues are
                // empty and not paused, the options (if any) are completed, no caller is in
                // processing, and no task is still active. canRunNow checks the same things except
                // the finished flag.
                if (isFinished() && hasPendingWork() && (backupOptions == null || backupOptions.isCompleted()) && !isProcessing()
                    && concurrencyManager.getActiveCount() == 0)
                {
                    try
                    {
                        // A message stored in pendingMessage is added to the options only here, at
                        // normal completion, and then cleared.
                        if (pendingMessage != null)
                        {
                            backupOptions.addMessage(pendingMessage);
                            pendingMessage = null;
                        }
                        
                        requestSetManager.finish();
                    }
                    catch (Exception e)
                    {
                        // Program error, logged here to prevent death of thread
                        e.printStackTrace();
                    }
                    // Returning inside the try still runs the outer finally, so the
                    // no-more-request event is fired after finish().
                    return;
                }
                
                if (stopped)
                {
                    break;
                }
                
                // The name says the opposite of how it is used: true means nothing is queued, or
                // the generator is stopped. The loop then just waits before checking again.
                if (hasPendingWork())
                {
                    sleeper.sleep(sleep);
                    continue;
                }
                
                BackupFileLocal bfLocal = null;
                
                try
                {
                    Object obj = null;
                    
                    // Each entry is removed from the table only after its task is submitted. An
                    // entry whose creation or submit throws is removed in the catch below.
                    while (!stopped && (bfLocal = bfTable.nextEntry()) != null)
                    {
                        // The operation type is checked in a fixed order: new, update, delete,
                        // permission, copy, move. The first match picks the factory method.
                        FileOperationType fot = bfLocal.getOperationType();
                        BackupRequestTask task = null;
                        
                        String label = null;
                        if (fot.isNewFile())
                        {
                            task = createNewFileTask(bfLocal);
                            label = "[RequestGenerator][NewFileTask] " + bfLocal.getLogLabel();
                        }
                        else if (fot.isUpdateFile())
                        {
                            task = createUpdateFileTask(bfLocal, deltaMode);
                            label = "[RequestGenerator][UpdateFileTask] " + bfLocal.getLogLabel();
                        }
                        else if (fot.isDeleteFile())
                        {
                            task = createDeleteFileTask(bfLocal);
                            label = "[RequestGenerator][DeleteFileTask] " + bfLocal.getLogLabel();
                        }
                        else if (fot.isUpdatePermission())
                        {
                            task = createPermissionTask(bfLocal);
                            label = "[RequestGenerator][UpdatePermissionTask] " + bfLocal.getLogLabel();
                        }
                        else if (fot.isCopyFile())
                        {
                            task = createCopyFileTask(bfLocal);
                            label = "[RequestGenerator][CopyFileTask] " + bfLocal.getLogLabel();
                        }
                        else if (fot.isMoveFile())
                        {
                            task = createMoveFileTask(bfLocal);
                            label = "[RequestGenerator][MoveFileTask] " + bfLocal.getLogLabel();
                        }
                        else
                        {
                            // This exception is caught by the catch below, which prints it,
                            // removes the entry that caused it and goes on looping.
                            throw new RuntimeException("This should never be called because there should be no other value");
                        }
                        // The label combines the task kind and the entry's log label, for the
                        // concurrency manager's output.
                        concurrencyManager.submit(task, label);
                        
                        // Removing the entry only after submit means a failed submit leaves it for
                        // the catch block to drop. Setting the variable to null keeps the catch
                        // from removing an entry that was already removed.
                        bfTable.remove(bfLocal);
                        bfLocal = null;
                    }
                    
                    // Once the table is drained, the loop waits before the next pass so entries
                    // added by callbacks in the meantime are picked up.
                    sleeper.sleep(500);
                    continue;
                }
                catch (Exception e)
                {
                    // Program error, logged here to prevent death of thread
                    e.printStackTrace();
                    // Drops the entry that caused the failure so the next pass does not fail on it
                    // again. Any other entries stay in the table.
                    if (bfLocal != null)
                    {
                        bfTable.remove(bfLocal);
                    }
                }
            }
            while (true);
        }
        finally
        {
            // The listener is removed before the no-more-request event fires, so this generator
            // does not handle its own final event.
            backupSetEvent.removeListener(eventListener);
            fireNoMoreRequest();
        }
    }
    
    /**
     * Factory methods are protected so subclasses can supply other task types. Each passes the
     * shared options, a null argument and the MAPI manager.
     */
    protected FileBackupTask createNewFileTask(BackupFileLocal bfLocal)
        throws FileBackupException
    {
        return new FileBackupTask(this, bfLocal, requestContext, null, mapiManager);
    }
    
    protected FileUpdateBackup createUpdateFileTask(BackupFileLocal bfLocal, String updateCode)
        throws FileBackupException
    {
        // The updateCode argument is the delta mode that run() passes in, which onUpdateFileDone
        // may have filled from the schedule code.
        return new FileUpdateBackup(this, bfLocal, requestContext, updateCode, null, mapiManager);
    }
    
    protected FileDeleteTask createDeleteFileTask(BackupFileLocal bfLocal)
        throws FileBackupException
    {
        return new FileDeleteTask(this, bfLocal, requestContext, null, mapiManager);
    }
    
    protected LocalMovedFileProcessTask createMoveFileTask(BackupFileLocal bfLocal)
        throws FileBackupException
    {
        return new LocalMovedFileProcessTask(this, bfLocal, requestContext, null, mapiManager);
    }
    
    protected UploadFileTask createCopyFileTask(BackupFileLocal bfLocal)
        throws FileBackupException
    {
        return new UploadFileTask(this, bfLocal, requestContext, null, mapiManager);
    }
    
    protected UpdatePermissionTask createPermissionTask(BackupFileLocal bfLocal)
        throws FileBackupException
    {
        return new UpdatePermissionTask(this, bfLocal, requestContext, null, mapiManager);
    }
    
    /**
     * Tells whether this generator has been stopped.
     */
    protected boolean isAborted()
    {
        return stopped;
    }
    
    /**
     * Get handler to application server.
     */
    public final AppContext getHandler()
    {
        return jobContext;
    }
    
    /**
     * Set whether this is in active processing steps.
     * 
     * @param b true if processing otherwise false.
     */
    public void setProcessing(boolean b)
    {
        processing = b;
    }
    
    /**
     * Tell whether this generator is currently in active processing of files.
     */
    public boolean isProcessing()
    {
        return processing;
    }
    
    /**
     * Get backup set setting associated with request.
     */
    public BackupSet getBackupSetSettings()
    {
        return backupSetSettings;
    }
    
    /**
     * Get the id of the backup set.
     */
    public String getBackupSetId()
    {
        return backupSetId;
    }
    
    /**
     * Get the name of the backup set.
     */
    public String getBackupSetName()
    {
        return backupSetName;
    }
    
    /**
     * Get the label of the backup set.
     */
    public String getBackupSetLabel()
    {
        return backupSetLabel;
    }
    
    /**
     * Get the request path.
     */
    public String getRequestPath()
    {
        return requestPath;
    }
    
    /**
     * Queues the entry on the delta queue and adds its file size to the done bytes.
     * onUpdateFileDone routes delta-mode updates here too. generateDelta subtracts the same size
     * again whenever it falls back.
     */
    public void onDeleteDone(BackupFileLocal bfLocal)
    {
        deltaQueue.enqueue(bfLocal);
        requestSetManager.addDoneBytes(bfLocal.getFileSize());
    }
    
    /**
     * Splits entries three ways. Checksum-required entries get a checksum temp path. Directories
     * become NEW_DIRECTORY. Other files may get a delta temp path first. Each case is counted and
     * added to the new part of the table.
     */
    public void onNewFileDone(BackupFileLocal bfLocal)
    {
        if (bfLocal.isChecksumRequired())
        {
            // The temp path comes from the checksum temp file created for the entry key, so
            // local-copy runs get their own location.
            bfLocal.setTempDirectory(backupSetSettings.createChecksumTempFile(bfLocal.getEntryKey(), localCopy).getAbsolutePath());
            bfLocal.setOperationType(FileOperationType.NEW_FILE);
            requestSetManager.countFile(bfLocal, true);
            bfTable.addNew(bfLocal);
        }
        else if (bfLocal.isDirectory())
        {
            bfLocal.setOperationType(FileOperationType.NEW_DIRECTORY);
            requestSetManager.countFile(bfLocal, true);
            bfTable.addNew(bfLocal);
        }
        else
        {
            if (deltaEnabled)
            {
                long fileSize = bfLocal.getFileSize();
                
                // A file qualifies only if it is above the threshold and not empty. With a
                // threshold of 1,048,576, a 2,000,000-byte file qualifies and a 1,000,000-byte
                // file does not. A 0-byte file never qualifies, even when the threshold is
                // negative.
                boolean qualified = ((fileSize > deltaThreshold) && (fileSize > 0));
                
                if (qualified)
                {
                    if (!deltaBlockEnabled)
                    {
                        // The not-enabled warning goes to both the local and the server log only
                        // once per generator. The flag is shared with onUpdateFileDone.
                        if (!warned)
                        {
                            String message = messages.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
                            
                            backupSetEvent.fireLogWarnEvent(message);
                            backupSetEvent.fireLogServerWarnEvent(message);
                            warned = true;
                        }
                    }
                    else
                    {
                        bfLocal.setTempDirectory(backupSetSettings.createChecksumTempFile(bfLocal.getEntryKey(), localCopy).getAbsolutePath());
                    }
                }
            }
            
            // In the plain-file case the entry becomes NEW_FILE whether or not it qualified for
            // delta.
            bfLocal.setOperationType(FileOperationType.NEW_FILE);
            requestSetManager.countFile(bfLocal, true);
            bfTable.addNew(bfLocal);
        }
    }
    
    /**
     * Shared by onNewFileDone and onUpdateFileDone, so at most one block-not-enabled warning is
     * logged across both.
     */
    private boolean warned = false;
    
    /**
     * Marks the entry as a full update (delta type "F") and counts it first. Only a qualifying
     * file with delta blocks enabled, not corrupted, below the delta count limit and with a mode
     * other than "F" goes to the delta queue. Every other path stores it as an update in the
     * table.
     */
    public void onUpdateFileDone(BackupFileLocal bfLocal)
    {
        bfLocal.setDeltaType("F");
        bfLocal.setOperationType(FileOperationType.UPDATE_FILE);
        requestSetManager.countFile(bfLocal, true);
        
        if (deltaEnabled)
        {
            long fileSize = bfLocal.getFileSize();
            boolean qualified = ((fileSize > deltaThreshold) && (fileSize > 0));
            
            if (qualified)
            {
                if (!deltaBlockEnabled)
                {
                    if (!warned)
                    {
                        String message = messages.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
                        
                        backupSetEvent.fireLogWarnEvent(message);
                        backupSetEvent.fireLogServerWarnEvent(message);
                        warned = true;
                    }
                }
                else
                {
                    // Every qualifying entry gets a checksum temp path, including ones that the
                    // checks below send to a full upload.
                    bfLocal.setTempDirectory(backupSetSettings.createChecksumTempFile(bfLocal.getEntryKey(), localCopy).getAbsolutePath());
                    
                    if (bfLocal.isCorrupted())
                    {
                        String message = messages.getMessage("CORRUPTED_FULL_FILE_UPLOAD_FULL", bfLocal.getFullPath());
                        
                        backupSetEvent.fireLogInfoEvent(message);
                        backupSetEvent.fireLogServerInfoEvent(message);
                    }
                    else if (bfLocal.getDeltaCount() >= backupSetSettings.getMaxDeltaCount() && backupSetSettings.getMaxDeltaCount() != -1)
                    {
                        String message = messages.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", new Object[] {bfLocal.getFullPath(), Integer.toString(backupSetSettings.getMaxDeltaCount())});
                        
                        backupSetEvent.fireLogInfoEvent(message);
                        backupSetEvent.fireLogServerInfoEvent(message);
                    }
                    else
                    {
                        // This overwrites the deltaMode field itself, so the schedule code also
                        // applies to later updates, to the tasks run() creates and to
                        // generateDelta.
                        if ("".equals(deltaMode))
                        {
                            // no delta mode given, use the current schedule code
                            deltaMode = backupSetSettings.getCurrentScheduleCode();
                        }
                        
                        if (!"F".equals(deltaMode))
                        {
                            // Delta-mode updates skip the change table: onDeleteDone puts them on
                            // the delta queue and adds their size to the done bytes.
                            onDeleteDone(bfLocal);
                            return;
                        }
                    }
                }
            }
        }
        // Reached for full uploads: delta off, file not qualified, blocks not enabled, corrupted,
        // too many deltas, or mode "F".
        bfTable.addUpdate(bfLocal);
    }
    
    /**
     * Records a moved-away entry as a deletion. The delete kind is picked by checking, in order,
     * link directory, link file, directory, and otherwise plain file. The entry then goes to the
     * delete part of the table and is counted.
     */
    public void onMoveFileDone(BackupFileLocal bfLocal)
    {
        if (bfLocal.isLinkDirectory())
        {
            bfLocal.setOperationType(FileOperationType.DELETE_LINK_DIRECTORY);
        }
        else if (bfLocal.isLinkFile())
        {
            bfLocal.setOperationType(FileOperationType.DELETE_LINK_FILE);
        }
        else if (bfLocal.isDirectory())
        {
            bfLocal.setOperationType(FileOperationType.DELETE_DIRECTORY);
        }
        else
        {
            bfLocal.setOperationType(FileOperationType.DELETE_FILE);
        }
        bfTable.addDelete(bfLocal);
        
        requestSetManager.countFile(bfLocal, true);
    }
    
    /**
     * Called for copies and by pairMoveCopy. The entry is marked MOVE_FILE and stored in the copy
     * part of the table.
     */
    public void onCopyFileDone(BackupFileLocal bfLocal)
    {
        bfLocal.setOperationType(FileOperationType.MOVE_FILE);
        bfTable.addCopy(bfLocal);
        requestSetManager.countFile(bfLocal, true);
    }
    
    public void onPermissionDone(BackupFileLocal bfLocal)
    {
        bfLocal.setOperationType(FileOperationType.UPDATE_PERMISSION);
        bfTable.addUpdatePermission(bfLocal);
        requestSetManager.countFile(bfLocal, true);
    }
    
    /**
     * Stops the generator and clears both queues.
     */
    public void stop()
    {
        stopped = true;
        
        bfTable.deleteTable();
        deltaQueue.clear();
    }
    
    /**
     * Returns true when stopped, or when both queues are empty and the generator is not paused.
     */
    public boolean hasPendingWork()
    {
        if (stopped)
        {
            return true;
        }
        
        return (bfTable.isEmpty() && deltaQueue.isEmpty() && !paused);
    }
    
    /**
     * Tells that this request is complete and no more requests will be added.
     */
    protected void markFinished()
    {
        blockNotEnabledWarned = true;
    }
    
    /**
     * Calls markType on the table with NEW_LINK_FILE. It does not change the paused field.
     */
    protected void markPaused()
    {
        bfTable.markType(FileOperationType.NEW_LINK_FILE);
    }
    
    /**
     * Tell whether all requests have been added to execution
     */
    protected boolean isFinished()
    {
        return blockNotEnabledWarned;
    }
    
    public Class getMHClass()
    {
        return mH.class;
    }
    
    public Class getNdClass()
    {
        return nd.class;
    }
    
    public Class getLjClass()
    {
        return lj.class;
    }
    
    public Class getKVClass()
    {
        return kV.class;
    }
    
    public Class getMZClass()
    {
        return mZ.class;
    }
    
    public Class getMtClass()
    {
        return mt.class;
    }
    
    /**
     * Notify at the time from now on, no more request will be added.
     */
    protected void fireNoMoreRequest()
    {
        // Called from run()'s finally block, so the event is fired on every exit from run(), with
        // an empty string argument.
        backupSetEvent.fireNoMoreRequestEvent("");
    }
    
    /**
     * Get text used to represent a file on the log.
     * 
     * @param bfFile the file being processed.
     */
    public String getDisplayName(BackupFile bfFile)
    {
        return bfFile.getFullPath();
    }
    
    /**
     * Gets the backup set event handler of this generator.
     */
    public BackupSetEvent getBackupSetEvent()
    {
        return backupSetEvent;
    }
    
    /**
     * The old record is removed from the table, and countFile is called with false for both
     * records, the opposite flag to the one the callbacks use. onCopyFileDone then stores the new
     * record as MOVE_FILE and counts it again with true.
     */
    protected void pairMoveCopy(BackupFileLocal newRec, BackupFileLocal oldRec)
    {
        bfTable.remove(oldRec);
        requestSetManager.countFile(newRec, false);
        requestSetManager.countFile(oldRec, false);
        onCopyFileDone(newRec);
    }
    
    protected String getMovedFilesLabel()
    {
        return messages.getMessage("BS_GETTING_MOVED_FILES_LIST");
    }
    
    /**
     * Logs the totals of new, updated, deleted and moved entries.
     */
    public void logNewCounts()
    {
        if (stopped)
        {
            return;
        }
        
        String msg = messages.getMessage("BS_NEW_FILE_TOTAL", new Integer(requestSetManager.getNewFileCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        BackupLogEvent event = new BackupLogEvent();
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        msg = messages.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(requestSetManager.getNewDirectoryCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        msg = messages.getMessage("BS_UPDATED_FILE_TOTAL", new Integer(requestSetManager.getUpdatedFileCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        if (backupSetSettings.isBackupPermission() || AppConfig.RESOURCE_MODE)
        {
            String msgKey = "BS_UPDATE_PERMISSION_TOTAL";
            if (AppConfig.RESOURCE_MODE)
            {
                msgKey = "BS_UPDATE_RESOURCE_TOTAL";
            }
            msg = messages.getMessage(msgKey, new Integer(requestSetManager.getUpdatePermissionCount()));
            backupSetEvent.fireLogInfoEvent(msg);
            event.message = msg;
            event.path = "";
            event.code = -1;
            backupSetEvent.fireLogBackupEvent(event);
        }
        
        msg = messages.getMessage("BS_DELETED_FILE_TOTAL", new Integer(requestSetManager.getDeletedFileCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        msg = messages.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(requestSetManager.getDeletedDirectoryCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        msg = messages.getMessage("BS_MOVED_FILE_TOTAL", new Integer(requestSetManager.getMovedFileCount()));
        backupSetEvent.fireLogInfoEvent(msg);
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
    }
    
    public void parseMoveOrCopy()
    {
        // Pairs new entries with deleted entries of the same name, identifier and signature and turns
        // each pair into a move. The new entries are iterated when they are at most 16 times the deleted
        // ones, otherwise the deleted entries are iterated.
        
        String msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", getMovedFilesLabel());
        backupSetEvent.fireLogInfoEvent(msg);
        
        BackupLogEvent event = new BackupLogEvent();
        event.message = msg;
        event.path = "";
        event.code = -1;
        backupSetEvent.fireLogBackupEvent(event);
        
        backupSetEvent.fireLogInfoEvent(msg);
        backupSetEvent.fireLogLocalInfoEvent(msg);
        
        try
        {
            if (UploadWatcher.debugEnabled3)
            {
                System.out.println("[RequestGenerator] [parseMove] start");
            }
            
            // Shifting left by 4 multiplies by 16. With 10 deletions the limit is 160: 160 new
            // files iterates the new entries, while 161 switches to iterating the deleted ones.
            int numOfDelete = requestSetManager.getDeletedFileCount();
            
            if (requestSetManager.getNewFileCount() <= numOfDelete << 4)
            {
                Iterator newEntries = bfTable.newEntries();
                
                while (newEntries.hasNext())
                {
                    BackupFileLocal newRec = (BackupFileLocal) newEntries.next();
                    // The change key is cloned before the record can be modified by setLocalPath
                    // or setOriginalId. bfTable.resetKey receives this clone at the end of each
                    // pass, including the checksum-required skip.
                    BackupFileChangeKey oldKey = (BackupFileChangeKey) newRec.getChangeKey().clone();
                    
                    if (stopped)
                    {
                        return;
                    }
                    
                    // Entries that still need a checksum are never paired as moves in this branch.
                    // The other branch filters them the same way on the new side.
                    if (newRec.isChecksumRequired())
                    {
                        bfTable.resetKey(oldKey);
                        continue;
                    }
                    
                    String targetPath = newRec.getFullPath();
                    
                    event = new BackupLogEvent();
                    event.message = msg;
                    event.path = targetPath;
                    event.code = -1;
                    backupSetEvent.fireLogBackupEvent(event);
                    
                    // file name used to look up candidates
                    String name = new File(targetPath).getName();
                    BackupFileLocal oldRec = null;
                    String targetId = newRec.getIdentifier();
                    String targetKey = newRec.getSignature();
                    
                    if (UploadWatcher.debugEnabled3)
                    {
                        System.out.println("[RequestGenerator] [parseMove] finding same name\'" + name + "\' path = " + targetPath + "\'");
                    }
                    
                    // Candidates come from the deleted part of the table, by name and by whether
                    // the entry is a directory. The lookup may return null, which the loop
                    // condition allows for.
                    Iterator oldFiles = bfTable.findDeleted(name, newRec.isDirectory());
                    
                    while (oldFiles != null && oldFiles.hasNext())
                    {
                        if (stopped)
                        {
                            return;
                        }
                        
                        BackupFileLocal tmpOldRec = (BackupFileLocal) oldFiles.next();
                        String path = tmpOldRec.getFullPath();
                        String id = tmpOldRec.getIdentifier();
                        String key = tmpOldRec.getSignature();
                        File f = new File(path);
                        String tmpName = f.getName();
                        // findDeleted's results are checked again here: only candidates whose last
                        // path part matches ignoring case are considered.
                        if (!name.equalsIgnoreCase(tmpName))
                        {
                            // skip because file names do not match
                            continue;
                        }
                        
                        if (UploadWatcher.debugEnabled3)
                        {
                            System.out.println("[RequestGenerator] [parseMove] found \'" + path + "\'");
                        }
                        
                        // Directories are matched only by path ignoring case. An exact same path
                        // means the delete and the add cancel out, so both are uncounted and
                        // removed. A path differing only in case is removed from iteration and set
                        // to NEW_FILE through swapFiles. The search stops in either case.
                        if (newRec.isDirectory())
                        {
                            // only a directory with the same path ignoring case
                            if (targetPath.equalsIgnoreCase(path))
                            {
                                if (targetPath.equals(path))
                                {
                                    if (UploadWatcher.debugEnabled3)
                                    {
                                        System.out.println("[RequestGenerator] [parseMove] found exact file\'" + path + "\'");
                                    }
                                    
                                    requestSetManager.countFile(newRec, false);
                                    requestSetManager.countFile(tmpOldRec, false);
                                    
                                    newEntries.remove();
                                    oldFiles.remove();
                                }
                                else
                                {
                                    if (UploadWatcher.debugEnabled3)
                                    {
                                        System.out.println("[RequestGenerator] [parseMove] found exact but different case file\'" + path + "\'");
                                    }
                                    
                                    newEntries.remove();
                                    swapFiles(null, newRec);
                                }
                                
                                break;
                            }
                        }
                        else
                        {
                            // A file needs the same identifier and signature. Without a same-path
                            // hit the loop keeps searching, so among several matching candidates
                            // the last one seen becomes oldRec.
                            if (targetId.equals(id) && targetKey.equals(key))
                            {
                                // Delete files are not really deleted at this step so it is safe to copy
                                oldRec = (BackupFileLocal) tmpOldRec.clone();
                                // Same path ignoring case ends the search. An exact path cancels
                                // both entries and clears the candidate. A path differing only in
                                // case keeps the candidate, so the entry is handled as a move.
                                if (targetPath.equalsIgnoreCase(path))
                                {
                                    // matched the exact path including case sensitivity
                                    if (targetPath.equals(path))
                                    {
                                        if (UploadWatcher.debugEnabled3)
                                        {
                                            System.out.println("[RequestGenerator] [parseMove] found exact file\'" + path + "\'");
                                        }
                                        
                                        requestSetManager.countFile(newRec, false);
                                        requestSetManager.countFile(tmpOldRec, false);
                                        
                                        newEntries.remove();
                                        oldFiles.remove();
                                        oldRec = null;
                                    }
                                    
                                    break;
                                }
                            }
                        }
                    }
                    
                    // A remaining candidate makes the new entry a move from the old path. It takes
                    // the old full path as its local path and keeps the old original id, and
                    // pairMoveCopy removes the deleted entry.
                    if (oldRec != null)
                    {
                        if (UploadWatcher.debugEnabled3)
                        {
                            System.out.println("[RequestGenerator] [parseMove] Move file from\'" + oldRec.getFullPath() + "\' to \'" + targetPath + "\'");
                        }
                        
                        newEntries.remove();
                        newRec.setLocalPath(oldRec.getFullPath());
                        newRec.setOriginalId(oldRec.getOriginalId());
                        pairMoveCopy(newRec, oldRec);
                    }
                    
                    bfTable.resetKey(oldKey);
                }
                
                // Returning inside the try still runs the finally block, which logs completion.
                return;
            }
            else
            {
                // Mirror of the branch above, used when new files outnumber deletions more than 16
                // to 1. It walks the deleted entries and looks up new entries with the same name.
                Iterator oldEntries = bfTable.deletedEntries();
                
                if (UploadWatcher.debugEnabled3)
                {
                    System.out.println("[RequestGenerator] [parseCopy] start");
                    System.out.println("Delete File Iterator =null? " + (oldEntries == null ? "true" : "false"));
                }
                
                while (oldEntries != null && oldEntries.hasNext())
                {
                    if (stopped)
                    {
                        return;
                    }
                    
                    BackupFileLocal oldRec = (BackupFileLocal) oldEntries.next();
                    String targetPath = oldRec.getFullPath();
                    
                    event = new BackupLogEvent();
                    event.message = msg;
                    event.path = targetPath;
                    event.code = -1;
                    backupSetEvent.fireLogBackupEvent(event);
                    
                    // file name used to look up candidates
                    String name = new File(targetPath).getName();
                    BackupFileLocal newRec = null;
                    String targetId = oldRec.getIdentifier();
                    String targetKey = oldRec.getSignature();
                    
                    if (UploadWatcher.debugEnabled3)
                    {
                        System.out.println("[RequestGenerator] [parseCopy] finding same name\'" + name + "\' path = " + targetPath + "\'");
                    }
                    
                    Iterator newFiles = bfTable.findNew(name, oldRec.isDirectory());
                    
                    while (newFiles != null && newFiles.hasNext())
                    {
                        if (stopped)
                        {
                            return;
                        }
                        
                        BackupFileLocal tmpNewRec = (BackupFileLocal) newFiles.next();
                        String path = tmpNewRec.getFullPath();
                        String id = tmpNewRec.getIdentifier();
                        String key = tmpNewRec.getSignature();
                        File f = new File(path);
                        String tmpName = f.getName();
                        
                        // Here the checksum-required test is applied to the new-side candidates,
                        // together with the name check ignoring case.
                        if (tmpName.equalsIgnoreCase(name) && !tmpNewRec.isChecksumRequired())
                        {
                            if (UploadWatcher.debugEnabled3)
                            {
                                System.out.println("[RequestGenerator] [parseCopy] found \'" + path + "\'");
                            }
                            
                            if (oldRec.isDirectory())
                            {
                                // only a directory with the same path ignoring case
                                if (targetPath.equalsIgnoreCase(path))
                                {
                                    if (targetPath.equals(path))
                                    {
                                        if (UploadWatcher.debugEnabled3)
                                        {
                                            System.out.println("[RequestGenerator] [parseCopy] found exact file\'" + targetPath + "\'");
                                        }
                                        
                                        requestSetManager.countFile(tmpNewRec, false);
                                        requestSetManager.countFile(oldRec, false);
                                        
                                        newFiles.remove();
                                        oldEntries.remove();
                                    }
                                    else
                                    {
                                        if (UploadWatcher.debugEnabled3)
                                        {
                                            System.out.println("[RequestGenerator] [parseCopy] found exact but different case file\'" + targetPath + "\'");
                                        }
                                        
                                        newFiles.remove();
                                        swapFiles(null, tmpNewRec);
                                    }
                                    
                                    break;
                                }
                            }
                            else
                            {
                                // As in the other branch, the last new candidate with matching
                                // identifier and signature is kept unless a same-path match ends
                                // the search first.
                                if (targetId.equals(id) && targetKey.equals(key))
                                {
                                    newRec = (BackupFileLocal) tmpNewRec.clone();
                                    if (targetPath.equalsIgnoreCase(path))
                                    {
                                        // matched the exact path including case sensitivity
                                        if (targetPath.equals(path))
                                        {
                                            if (UploadWatcher.debugEnabled3)
                                            {
                                                System.out.println("[RequestGenerator] [parseCopy] found exact file\'" + targetPath + "\'");
                                            }
                                            
                                            requestSetManager.countFile(tmpNewRec, false);
                                            requestSetManager.countFile(oldRec, false);
                                            
                                            newFiles.remove();
                                            oldEntries.remove();
                                            newRec = null;
                                        }
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    if (newRec != null)
                    {
                        if (UploadWatcher.debugEnabled3)
                        {
                            System.out.println("[RequestGenerator] [parseCopy] copy file from\'" + newRec.getFullPath() + "\' to \'" + targetPath + "\'");
                        }
                        
                        // This branch does not iterate new entries, so the paired new record is
                        // removed from the table directly before it is re-added as a move.
                        bfTable.remove(newRec);
                        
                        newRec.setLocalPath(oldRec.getFullPath());
                        newRec.setOriginalId(oldRec.getOriginalId());
                        pairMoveCopy(newRec, oldRec);
                    }
                }
            }
        }
        finally
        {
            if (UploadWatcher.debugEnabled3)
            {
                System.out.println("[RequestGenerator] [parseCopy] end");
            }
            
            // The completion message wraps the opening message with the completion text. It is
            // logged even when the method returns early because generation was stopped.
            msg = messages.getMessage("BS_GENERAL_MSG", msg, messages.getMessage("BS_COMPLETE"));
            
            event.message = msg;
            event.path = "";
            event.code = -1;
            backupSetEvent.fireLogBackupEvent(event);
            backupSetEvent.fireLogInfoEvent(msg);
            backupSetEvent.fireLogLocalInfoEvent(msg);
        }
    }
    
    /**
     * Requests the "Current" checksum data for the file in the given mode and reads it through a
     * gzip stream that tolerates errors. Any failure becomes an IOException with the
     * DELTA_CHK_ERROR message and the original exception as its cause.
     */
    protected InputStream openDeltaStream(String filePath, String filename, String mode)
        throws IOException
    {
        ChecksumRequest request = new ChecksumRequest(backupSetId, backupSetName, backupSetLabel, "Current", filePath, 1, jobContext, mode);
        InputStream in = null;
        
        try
        {
            in = new TolerantGzipInputStream(request.openStream());
        }
        catch (Exception e)
        {
            IOException ioe = new IOException(messages.getMessage("DELTA_CHK_ERROR", e.getMessage()));
            ioe.initCause(e);
            throw ioe;
        }
        
        return in;
    }
    
    /**
     * Generate the delta file of an updated file against the remote checksum.
     * 
     * @return the file set up for delta upload, or null when a full upload is needed.
     */
    public BackupFileLocal generateDelta(BackupFileLocal bfLocal)
    {
        deltaListenerHub.addListener(deltaListener);
        String filePath = bfLocal.getSourceFile().getAbsolutePath();
        String absPath = null;
        File outTempFile = backupSetSettings.createDeltaTempFile(bfLocal.getEntryKey(), localCopy);
        String fileChecksum = "";
        String file = bfLocal.getFullPath();
        long fileSize = bfLocal.getFileSize();
        InputStream inChecksum = null;
        int compressFlag = bfLocal.getCompressType();
        File outFile = bfLocal.getDeltaFile();
        
        try
        {
            try
            {
                // open checksumStream to get checksum of the file
                fileChecksum = "I".equals(deltaMode) ? bfLocal.getPreviousChecksum() : bfLocal.getFullChecksum();
                inChecksum = openDeltaStream(file, bfLocal.getFileName(), deltaMode);
            }
            catch (Exception e)
            {
                // no checksum available, set to F for full upload
                bfLocal.setDeltaType("F");
                
                String message = messages.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", file);
                String msg = localizeMessage(message);
                requestSetManager.addDoneBytes(-fileSize);
                MessageEvent event = new MessageEvent("gdt", msg);
                backupSetEvent.fireLogInfoEvent(event);
            }
            
            if (inChecksum == null)
            {
                // do full upload if no checksum can be obtained
                bfLocal.setDeltaType("F");
                return null;
            }
            
            try
            {
                String prompt = "";
                // Only mode "D" is labelled differential; every other mode, including "I", is
                // labelled incremental.
                if ("D".equals(deltaMode))
                {
                    prompt = messages.getMessage("DELTA_DIFFERENTIAL");
                }
                else
                {
                    prompt = messages.getMessage("DELTA_INCREMENTAL");
                }
                String s = messages.getMessage("DELTA_GEN_DELTA_FILE", prompt, fileChecksum);
                s = localizeMessage(s);
                BackupLogEvent event = new BackupLogEvent();
                event.message = s;
                event.path = file;
                event.code = -1;
                backupSetEvent.fireLogBackupEvent(event);
                
                // log to remote
                backupSetEvent.fireLogServerInfoEvent(s);
                
                // Log to trace
                MessageEvent aEvent = new MessageEvent("gdt", s);
                backupSetEvent.fireLogInfoEvent(aEvent);
                
                // The folder for the delta output is created if missing. If that fails, the error
                // is logged, the bytes are rolled back and null is returned.
                File tmpDir = bfLocal.getDeltaFile().getParentFile();
                try
                {
                    if (!tmpDir.exists())
                    {
                        FileOps.mkdirs(tmpDir, true);
                    }
                }
                catch (Exception e)
                {
                    String exceptionMsg = e.getMessage();
                    MessageEvent event1 = new MessageEvent("gdt", messages.getMessage("DELTA_CHK_ERROR", localizeMessage(exceptionMsg)));
                    backupSetEvent.fireLogErrorEvent(event1);
                    requestSetManager.addDoneBytes(-fileSize);
                    return null;
                }
                
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile), 65536));
                DeltaOptions deltaOptions = new DeltaOptions(compressFlag, out);
                InputStream in = backupSetSettings.openInputStream(filePath);
                
                // The delta may grow up to this percentage of the file. A 10,000,000-byte file
                // with a ratio of 50 allows 5,000,000 bytes; going past that raises
                // MaxDeltaSizeExceededException.
                long deltaMaximumSize = (fileSize * backupSetSettings.getMaxDeltaRatio()) / 100;
                // This local hides the deltaThreshold field. Its value comes from getBlockSize,
                // which returns -1 in this class unless a subclass overrides it.
                int deltaThreshold = getBlockSize(filePath);
                DeltaGenerator dg = new DeltaGenerator(deltaOptions, deltaListenerHub, filePath, fileSize,
                                                 file, outTempFile, inChecksum, in, deltaThreshold, deltaMaximumSize);
                deltaEvent = new DeltaProgressEvent();
                deltaEvent.message = messages.getMessage("BLACKET", prompt);
                deltaEvent.path = file;
                // Resetting the sent counter makes the rollbacks in the catch blocks subtract only
                // bytes counted for this file.
                deltaBytesSent = 0;
                deltaFileSize = fileSize;
                backupSetEvent.fireLogDeltaEvent(deltaEvent);
                dg.generate();
            }
            catch (DeltaInterruptedException die)
            {
                // An interrupted generation rolls back the transferred and done bytes and returns
                // null without logging.
                requestSetManager.addTransferredBytes(-deltaBytesSent);
                requestSetManager.addDoneBytes(-fileSize);
                return null;
            }
            catch (MaxDeltaSizeExceededException me)
            {
                requestSetManager.addTransferredBytes(-deltaBytesSent);
                requestSetManager.addDoneBytes(-fileSize);
                // do full upload if delta size exceed max. size
                
                String message = messages.getMessage("BS_DELTA_BLOCK_OVER_RATIO", new Object[] {file, Integer.toString(backupSetSettings.getMaxDeltaRatio())});
                String msg = localizeMessage(message);
                MessageEvent event1 = new MessageEvent("gdt", msg);
                backupSetEvent.fireLogInfoEvent(event1);
                
                backupSetEvent.fireLogServerInfoEvent(msg);
                
                bfLocal.setDeltaType("F");
                
                if (FileOps.exists(outTempFile))
                {
                    FileOps.delete(outTempFile);
                }
                if (FileOps.exists(outFile))
                {
                    FileOps.delete(outFile);
                }
                
                return null;
            }
            catch (DeltaException mED)
            {
                // do full upload if there is error during delta generation
                requestSetManager.addTransferredBytes(-deltaBytesSent);
                requestSetManager.addDoneBytes(-fileSize);
                
                String message = messages.getMessage("DS_DELTA_CORRUPT", file);
                String msg = localizeMessage(message);
                MessageEvent event1 = new MessageEvent("gdt", msg);
                backupSetEvent.fireLogInfoEvent(event1);
                
                backupSetEvent.fireLogServerInfoEvent(msg);
                return null;
            }
            finally
            {
                // Reached only after the null check above, so the checksum stream is closed on
                // every path that opened it.
                inChecksum.close();
            }
            
            // log the delta size against the file size
            long outFileSize = outTempFile.length();
            long percent = outFileSize * 100 / fileSize;
            String by = SizeFormatter.format(outFileSize);
            String to = SizeFormatter.format(fileSize);
            String per = Long.toString(percent);
            String msg = messages.getMessage("DB_DELTA_GENERATE_SUMMARY", new Object[] {by, to, per});
            msg = localizeMessage(msg);
            MessageEvent event1 = new MessageEvent("gdt", msg);
            backupSetEvent.fireLogInfoEvent(event1);
            backupSetEvent.fireLogServerInfoEvent(msg);
            
            // On success the entry is sent as a delta in the current mode. Its local file becomes
            // the temp output, and it takes that file's size and the checksum chosen above.
            bfLocal.setDeltaType(deltaMode);
            bfLocal.setLocalFile(outTempFile);
            bfLocal.setDeltaSize(outTempFile.length());
            bfLocal.setChecksum(fileChecksum);
            return bfLocal;
        }
        catch (Exception e)
        {
            String message = messages.getMessage("DS_DELTA_CORRUPT", file);
            String msg = localizeMessage(message);
            MessageEvent aEvent = new MessageEvent("gdt", msg);
            backupSetEvent.fireLogInfoEvent(aEvent);
            
            backupSetEvent.fireLogServerInfoEvent(msg);
            AppLog.log("RequestGenerator", "genDelta Error" + file, "Reason=" + e.getMessage());
            return null;
        }
        finally
        {
            // An empty progress event clears the display for this file before the listener is
            // detached.
            deltaEvent = new DeltaProgressEvent();
            backupSetEvent.fireLogDeltaEvent(deltaEvent);
            deltaListenerHub.removeListener(deltaListener);
        }
    }
    
    /**
     * Returns the rate tracker that holds the counters and byte totals, despite the method name.
     */
    public TransferRateTracker getPermissionList()
    {
        return requestSetManager;
    }
    
    /**
     * Same test as run()'s exit condition except for the finished flag, so it can be true before
     * markFinished is called.
     */
    public boolean canRunNow()
    {
        return (hasPendingWork() && (backupOptions == null || backupOptions.isCompleted()) && !isProcessing() && concurrencyManager.getActiveCount() == 0);
    }
    
    /**
     * Synchronized, and returns early once stopped, so the concurrency manager is shut down at
     * most once. Unlike stop(), this leaves the table and the delta queue as they are.
     */
    public synchronized void abort()
    {
        if (stopped)
            return;
            
        stopped = true;
        concurrencyManager.shutdown(true);
    }
    
    /**
     * Subclasses override this to give generateDelta a block size for the path; this class always
     * returns -1.
     */
    protected int getBlockSize(String path)
    {
        return -1;
    }
    
    /**
     * Returns the text after the last dot. "archive.tar.gz" gives "gz", "README" gives "", and
     * "name." gives "".
     */
    protected String getFileExtension(String fileNameString)
    {
        int index = fileNameString.lastIndexOf(".");
        if (index == -1)
        {
            return "";
        }
        
        return fileNameString.substring(index + 1);
    }
    
    /**
     * In local-copy runs, messages get the local-copy label prefixed through BS_GENERAL_MSG;
     * otherwise they are returned as is.
     */
    protected String localizeMessage(String msg)
    {
        return (localCopy ? messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), msg) : msg);
    }
    
    public boolean isDeltaPending()
    {
        return deltaPending;
    }
    
    public void setDeltaPending(boolean b)
    {
        deltaPending = b;
    }
    
    // Access to the delta progress fields for other classes of this package
    static long getDeltaFileSize(FileRequestGenerator generator)
    {
        return generator.deltaFileSize;
    }
    
    static long getDeltaBytesSent(FileRequestGenerator generator)
    {
        return generator.deltaBytesSent;
    }
    
    /**
     * Returns the value just stored, so callers can chain the update.
     */
    static long setDeltaBytesSent(FileRequestGenerator generator, long deltaBytesSent)
    {
        generator.deltaBytesSent = deltaBytesSent;
        return deltaBytesSent;
    }
    
    /**
     * Either argument may be null; parseMoveOrCopy passes a null deleteRec. Each non-null record
     * gets its new operation type, is counted with true and is rewritten in the table.
     */
    protected void swapFiles(BackupFileLocal deleteRec, BackupFileLocal newRec)
    {
        if (deleteRec != null)
        {
            deleteRec.setOperationType(FileOperationType.DELETE_FILE);
            requestSetManager.countFile(deleteRec, true);
            bfTable.update(deleteRec);
        }
        if (newRec != null)
        {
            newRec.setOperationType(FileOperationType.NEW_FILE);
            requestSetManager.countFile(newRec, true);
            bfTable.update(newRec);
        }
    }
}
