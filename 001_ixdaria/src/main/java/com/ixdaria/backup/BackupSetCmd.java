/*
 * Runs one backup set job from start to finish. execute sets up a status heartbeat, an event
 * listener, the tree builder and the IPC threads, then calls runBackup and finally runDeltaMerge.
 * runBackup checks the settings, the temp folder and whether another backup is running. It may
 * take a volume shadow copy, loads the file lists already held locally and remotely, and then
 * feeds the sorted source paths to a local copier, a remote uploader or both. The steps pass their
 * results through shared fields such as localCopier, fileUploader, requestGenerator, shadowCopy
 * and cancelled, so a later step depends on what the earlier ones left there. Cleanup runs in
 * nested finally blocks in reverse order of set-up. Empty protected hooks let subclasses add work
 * at fixed points.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.ListenerRegistry;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.encryptedio.PipeHeartbeatThread;
import com.ixdaria.encryptedio.DecryptSetInfo;
import com.ixdaria.encryptedio.ExtraLocalBackup;
import com.ixdaria.encryptedio.FileFilter;
import com.ixdaria.encryptedio.MergeSetting;
import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.BackupFileSource;
import com.ixdaria.encryptedio.DeltaMergeRequest;
import com.ixdaria.encryptedio.LocalCopyPaths;
import com.ixdaria.encryptedio.ShadowCopyFileSource;
import com.ixdaria.encryptedio.ShallUploadSyncer;
import com.ixdaria.encryptedio.BackupLimiter;
import com.ixdaria.encryptedio.RateLimiterImpl;
import com.ixdaria.obc.core.bset.file.AbortException;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.ImpersonationHelper;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.BackupMode;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.StartBackup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the state of a backup run in fields that runBackup fills in step by step. Later steps and
 * the finally blocks read those fields, so after an early return many of them may still be null,
 * and every cleanup path null-checks them first.
 */
public class BackupSetCmd extends BackupTask
{
    /**
     * Created in createIpcThreads2 and started in startIpcThreads. isBackupRunning queries it to
     * detect a run of this set that is already going, and stopIpcThreads shuts it down.
     */
    protected BackupIpcThread ipcThread                      = null;

    /**
     * Each use of this thread in isBackupRunning, startIpcThreads and stopIpcThreads is guarded by
     * a null check, so while it is null those methods act on ipcThread alone.
     */
    protected OtherIpcThread otherIpcThread                  = null;

    /**
     * Exists only when useShadowCopy was true in createIpcThreads2. createShadowCopy polls it for
     * a snapshot already in progress and starts it just before taking its own. runBackup's inner
     * finally shuts it down under the same useShadowCopy condition.
     */
    private ShadowCopyIpcThread shadowCopyIpcThread          = null;

    /**
     * Started first in execute and shut down in execute's finally, so it covers initialize, the
     * backup and all of the cleanup.
     */
    private PipeHeartbeatThread statusThread = null;
    /**
     * Registered on eventSink for the whole of execute and removed in its outermost finally, so it
     * receives every event the run fires.
     */
    private EventListener listener = new BackupEventListener(this);

    /**
     * Only when this is on does uploadBackupFiles run the extra local-copy-volume and
     * root/network-path tests that can switch syncPoint off.
     */
    final static private boolean checkVolumes = SystemInfo.isDebug;

    /**
     * True when the system debug flag is set or when the named system property equals "true",
     * ignoring case. It controls dumpBackupSet, the impersonation stop check, console messages and
     * the DEBUG request mode.
     */
    public static final boolean debug = SystemFlags.isDebug() || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"));

    protected LocalizedResources messageBundle = messages;

    /**
     * Set at the very end of runBackup's outer finally, or early when impersonation fails in debug
     * mode. Being volatile, the write is visible to other threads without locking.
     */
    protected volatile boolean backupStopped = false;
    /**
     * Checked before each long step and inside the source loop. Once it is true, the remaining
     * steps return quietly instead of raising an error. volatile makes a change from another
     * thread visible to these checks.
     */
    protected volatile boolean cancelled = false;
    /**
     * Shared by sendStartBackup's retry pause and createShadowCopy's one-minute wait for another
     * snapshot.
     */
    protected Sleeper sleeper = new Sleeper();

    // common objects
    protected static BackupLimiter requestPool = new RateLimiterImpl(2);

    /**
     * Created only by the remote step of runBackup. uploadBackupFiles runs the remote upload only
     * when this and fileUploader are both non-null.
     */
    protected RequestGenerator requestGenerator = null;

    protected BackupSetInfo backupSet;
    /**
     * A fresh destination made for each command. Its job id is sent with both the StartBackup and
     * the EndBackup requests, and it is also passed to the RequestGenerator.
     */
    protected BackupDestination sessionInfo;
    protected String backupSetName;
    protected FileTreeBuilder treeBuilder;
    /**
     * Opened in initialize only when offsiteEnabled is true, and closed in closeResources.
     */
    protected LocalCopyHandler localCopyHandler = null; 
    /**
     * Assigned twice in a normal remote run: first by createShadowCopy in the default directory
     * mode, and then again in runBackup's remote step using the remote file list and the request
     * generator.
     */
    protected BackupSetChangeFile fileUploader;
    /**
     * Stays null unless every step of the local-copy set-up succeeds, and uploadBackupFiles skips
     * the whole local copy while it is null.
     */
    protected BackupSetChangeFileLocal localCopier;		
    protected ShadowCopy shadowCopy = null;
    protected boolean shadowCopySupported;
    protected boolean licensed;
    /**
     * Requires platform support, the set's shadow-copy switch and a paid licence all at once. It
     * decides whether the shadow-copy IPC thread is created and whether it is shut down.
     */
    private boolean useShadowCopy = false;
    /**
     * True only on platforms that are neither Mac, Windows nor the other-platform flag. Together
     * with the Mac flag, it decides whether chmodPath does anything.
     */
    protected static boolean isUnixLike = 
        !SystemFlags.IS_MAC && !SystemFlags.IS_WINDOWS && !SystemFlags.IS_OTHER_PLATFORM;
    /**
     * Starts as "info". reportStopStatus may change it to "erro" or "warn", and closeResources
     * sends it with the completed event. Because reportStopStatus runs in an inner finally before
     * closeResources, the final value is always the one sent.
     */
    protected String completionStatus = "info";
    protected BackupToLocalTask localBackupWriter = null;
    protected String bsetKey;
    /**
     * True when the edition supports local copy and the set has local copy enabled, or after
     * enableSeedLoad. It gates the local copy path and the local copy handler, not the remote
     * upload.
     */
    protected boolean offsiteEnabled = false;
    protected boolean pending = false;
    protected String backupType;
    /**
     * Deleted after every run in execute. reportAlreadyRunning also deletes it when either
     * indicator file exists.
     */
    protected File statusDir; // holds the "warning" and "error" indicator files
    /**
     * Filled while the remote tree thread runs, and closed in runBackup's inner finally when
     * non-null.
     */
    protected RemoteBdb remoteFileList = null;
    /**
     * Built and loaded by readLocalFiles. It must exist before createLocalCopier, which reads it,
     * and it is closed in runBackup's inner finally.
     */
    protected LocalBdbRebuildTask localFileReader = null;
    /**
     * Opened from the file store manager in the local copy step, and closed in runBackup's outer
     * finally when non-null.
     */
    private VirtualMachineFile localTarget = null;
    protected Thread remoteTreeThread;
    protected Thread requestGeneratorThread;
    protected Thread localBackupThread = null;
    /**
     * A subclass's prepare can clear this flag to end runBackup quietly before the temp folder
     * checks.
     */
    protected boolean ready = true;
    /**
     * Holds a message key, not text. execute passes it through messages.getMessage before
     * reportStopStatus, while logEndBackup passes the raw key to EndBackup and to the local end
     * event.
     */
    public String stopSuccessMessage = "BS_STOP_SUCCESS";		
    /**
     * False only when local copy is enabled and set to local-only, or after enableSeedLoad. When
     * false, both the historical remote-job check and the remote upload step are skipped.
     */
    public boolean remoteUpload = false;
    public String localCopyDest;
    /**
     * When true, local copy messages lose their "local copy" prefix, the reader and the writer get
     * false for their last flag, and getBackupFlags returns "0".
     */
    public boolean seedLoad = false;
    private ListenerRegistry listenerRegistry = new ListenerRegistry();
    /**
     * Set when the pre-checks throw BackupSetException. It then stops execute from logging the end
     * of the backup and stops runBackup from restoring permissions.
     */
    public boolean historicalBackup = false;
    /**
     * Set when isBackupRunning finds another run. The outer finally then skips restorePermissions,
     * so the other run's folders are left alone.
     */
    public boolean alreadyRunning = false;

    /**
     * Constructs a <code>BackupSetCmd</code> object to execute a regular
     * file backup with the specified parameters. <br>
     *
     * @param backupSet   the backup set to be processed
     * @param setName     the description name run of the backup set
     * @param jobContext  the job context under which the backup set is executed
     */

    public BackupSetCmd(
                        JobContext jobContext,
                        BackupSetInfo backupSet,
                        String setName,
                        BackupSetEvent eventSink,
                        String bsetKey)
    {
        // A backup type of "FILE" is used for the plain file backup that this shorter constructor
        // builds.
        this(jobContext, backupSet, setName, "FILE", eventSink, bsetKey);
    }

    /**
     * Constructs a <code>BackupSetCmd</code> object to execute a backup of
     * the specified type with the specified parameters. <br>
     *
     * @param backupSet   the backup set to be processed
     * @param setName     the description name run of the backup set
     * @param backupType  string indicating the type of backup
     * @param jobContext  the job context under which the backup set is executed
     */

    public BackupSetCmd(
                        JobContext jobContext,
                        BackupSetInfo backupSet,
                        String setName,
                        String backupType,
                        BackupSetEvent eventSink,
                        String bsetKey)
    {
        // The base class is given the job context and event sink first. The remaining fields are
        // derived from the backup set and from the licence that the context holds.
        super(jobContext, eventSink);

        this.backupSet = backupSet;
        this.bsetKey = bsetKey;
        sessionInfo = new BackupDestination();
        shadowCopySupported = SystemFlags.SHADOW_COPY_AVAILABLE && backupSet.isShadowCopyEnabled();
        licensed = jobContext.getBackupContext().getLicense().isPaidEdition();
        // shadowCopySupported already includes the platform flag, so this effectively adds the
        // paid-licence requirement on top of it.
        useShadowCopy = shadowCopySupported && licensed && SystemFlags.SHADOW_COPY_AVAILABLE;
        // Example: if the edition supports local copy and the set has local copy enabled and
        // local-only, this is true and the next line gives remoteUpload false. If local copy is
        // disabled, remoteUpload is true whatever the local-only flag says.
        offsiteEnabled = JobContext.getEdition().isLocalCopySupported() && backupSet.getLocalCopySetting().isEnabled();
        // Skip remote upload when the backup is kept locally only.
        remoteUpload = !offsiteEnabled || !backupSet.getLocalCopySetting().isLocalOnly();
        localCopyDest = backupSet.getLocalCopyPath();
        // Only the empty string falls back to the default job name. A null setName is kept as
        // null.
        backupSetName = "".equals(setName) ? backupSet.getDefaultJobName() : setName;
        this.backupType = backupType;
        this.statusThread = new PipeHeartbeatThread(jobContext.getBackupContext());
        // Built from the raw setName argument rather than from the resolved backupSetName.
        this.statusDir = getStatusDir(jobContext, backupSet, setName);

        // The retry-time counter is static, so it is reset here for each new command and covers
        // only this run's sends.
        RetryingSender.resetTotalRetryTime();
    }

    /**
     * Constructs the IPC threads without starting them. ipcThread is started by startIpcThreads
     * after the already-running check, and the shadow-copy thread is started only inside
     * createShadowCopy, just before a snapshot is taken.
     */
    protected void createIpcThreads2() {
        // create BackupIpcThread, indicate the backup status is running
        if (DebugFlags.LOG_IPC) {
            String message = CoreSettings.format("BackupSetCmd", "createIpcThreads()", "Create BackupIpcThread, IpcDir:" + backupSet.getIpcDir()
                                                                                         + ", BackupIpcRunningStatus:" + getIpcStatus());
            eventSink.fireLogInfoEvent(message);
        }
        // The status passed here comes from getIpcStatus, which subclasses can override to
        // advertise a different running status.
        ipcThread = new BackupIpcThread("[Thread][BackupIpcThread]", backupSet.getIpcDir(), getIpcStatus(), eventSink);
        if (DebugFlags.LOG_IPC) {
            String message = CoreSettings.format("BackupSetCmd", "createIpcThreads()", ipcThread.getName() + " BackupIpcThread Created");
            eventSink.fireLogInfoEvent(message);
        }
        // The shadow-copy IPC thread is built only when the paid shadow-copy feature is usable,
        // which is why every later use of it sits behind useShadowCopy or behind the same licence
        // checks.
        if (useShadowCopy) {
            final String sStatus;
            sStatus = OtherIpcThread.buildStatus(backupSet.getIpcKey(), backupSet.getName());	  
            if (DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "createIpcThreads()", "Create ShadowCopyIpcThread, sStatus:" + sStatus);
                eventSink.fireLogInfoEvent(message);
            }
            shadowCopyIpcThread = new ShadowCopyIpcThread(jobContext, eventSink);
            if (DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "createIpcThreads()", shadowCopyIpcThread.getName() + " ShadowCopyIpcThread Created");
                eventSink.fireLogInfoEvent(message);
            }
        }		
    }


    /**
     * Execute Backup
     */

    @SuppressWarnings("finally")
    public void execute(){
        // Each resource is acquired one nesting level deeper than the last and released in its own
        // finally. The listener, the heartbeat and closeResources are therefore always undone,
        // even when an earlier cleanup step throws.
        eventSink.addListener(listener);
        try {
            statusThread.start();
            try {				
                initialize();
                try {					
                    createIpcThreads2();
                    try {
                        CoreSettings.trace("BackupSetCmd", "Execute...");
                        // runDeltaMerge also runs when runBackup returns early after a failed
                        // check, because those early returns are normal returns. It is skipped
                        // only when runBackup throws.
                        runBackup();
                        runDeltaMerge();
                    } catch (Throwable error) {
                        CoreSettings.trace("BackupSetCmd", "fireInterruptedBySystemEvent");
                        eventSink.fireInterruptedBySystemEvent("");
                        eventSink.fireLogErrorEvent(getErrorDetail(error));
                    } finally {
                        cleanupBackup();
                        // The status folder and the cache folder are removed on every exit path,
                        // including an already-running skip and a failure.
                        FileOps.deleteAll(statusDir);
                        FileOps.deleteAll(backupSet.getCacheDir());
                        if (!historicalBackup) {
                            logEndBackup();                            
                        }
                        // reportStopStatus must run before closeResources in the outer finally,
                        // because it sets the completionStatus that closeResources sends.
                        reportStopStatus( messages.getMessage(stopSuccessMessage));
                    }						
                }
                finally{
                    closeResources();				
                }
            } finally {
                statusThread.shutdown();
            }
        } finally {			
            eventSink.removeListener(listener);						
        }
    }

    /**
     * Execute Backup. Invokes <code>execute</code>.
     *
     * @see #execute
     */

    public void run() {
        // Anything that escapes execute, such as an error raised inside a finally block, is
        // printed to stderr so that nothing leaves run.
        try {
            execute();
        } catch (Throwable t) {
        	t.printStackTrace(System.err);
        }
    }

    /**
     * Override this method to do additional clean-up
     * after <code>runBackup</code> terminates.
     */

    protected void cleanupBackup() {
    }

    /**
     * Override this method to do additional processing at the beginning of
     * <code>runBackup</code>.
     *
     * @see #runBackup
     */
    protected void prepare() throws IOException {
    }

    /**
     * Performs pre-checks and start the backup operation. 
     */
    @SuppressWarnings("finally")
    private void runBackup() throws MSExchangeExpt, VddkException, IOException,
        InterruptedException, SQLException
    {
        // Impersonation is prepared before any check, and the debug-only check further down relies
        // on it.
        ImpersonationHelper.prepare(backupSet, eventSink);

		if (jobThread != null)
		{
			jobThread.setPriority(128 * 128);
		}
        
        // A BackupSetException from the pre-checks means the job is historical, so it is reported
        // as stopped by job interruption rather than as an error. Early returns before the try
        // further down skip this method's cleanup finally, and only execute's cleanup runs for
        // them.
        try {
            runPreChecks();
        } catch (BackupSetException se) {
            historicalBackup = true;
            eventSink.fireStopByJobInterruptedEvent(messages.getMessage("HISTORICAL_BACKUP_JOB") + ": " + backupSetName);
            return;
        }

        try {
            // A subclass can reject its settings by throwing here. Only the message is logged, and
            // the backup ends without starting.
            validateSettings();
        } catch (Exception error) {
            eventSink.fireLogErrorEvent(error.getMessage());
            return;
        }

        // The set dump and the stop-on-impersonation-failure check happen only in debug mode. A
        // failed impersonation marks the backup as stopped before any data is touched.
        if (debug) {
            dumpBackupSet(backupSet);
            if (jobContext.isStopOnImpersonationFailure() && !ImpersonationHelper.impersonate(backupSet, eventSink)) {
                eventSink.fireLogErrorEvent("Impersonation failed when failed impersonation is enabled. Backup is stopped.");             
                backupStopped = true;
                return;
            }
        }

        // The subclass hook runs after all generic checks and can stop the run by clearing ready.
        prepare();
        if (!ready) {
            return;
        }

        String tempDir = backupSet.getTempPath();

        // check if local temp dir exist
        if (! backupSet.exists(new File(tempDir)))
        {
            String msg = messages.getMessage("TEMP_DIR_NOT_EXIST") + " " + messages.getMessage("TEMP_DIR") + " = \"" + tempDir + "\"";
            eventSink.fireLogErrorEvent(msg);
            return;
        }
        // check if local temp dir access denied
        if (! backupSet.canAccess(new File(tempDir)))
        {
            String msg = messages.getMessage("TEMP_DIR_ACCESS_DENIED") + " " + messages.getMessage("TEMP_DIR") + " = \"" + tempDir + "\"";
            eventSink.fireLogErrorEvent(msg);
            return;
        }

        final String sMsg = messages.getMessage("BS_USING_WORKING_DIR");
        LogEvent logEvent2 = new LogEvent();
        logEvent2.message = sMsg;
        logEvent2.detail = tempDir;
        logEvent2.progress = -1;
        // The same working-folder message goes separately to the client progress log, the local
        // UI, the server log and the client activity log. The progress value -1 is used for all
        // such plain messages, while the final stop report uses 100.
        eventSink.fireLogBackupEvent(logEvent2);      	   // report progress on client

        String sMsg2 = messages.getMessage("BS_GENERAL_MSG", sMsg, tempDir);
        eventSink.fireLogLocalInfoEvent(sMsg2);     // report to local  ui		
        eventSink.fireLogServerInfoEvent(sMsg2);      // report to server
        eventSink.fireLogInfoEvent(sMsg2);            // report to client activity log

        if (jobThread != null)
        {
            // The pipe message file sits in the job thread's slot folder and is named after the
            // canonical instance file. closeResources builds the same name for the finish message.
            String sFileName = jobThread.getMessagePipeSlotPath() + File.separator + jobContext.getBackupContext().getInstanceFile().getCanonicalFile().getName();

            jobThread.sendPipe(sFileName, messages.getMessage("BS_START_BACKUP", backupSet.getName()));            	
        }

        // From here on, every exit passes through the finally below. That block stops the request
        // generator and the local writer, closes the local target, runs chmod, may restore
        // permissions and stops the IPC threads.
        try {
            // JVM not licensed for NAS, not support
            if (!jobContext.getBackupContext().getLicense().isJvmRoyaltyPaid() && SystemFlags.IS_NAS)
            {
                eventSink.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
                return;
            }
            // The run stops only when there are no sources, no filters and no extra source at
            // once. Any one of the three lets the backup proceed.
            if (backupSet.getSourceList().isEmpty() &&
                backupSet.getFilterList().isEmpty() &&
                !backupSet.hasExtraSource())
            {
                eventSink.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
                // report to local ui
                eventSink.fireLogLocalWarnEvent("NO_FILE_SELECTED_BACKUP");                    	
                return;
            }
            ChoiceItem choice;
            choice = new ChoiceItem();
            // The check runs before this run's ipcThread is started. Both outcomes go through the
            // same ChoiceItem, whose value reportAlreadyRunning then parses to name the running
            // set.
            if (isBackupRunning(choice) == true) {
                alreadyRunning = true;
                reportAlreadyRunning(choice.getValue());
                return;
            }
            // The IPC threads start only after the running check has passed, so a skipped run
            // never advertises itself as running.
            startIpcThreads();
            beforeStart();

            // Create Shadow Copy if user turn on this feature
            createShadowCopy(); 
            try
            {
                if (false)
                    throw (ShadowExpt) null;

                // The directory mode read here is passed to both createLocalCopier and
                // createFileUploader, so the local and remote sides use the same mode.
                boolean IsDirectory = backupSet.isDirectoryMode();
                // Local Copy file backup
                if (!cancelled && offsiteEnabled) 
                {     
                    // check destination dir does exist?			 
                    if (!ExtraLocalBackup.isSeparatorValid(localCopyDest) ||
                        !backupSet.exists(new File(localCopyDest)))  
                    {                    				
                        String errMsg = 
                            messages.getMessage("COMMON_ERROR", messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST")) + " " + messages.getMessage("DESTINATION") + " = \"" + localCopyDest + "\"";
                        // In a normal local copy the error is wrapped with the local copy label.
                        // In seed load it is logged as it stands.
                        if (! seedLoad) {  
                            errMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), errMsg);
                        }
                        eventSink.fireLogErrorEvent(errMsg);
                        // report to local ui
                        eventSink.fireLogLocalErrorEvent(errMsg);                          					
                    }  
                    else
                    {    
                        // check if the destination access is denied
                        if (!backupSet.canAccess(new File(localCopyDest)))
                        {
                            String errMsg = 
                                messages.getMessage("COMMON_ERROR", messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_ACCESS_DENIED")) + " " + messages.getMessage("DESTINATION") + " = \"" + localCopyDest + "\"";                           
                            
                            if (! seedLoad) {
                                errMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), errMsg);
                            }
                            
                            eventSink.fireLogErrorEvent(errMsg);
                            eventSink.fireLogLocalErrorEvent(errMsg);    	            	    
                        }
                        else
                        {                    		
                            try
                            {									
                                CoreSettings.trace("BackupSetCmd", "LocalCopy backup getBFS");
                                // create LocalTarget
                                localTarget = (VirtualMachineFile)BackupContext.fileStoreManager.open(localCopyDest, backupSet.getId(), backupSet.getName(), "", new EventHandler());
                               
                                // check if Job folder exist
                                File rootDir = new File(localTarget.getHome(), backupSetName);							
                                CoreSettings.trace("BackupSetCmd", " Check backup Job dir");
                                if (FileOps.exists(rootDir) == false)
                                {
                                    eventSink.fireLogInfoEvent("[BackupSetCmd] Make backup Job dir");
                                    FileOps.mkdirs(rootDir);						
                                } 	
                                CoreSettings.trace("BackupSetCmd", "readExtraLocalBackupFolder");
                                // The order is required: the reader must be loaded before the
                                // copier that consumes it, and the writer must exist and be
                                // initialised before the copier that feeds it.
                                readLocalFiles(localTarget); 
                                CoreSettings.trace("BackupSetCmd", "createBackupToLocal");
                                createLocalBackupWriter(localTarget); 
                                CoreSettings.trace("BackupSetCmd", " createBDB");
                                // initialize BDB by empty call
                                localBackupWriter.init();
                                CoreSettings.trace("BackupSetCmd", "createBackupSetChangeFileLocal");
                                createLocalCopier(IsDirectory);  
                            }
                            catch (Throwable t)
                            {                	   
                                t.printStackTrace();
                                String errMsg = "Unable to do " + (seedLoad?"Seed Load":"LocalCopy") + ", Error = " + t.getMessage();
                                eventSink.fireLogErrorEvent(errMsg);
                                eventSink.fireLogLocalErrorEvent(errMsg);
                            }
                        }
                    }
                }
                // The remote step runs only when the upload is not local-only and the run has not
                // been cancelled.
                if (!cancelled && remoteUpload) {           
                    try {
                        CoreSettings.trace("BackupSetCmd", "getRemoteFileList");
                        // The remote file list is loaded first. A cancellation during the load
                        // returns at once, and the finally blocks release whatever was opened.
                        downloadRemoteFiles();
                        if (cancelled) {
                            return;
                        }
                        CoreSettings.trace("BackupSetCmd", "createRequestGenerator");
                        // The generator must exist and be initialised before createFileUploader,
                        // because the new uploader is built with it. That uploader replaces the
                        // one createShadowCopy made.
                        createRequestGenerator();
                        CoreSettings.trace("BackupSetCmd", "createBDB");
                        // initialize BDB by empty call
                        requestGenerator.init();
                        CoreSettings.trace("BackupSetCmd", "createBackupSetChangeFile");
                        createFileUploader(IsDirectory);
                       
                    } catch (Throwable t) {                		
                        t.printStackTrace();
                        String errMsg = "Unable to do Offsite backup, Error= " + t.getMessage(); 
                        eventSink.fireLogErrorEvent(errMsg);					
                    }
                }

                // Runs whatever the earlier steps managed to set up. It decides which parts to run
                // from localCopier, fileUploader and requestGenerator being non-null.
                uploadBackupFiles();
            } catch (AbortException fbs) {
            } catch (ShadowExpt se) {
                eventSink.fireLogErrorEvent(se.getMessage());
            }
            catch (Exception e) {
                // An interrupted I/O error is only logged. Every other exception is rethrown and
                // reaches execute's catch, after the finally blocks here have run.
                if (e instanceof InterruptedIOException) {
                    eventSink.fireLogErrorEvent(e.getMessage());	
                }
                else {
                    throw e;
                }
            }	
            finally {
                // The readers are closed whether the upload succeeded or not. An existing snapshot
                // is marked finished before the shadow-copy IPC thread stops.
                if (localFileReader != null) { 
                    localFileReader.close();
                }
                if(remoteFileList != null){    
                    remoteFileList.close();
                }
                if (shadowCopy != null && shadowCopy.IsSnapShotCreated()) {
                    shadowCopy.SetBackupfinish(true);
                }
                if (useShadowCopy) {
                    shadowCopyIpcThread.shutdown();					
                }	
           	
            }
        } finally {
            // The request generator and the local writer are stopped before onBackupFinished and
            // before the local target is closed.
            if (requestGenerator != null)
            {
                requestGenerator.stop();
            }
            if (localBackupWriter != null) {
                localBackupWriter.stop();
            }
            onBackupFinished();

            if (localTarget != null)
            {
                BackupContext.fileStoreManager.close(localTarget);						
            }

            // chmod backup path with 777 when backup finished
            chmodPath(backupSet.getIpcDir().getParentFile().getAbsolutePath());

            // Permissions are restored only for a run that actually started, not for a historical
            // job or a run skipped because another was running.
            if (!historicalBackup && !alreadyRunning) {                 
                restorePermissions();
            }
            // backupStopped is set before the IPC threads stop, so the flag is already true when
            // they shut down.
            backupStopped = true;                        
            stopIpcThreads();
        }
    }

    /**
     * Builds the remote file list in a separate thread and waits for it.
     */
    @SuppressWarnings("unused")
    protected void downloadRemoteFiles() throws Throwable
    {
        // Loads the remote file tree on its own named thread but joins it at once, so the caller
        // waits just as it would for a direct call. Cancellation is checked again before the start
        // and after the join.
        if(cancelled) {
            return;
        }
        final String sMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"));
        Runnable beginRemoteTreeTask = new FileBackupStarter(this, sMsg);

        if(cancelled) {
            return;
        }

        remoteTreeThread = new Thread(beginRemoteTreeTask, "Remote Tree Builder");
        remoteTreeThread.start();
        // finishLoading is called on remoteFileList right after the join, so the thread must have
        // set that field unless the run was cancelled meanwhile.
        remoteTreeThread.join();
        if (cancelled) {
            return;
        }
        remoteFileList.finishLoading();

        String msg = messages.getMessage("BS_GENERAL_MSG", sMsg, messages.getMessage("BS_COMPLETE"));

        LogEvent logEvent = new LogEvent();
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.progress = -1;
        eventSink.fireLogBackupEvent(logEvent);      		   // report progress on client
        eventSink.fireLogInfoEvent(msg);     // report to client activity log	
    }

    /**
     * Read the list of existing files in the local copy location.
     * 
     * @throws Throwable
     */   			
    @SuppressWarnings("unused")
    private void readLocalFiles(VirtualMachineFile localTarget) throws Throwable
    {
        // Runs on the caller's thread: load followed by finishLoading must complete before the
        // local copier can be built on top of localFileReader.
        if(cancelled) 
        {
            return;   
        }    

        String sMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES"));
        // In a normal local copy the start message gets the local copy label. In seed load it is
        // logged without it.
        if (! seedLoad) 
           sMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), sMsg);
    	
        // report progress on client
        LogEvent logEvent = new LogEvent();
        logEvent.message = sMsg;
        logEvent.detail = "";
        logEvent.progress = -1;
        eventSink.fireLogBackupEvent(logEvent);      		   
        eventSink.fireLogLocalInfoEvent(sMsg);         
        eventSink.fireLogInfoEvent(sMsg);              
        eventSink.fireLogServerInfoEvent(sMsg);        
        // The reader is built with the set's cache folder, which execute deletes after every run.
        // It is given !seedLoad as its flag.
        localFileReader = new LocalBdbRebuildTask(localTarget, jobContext.getBackupContext(), backupSet, 
                backupSet.getCacheDir().getAbsolutePath(), eventSink, !seedLoad, backupSetName, sMsg);
        localFileReader.load();
 
        localFileReader.finishLoading();     	

        // report after reading completed
        String sMsg2 = messages.getMessage("BS_GENERAL_MSG", sMsg, messages.getMessage("BS_COMPLETE"));

        // The same LogEvent object is reused for the completion message, with its fields reset
        // before it is fired.
        logEvent.message = sMsg2;
        logEvent.detail = "";
        logEvent.progress = -1;
        eventSink.fireLogBackupEvent(logEvent);      
        eventSink.fireLogLocalInfoEvent(sMsg2);        
        eventSink.fireLogInfoEvent(sMsg2);            
        eventSink.fireLogServerInfoEvent(sMsg2);        
    }  

    /**
     * Uploads backup files to the backup set destination (local or offsite location).
     */

    protected void uploadBackupFiles() 
        throws VddkException, IOException, InterruptedException, SQLException
    {		       
        // Feeds the sources first to the local copier, then to the remote uploader. Each part runs
        // only when its objects exist. Errors are turned into an error event instead of being
        // thrown, so runBackup's cleanup still runs in order.
        if (cancelled)
        {
            return;
        }

        // This reads the set's own shadow-copy switch, not useShadowCopy, so paths are mapped
        // through shadowCopy even without a paid licence, provided the platform supports it.
        final boolean shadowCopyEnabled = backupSet.isShadowCopyEnabled();

        UploadCleanupListener cleanupListener = new UploadCleanupListener(this);
        listenerRegistry.register(cleanupListener);

        // sync point stays enabled unless one of the sources rules it out
        boolean syncPoint = true;

        try  
        {
            // collectSourcePaths also writes the cleaned list back into the set through
            // applySourcePaths.
            final ArrayList backupSourcePaths = collectSourcePaths(backupSet);

            // Sorted in natural string order, so the loop below and both uploads see the sources
            // in the same order.
            Collections.sort(backupSourcePaths);

            // The loop only checks existence and works out syncPoint. A missing source produces a
            // warning and is skipped here, but it stays in backupSourcePaths, which both uploads
            // receive unchanged.
            for (int i=0; i<backupSourcePaths.size() && !cancelled; i++) {
                String path = (String)backupSourcePaths.get(i);                		
                File srcPathFile = new File(path);                            
                File srcFileShadowPath;

                // check to see if the source file exist, if not skip it
                if(shadowCopyEnabled && SystemFlags.SHADOW_COPY_AVAILABLE) {                					   
                    String sShadowCopyPath = shadowCopy.VolumeToShadowPath(path);
                    // A drive root such as C:\ is mapped with an extra backslash child so that the
                    // shadow path names the snapshot's root folder.
                    if (path.endsWith(":\\")) { // root path
                        srcFileShadowPath = new File(sShadowCopyPath, "\\");
                    } else {
                        srcFileShadowPath = new File(sShadowCopyPath);
                    }
                    // A path counts as present when the mapped path is exactly a double backslash,
                    // is a volume root, or exists on disk.
                    boolean srcShadowFileExist =  sShadowCopyPath.equals("\\\\") || FileOps.isVolumeRoot(sShadowCopyPath) || FileOps.exists(srcFileShadowPath);         					

                    if (!srcShadowFileExist) {
                        String sourceDisplayString = path;
                        // When the live source exists but its snapshot path does not, the warning
                        // shows both, as the source path followed by an arrow and the shadow path.
                        if (FileOps.exists(srcPathFile)) // source exist, just shadow path does not exist.
                        {
                            if (!path.equals(srcFileShadowPath.getPath())) {
                                sourceDisplayString = path + " -> " + srcFileShadowPath.getPath();
                            }
                        }
                        String msg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", sourceDisplayString);
                        eventSink.fireLogWarnEvent(msg);
                        continue;
                    }
                }
                // does not use shadow copy
                else {
                    String sFilePath = path;
                    srcFileShadowPath = new File(sFilePath);
                    boolean srcShadowFileExist =  sFilePath.equals("\\\\") || FileOps.isVolumeRoot(sFilePath) || FileOps.exists(srcFileShadowPath);         					

                    if (!srcShadowFileExist) {
                        String msg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", srcFileShadowPath.getPath());
                        eventSink.fireLogWarnEvent(msg);
                        continue;
                    }
                }      		

                // Only an existing source can clear syncPoint, and once false it never turns back
                // to true within the loop.
                if (!SystemFlags.IS_MAC && !backupSet.isDirectoryMode()) {
                    syncPoint = false;
                } else if (checkVolumes
                        && (isLocalCopyVolume(shadowCopy.ShadowPathToVolume(srcFileShadowPath.getAbsolutePath()))
                            || isRootOrNetworkPath(srcFileShadowPath.getAbsolutePath()))) {
                    syncPoint = false;
                }
            }

            // change the file path to snapshot path if vss enabled
            final ShadowCopyFileSource fileSelection = new ShadowCopyFileSource(shadowCopy,
                ObcConfig.getRes(), backupSet,eventSink, syncPoint);
            if (cancelled) {
                return;
            }		
            // Runs the whole local copy before the remote upload begins, so the two never read the
            // sources at the same time.
            if (localCopier != null) {
                if (! seedLoad) {
                    String sMsg = messages.getMessage("BS_GENERAL_MSG", 
                            messages.getMessage("BS_LOCAL_COPY"), 
                            messages.getMessage("BS_EXTRA_LOCAL_BEGIN"));
                    
                    LogEvent logEvent = new LogEvent();
                    logEvent.message = sMsg;
                    logEvent.detail = "";
                    logEvent.progress = -1;
                    eventSink.fireLogBackupEvent(logEvent);      
                    eventSink.fireLogLocalInfoEvent(sMsg);         // report to local ui
                    eventSink.fireLogInfoEvent(sMsg);              // report to client activity log
                    eventSink.fireLogServerInfoEvent(sMsg);        // report to server activity log 
                }
                          
                try
                {
                    // The writer thread must be running before files are fed. endInput in the
                    // finally lets it finish even when runFileUpload throws, after which the
                    // thread is joined.
                    localBackupThread = new Thread(localBackupWriter, "BackupToLocal");
                    localBackupThread.start();
                    // Start local backup file uploading   
                    runFileUpload(fileSelection, backupSourcePaths, localCopier);
                }
                finally
                {
                    localCopier.endInput();
                }
                
                localBackupThread.join();

                // The local copy bar is forced to 100 once the writer thread has ended, whatever
                // the last reported value was.
                eventSink.fireSetTotalLocalCopyPercentEvent(new Integer(100));

                // Waits for the writer's pending work after the thread join and before the
                // destination folders and decrypt information are written.
                localBackupWriter.waitForCompletion();

                File file = new File(localCopyDest);                               
                try
                {
                    // create the dir if not exist
                    if (!FileOps.exists(file)) {                                   
                        FileOps.createDir(file, true);                                      	     		            
                    }

                    File zipFile = LocalCopyPaths.getZipFile(localCopyDest, 
                        backupSet.getId(), backupSetName);
                    if ( FileOps.exists(zipFile) == false)
                    {
                        FileOps.createDir(zipFile,true);               		 		   	   	
                    }
                    DecryptSetInfo.writeInfo(backupSet, localCopyDest);
                    localBackupWriter.removeJobs();
                    localCopier.close();
                    
                    if (! seedLoad) {
                        String sMsg = messages.getMessage("BS_GENERAL_MSG", 
                                messages.getMessage("BS_LOCAL_COPY"), 
                                messages.getMessage("BS_EXTRA_LOCAL_END"));
                        
                        LogEvent logEvent = new LogEvent();
                        logEvent.message = sMsg;
                        logEvent.detail = "";
                        logEvent.progress = -1;
                        eventSink.fireLogBackupEvent(logEvent);      
                        eventSink.fireLogLocalInfoEvent(sMsg);         // report to local ui
                        eventSink.fireLogInfoEvent(sMsg);              // report to client activity log
                        eventSink.fireLogServerInfoEvent(sMsg);        // report to server activity log           		                                  	                          	                  
                    }                                                                                                                                                       		   		    
                }
                catch(Exception e)
                {
                    eventSink.fireLogErrorEvent(e.getMessage());
                    eventSink.fireLogLocalErrorEvent(e.getMessage());
                }
                finally
                {
                	// Closes localCopier even when a step above threw.
                	localCopier.close();
                }
            }

            if (cancelled) { 
                return;
            }

            // createShadowCopy makes an uploader before the remote step, which alone creates the request generator
            if (fileUploader != null && requestGenerator != null) 
            {                  
                Thread t2;

                try
                {
                    
                    // The dispatcher sends the generator's requests through the shared
                    // requestPool. The generator and dispatcher run on their own threads while
                    // this thread feeds files to the uploader.
                    BackupSetDispatcher receiver = new BackupSetDispatcher(eventSink, requestPool, requestGenerator);
                    requestGeneratorThread = new Thread(requestGenerator, "RequestGenerator");
                    requestGeneratorThread.start();                      
                    
                    t2 = new Thread(receiver,"[Thread][BackupSet Dispatcher]" +
                                  "[" + backupSet.getName() + "]");
                    t2.start();                      
                    Thread.sleep(500);                      
                    // running upload file                  
                    runFileUpload(fileSelection, backupSourcePaths, fileUploader); 
                } 
               
                finally
                {
                    // endInput runs even when the upload throws, so the generator and dispatcher
                    // threads can see the end of input and finish.
                    if (fileUploader != null) {
                        fileUploader.endInput();
                    }
                }
                
                // The dispatcher is joined first, and only then does the generator's completion
                // wait and the uploader close follow.
                if (t2 != null)
                {
                    t2.join();
                }
                // turn into percent
                eventSink.fireSetTotalPercentEvent(new Integer(100));
                // Waits for the generator's remaining requests before the uploader is closed.
                requestGenerator.waitForCompletion();
                fileUploader.close();
                
                System.gc();
                System.gc();
                System.gc();
                System.runFinalization();
            }
        } 
        catch (Exception e) {	  
            if (CoreSettings.DEBUG) {  e.printStackTrace(); }                                                         	   
            eventSink.fireErrorEvent("[BackupSetCmd.uploadBackupFiles][" + e.getClass().getName()+ "] Error=" + e.getMessage());
        } 
        finally
        {
            // Check the Shadow Path existence
            if (shadowCopy != null && shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist()) {  
            	String errMsg = messages.getMessage("SC_MISSING");
                eventSink.fireLogErrorEvent(errMsg);  
                eventSink.fireLogLocalErrorEvent(errMsg);  
                return;
			}

            listenerRegistry.unregister(cleanupListener);
        }
    }

    /**
     * Initializes the file tree builder and, if local copy is enabled,
     * the local copy handler.
     */                 

    protected void initialize() {	
        // Removes any tree-builder leftovers for this set before opening a new builder.
        // enableSeedLoad must run before execute for its offsiteEnabled value to open the local
        // copy handler here.
        FileTreeBuilder.cleanup(backupSet.getId(), jobContext);
        treeBuilder = new FileTreeBuilder(backupSet.getId(), backupSetName, jobContext);
        treeBuilder.open();
        if (offsiteEnabled) {
            localCopyHandler = new LocalCopyHandler(backupSet.getId(), backupSetName, localCopyDest); 
            localCopyHandler.open();
        }		
    }

    /**
     * Closes any open resources and releases acquired resources.
     */

    protected void closeResources() {		
        // Closed in reverse order of initialize. The finish message is then written to the job
        // pipe, and the completion status goes out last.
        if (treeBuilder != null) {
            treeBuilder.close();
        }
        if (localCopyHandler != null) {
            localCopyHandler.close();
        }

		if (jobThread != null)
		{
			try
			{
				String sFileName = jobThread.getMessagePipeSlotPath() + File.separator + jobContext.getBackupContext().getInstanceFile().getCanonicalFile().getName();
				jobThread.sendPipe(sFileName, messages.getMessage("BS_FINISH_BACKUP", backupSet.getName()));
			}
			catch (IOException e)
			{
				// A failure to write the pipe message is only printed, so the completed event
				// below is still fired.
				e.printStackTrace();
			}
		}

        eventSink.fireCompletedEvent(completionStatus);    // send stop status to activity log
    }

    /**
     * EndBackup is sent with the raw stopSuccessMessage key. Only when sending succeeds are the
     * last backup time and the config saved. The local end event fires either way.
     */
    protected void logEndBackup() {
        ClientCredentials descriptor = jobContext.getBackupContext().getUserAccount();
        String userId = descriptor.getLoginName();
        String groupId = descriptor.getPassword();
        String parentServer = backupSet.getId();
        try {
            new EndBackup(userId, groupId, parentServer, backupSetName, sessionInfo.getJobId(), stopSuccessMessage, jobContext.getBackupContext())	.log(eventSink);
            backupSet.setLastBackupTime(System.currentTimeMillis());
            saveConfig(jobContext);		
        } catch (Exception e) {
            eventSink.fireLogErrorEvent(e.getMessage());
        }

        eventSink.fireLogEndLocalEvent(stopSuccessMessage);
    }

    /**
     * Maps each source path to the volume root it shares a prefix with, keeping one entry per root
     * in the map. Only roots of drive type 3 are returned, as their first two characters; for
     * example, C:\data gives C:. The result's order follows the HashMap's iteration order.
     */
    public ArrayList findVolumeRoots(Collection originalPaths) {
        // only volumes of type 3 found in the source are returned, as drive letters
        ArrayList inputPathList = new ArrayList();
        HashMap roots = new HashMap();
        String[] volumeRoots = PathUtil.getVolumeRoots();
        for (Iterator i = originalPaths.iterator(); i.hasNext();) {
            String origPath = (String) i.next();
            for (int j = 0; j < volumeRoots.length; j++) {
                String currentRoot = PathUtil.toRootPath(volumeRoots[j]);
                // The prefix test works both ways, so a bare source C: matches the root C:\ just
                // as C:\data does. The first matching root wins.
                if (origPath.startsWith(currentRoot) || currentRoot.startsWith(origPath)) {
                    roots.put(currentRoot, new Integer(PathUtil.getDriveType(currentRoot)));
                    break;
                }
            }
        }

        for (Iterator i = roots.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String currVal = (String) entry.getKey();
            if (((Integer) entry.getValue()).intValue() == 3) {
                inputPathList.add(currVal.substring(0, 2));
            }
        }

        return inputPathList;
    }

    /**
     * True when testVolume sits directly in localCopyDest\setId and its folder name is a volume
     * root. For example, with localCopyDest D:\lc and set id 7, D:\lc\7\C_ becomes C:\ on Windows
     * and matches when C:\ is a mounted root.
     */
    public boolean isLocalCopyVolume(String testVolume) {
        File localPathRoot = new File(localCopyDest, backupSet.getId());
        if (localPathRoot.getAbsolutePath().equals(
                new File(testVolume).getParent())) {
            String testVolumeRoot = new File(testVolume).getName();
            if (JobContext.IS_WINDOWS && (testVolumeRoot.length() == 2)
                && (testVolumeRoot.charAt(1) == '_')) {
                // map a folder name like "C_" back to the drive root "C:\"
                testVolumeRoot = testVolumeRoot.substring(0, 1) + ":" + "\\";
            }
            String[] volumeRoots = PathUtil.getVolumeRoots();
            for (int i = 0; i < volumeRoots.length; i++) {
                if (testVolumeRoot.equals(volumeRoots[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing on Windows or on other platforms. The command's exit code is not checked, but
     * the call blocks until the process ends.
     */
    public void chmodPath(String backupPath) throws IOException, InterruptedException {
        if (isUnixLike || SystemFlags.IS_MAC) {
            String[] cmdArray = { "/bin/chmod", "", "777", backupPath };
            Runtime.getRuntime().exec(cmdArray).waitFor();
        }
    }

    /**
     * Sends a start backup entry to the server, retrying on failure.
     */

    protected void sendStartBackup() {
        // Succeeds only when the first reply line is exactly <Reply><OK/></Reply>. After a
        // failure, it logs, waits through sleeper and retries. With tries at 10, there are up to
        // 11 attempts before an interrupted event is fired. The method then returns normally, so
        // performPreChecks carries on.
        int i = 0;
        final int tries = 10;
        while (true) {
            // Cancellation is checked before every attempt, including the retries that follow a
            // wait.
            if (cancelled) {
                return;
            }
            try {
                ClientCredentials descriptor = jobContext.getBackupContext().getUserAccount();
                String userId = descriptor.getLoginName();
                String groupId = descriptor.getPassword();
                StartBackup request = new StartBackup(userId, groupId, backupSet.getId(), backupSetName, getRequestType(), sessionInfo.getJobId(), jobContext.getBackupContext());
                // The hook sees the request before it is sent, so a subclass can adjust or record
                // it.
                onRequestSend(request);
                InputStream servletStream = request.send();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(servletStream));
                    try {
                        String reply = reader.readLine();
                        if (!"<Reply><OK/></Reply>".equals(reply)) {
                            throw new Exception(reply);
                        }
                    } finally {
                        reader.close();
                    }                    
                } finally {
                    servletStream.close();
                }
                break;
            } catch (Exception e) {
                String message = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
                if (i < tries) {
                    eventSink.fireLogInfoEvent(message);
                    sleeper.awaitSignal(60000L);
                    i++;
                } else {
                    eventSink.fireInterruptedBySystemEvent(message);    
                    return;
                }
            }
        }
    }

    /**
     * Reports the backup status to the interface.
     */

    protected void reportStopStatus(String stopSuccessMessage) {

        // The localized message decides the status. The with-error message gives "erro" and an
        // error log, and the plain success message keeps "info". Any other text, such as a
        // cancellation message, gives "warn" and a warning.
        if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(stopSuccessMessage)) {
            completionStatus = "erro";
            eventSink.fireLogErrorEvent(stopSuccessMessage);
        } else if (messages.getMessage("BS_STOP_SUCCESS").equals(stopSuccessMessage)) {
            eventSink.fireLogInfoEvent(stopSuccessMessage);
        } else {
            completionStatus = "warn";
            eventSink.fireLogWarnEvent(stopSuccessMessage);
        }
        
        LogEvent logEvent = new LogEvent();
        logEvent.message = stopSuccessMessage;
        logEvent.detail = "";
        // The final progress event uses 100, unlike the -1 used for plain messages elsewhere.
        logEvent.progress = 100;
        eventSink.fireLogBackupEvent(logEvent);      
    }

    /**
     * Override this to perform additional processing or checks before backup
     * processing starts. Clients are advised to perform pre-checks in the
     * <code>prepare()</code> method.
     *
     * @see #prepare
     */

    protected void beforeStart() {
    }

    /**
     * Protected so that a subclass can supply its own generator. The shared requestPool and
     * sessionInfo tie it to the dispatcher and to the job id.
     */
    protected void createRequestGenerator() {
        requestGenerator = new RequestGenerator(
                                                eventSink,
                                                backupSet,
                                                backupSetName,
                                                requestPool,
                                                sessionInfo,
                                                jobContext.getBackupContext(),
                                                bsetKey);
    }

    /**
     * The uploader is built with the current remoteFileList and requestGenerator. In
     * createShadowCopy's call both are normally still null, and the remote step calls it again
     * after both exist.
     */
    protected void createFileUploader(boolean directory) {
        fileUploader = new BackupSetChangeFile(jobContext.getBackupContext(), backupSet, remoteFileList, eventSink, directory, requestGenerator);
    }
    
    /**
     * The copier needs localFileReader and localBackupWriter, so it must be created after
     * readLocalFiles and createLocalBackupWriter.
     */
    protected void createLocalCopier(boolean directory)
    {
    	localCopier = new BackupSetChangeFileLocal(jobContext.getBackupContext(), backupSet, localFileReader, eventSink, offsiteEnabled, directory, localBackupWriter);                           
    }    

    /**
     * This set counts as running only when the status check succeeds and yields a non-empty value.
     * The other-thread check writes into the same ChoiceItem, so when both report, the value left
     * is the later one.
     */
    protected boolean isBackupRunning(ChoiceItem outBackupSetName) {
        boolean backupRunning = false;
        backupRunning = checkRunningStatus(ipcThread, outBackupSetName) && hasValue(outBackupSetName.getValue());
        boolean otherRunning = (otherIpcThread == null) ? false : checkRunningStatus(this.otherIpcThread, outBackupSetName);
        return backupRunning || otherRunning;
    }

    /**
     * A null name counts as having a value, because only the empty string is rejected.
     */
    protected boolean hasValue(String sBackupSetName) {
        return ! "".equals(sBackupSetName);
    }

    /**
     * Reports that this backup or another backup set is still running
     * and the backup is skipped.
     */
   
    protected void reportAlreadyRunning(String ruuid) 
    {
        // Decodes the raw status with this set's IPC key and name. The two running-status keys
        // mean another backup set is busy and give a message naming it. Anything else means this
        // set itself is still running.
        String fullMsg = "";
        ChoiceItem outBackupSetName = OtherIpcThread.parseStatus(ruuid, backupSet.getIpcKey(), 
                backupSet.getName());

        String errMsg = "";

        if ("OTHER_BACKUP_TYPE_RUNNING_STATUS".equals(outBackupSetName.getValue()) ||
            "BACKUP_SET_RUNNING_STATUS"	.equals(outBackupSetName.getValue()))             
        {
            String otherBSetName = outBackupSetName.getName();
            fullMsg = 
                messages.getMessage("BACKUP_SKIPPED") + " "+
                messages.getMessage("REASON") + " = " +
                messages.getMessage("BACKUPSET_STILL_RUNNING", otherBSetName);				

            if(debug) 
            {
                System.out.println("Another backup set " + " \"" + otherBSetName + "\" is still running. Backup skipped.");
            }
        } 
        else
        {
            if (debug) {
                System.out.println("Backup is still running. Scheduled backup skipped.");
            }

            errMsg = messages.getMessage("BS_STILL_RUNNING");	
            fullMsg = errMsg;
        }

        File errStatusFile = new File(statusDir, "error");
        File warnStatusFile = new File(statusDir, "warning");
        // Stale warning or error indicators are cleared so that a skipped run does not leave the
        // previous run's status showing.
        if ((warnStatusFile.exists() || errStatusFile.exists())
            && statusDir.exists()) {
            FileOps.deleteAll(statusDir);
        }            
        // prompt it as backup stop by running
        eventSink.fireInterruptedByRunning(fullMsg);        
    }

    /**
     * Sets the permissions of backup folders (if ever needed).
     */

    protected void restorePermissions() throws IOException, InterruptedException {
        // Applies the same chmod as chmodPath to the set's data folder, so it has an effect only
        // on Mac and Unix-like systems.
        chmodPath(backupSet.getDataDir());
    }

    protected void createShadowCopy() 
        throws MSExchangeExpt, InterruptedIOException
    {
        // The uploader and the ShadowCopy object are created before any licence or platform check,
        // so both exist for every later step even when no snapshot is taken.
        createFileUploader(backupSet.isDefaultDirectoryMode()); 
        shadowCopy =new ShadowCopy(eventSink); // Create Volume Shadow Copy.
        if (shadowCopySupported) {		
            if (ShadowCopy.libraryLoaded) {
                // check if shadow copy is applicable
                final Collection bPaths = backupSet.getShadowCopySources(SystemFlags.IS_WINDOWS);                                   
                long now = System.currentTimeMillis();
                boolean isEarlyExec = false;
                // No shadow-copy sources ends the method silently. An unlicensed run logs the
                // paid-feature notice and continues without a snapshot.
                if (bPaths.size()==0) {
                    return;
                } else if (!licensed) {
                    String sErrMsg = messages.getMessage("SC_PAID_TO_ENABLE");

                    eventSink.fireLogInfoEvent(sErrMsg);
                    // report to local ui
                    eventSink.fireLogLocalInfoEvent(sErrMsg);  
                    return;
                }
                // Only sources on type-3 volumes are snapshotted. When none qualify, the backup
                // runs without a snapshot and no message is logged.
                ArrayList includeList=findVolumeRoots(bPaths);
                if (!(includeList.size()==0)) {
                    boolean isOtherSnapShot;

                    // Polls once a minute for another snapshot in progress. Once more than 600000
                    // ms (10 minutes) have passed since the start, it gives up, and the backup
                    // proceeds with a notice that it runs without a snapshot.
                    while (true) {
                        if (cancelled) {
                            return;
                        }
                        // stop waiting for another snapshot after 10 minutes
                        if ((System.currentTimeMillis()-now) > (10 *60 *1000)) {
                            isEarlyExec = true;
                            break;
                        }
                        // Check whether another snapshot is currently in progress.
                        ChoiceItem outBackupSetName = new ChoiceItem();
                        // This is reached only when shadowCopySupported and licensed both hold,
                        // which is all useShadowCopy requires, so createIpcThreads2 has already
                        // created this thread.
                        isOtherSnapShot = checkRunningStatus(shadowCopyIpcThread, outBackupSetName);	            	            
                        if (isOtherSnapShot) {
                            String sMsg =messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
                            String sMsg2 =messages.getMessage("SC_WAITING");  

                            LogEvent logEvent = new LogEvent();
                            logEvent.message = sMsg;
                            logEvent.detail = "";
                            logEvent.progress = -1;
                            eventSink.fireLogBackupEvent(logEvent);      		   // report to client UI and client Logs
                            logEvent.message = sMsg2;
                            eventSink.fireLogBackupEvent(logEvent);
                            eventSink.fireLogLocalInfoEvent(sMsg);        // report to local UI
                            eventSink.fireLogLocalInfoEvent(sMsg2);       // report to local UI
                            eventSink.fireLogInfoEvent(sMsg);             // report to client activity log
                            eventSink.fireLogInfoEvent(sMsg2);            // report to client activity log
                            sleeper.awaitSignal(1*60*1000);  // wait for 1 mins						 
                        }				
                        else {
                            break;
                        }		            	            
                    }
                    
                    if(!isEarlyExec) {
                        // The IPC thread is started just before the snapshot, so other runs
                        // polling for a snapshot in progress see this one while it is taken.
                        shadowCopyIpcThread.start();
                        eventSink.fireStartSnapShotEvent("");
                        shadowCopy.getVolumeShadowName(includeList, CoreSettings.DEBUG);
                    }
                    else {
                        // inform user that the backup runs without shadow copy
                        String sMsg = messages.getMessage("SC_NORMAL_RUN");
                        LogEvent logEvent = new LogEvent();
                        logEvent.message = sMsg;
                        logEvent.detail = "";
                        logEvent.progress = -1;
                        eventSink.fireLogBackupEvent(logEvent);      // report to client UI and client Logs     
                                                                             
                        eventSink.fireLogLocalInfoEvent(sMsg);        // report to local UI
                        eventSink.fireLogInfoEvent(sMsg);             // report to client activity log
                        eventSink.fireLogServerInfoEvent(sMsg); 		
                    }
                }
            }	
        } 
    }

    protected void runPreChecks() throws BackupSetException, IOException
    {
        performPreChecks();
    }
    
    protected void performPreChecks() throws BackupSetException, IOException
    {
        // The thread running the pre-checks is set to the lowest priority before any work or
        // server request.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String basic;
        basic = SystemFlags.PRODUCT_NAME + " (" + SystemFlags.getPlatformName() + ")";

        String bodyMsg;
        // The edition chooses which message key formats the product and platform banner that opens
        // the backup log.
        final String bodyKey = JobContext.getEdition().getVersionMessageKey();
        bodyMsg = messages.getMessage(bodyKey, basic, "6.15.0.0");
        LogEvent logEvent = new LogEvent();
        logEvent.message = bodyMsg;
        logEvent.detail = "";
        logEvent.progress = -1;
        eventSink.fireLogBackupEvent(logEvent);      
        eventSink.fireLogLocalInfoEvent(bodyMsg);     // report to local UI
        // report to client activity log
        eventSink.fireLogInfoEvent(bodyMsg);

        // A historical remote job ends the run through BackupSetException, which runBackup turns
        // into a stopped-by-job message. The skip report is written only in debug mode.
        if (remoteUpload && isHistoricalBackupJob(jobContext, backupSet, backupSetName)) 
        {
            if (debug) 
            {
                new SkipReport(jobContext, backupSet).report();
            }
            throw new BackupSetException();
        }

        if (offsiteEnabled && isHistoricalLocalCopyJob(localCopyDest, backupSet, backupSetName)) 
        {	                		
            throw new BackupSetException();
        }

        // The server is told about the start only after both historical checks pass. The start
        // events fire only after the server acknowledges and the hooks have run.
        sendStartBackup();
        eventSink.fireLogServerInfoEvent(bodyMsg);    // report to server

        onStartAcknowledged();
        onAfterPreChecks();
        eventSink.fireStartBackupEvent("");
        eventSink.fireLogStartLocalEvent("");
    }

    protected void onAfterPreChecks() 
    {
    }

    /**
     * Create the writer for the local copy backup.
     */
    protected void createLocalBackupWriter(VirtualMachineFile localTarget) 
    {
        // The writer shares bsetKey with the request generator and is given !seedLoad as its flag.
        localBackupWriter = new BackupToLocalTask(localTarget, jobContext.getBackupContext(), backupSet, 
                backupSetName, eventSink, bsetKey, !seedLoad);

    }

    /**
     * Runs only when the set enables delta merge, and tells the user when the licence lacks it.
     * The server must reply with exactly <Reply><OK/></Reply>; any other first line is logged as a
     * server error.
     */
    protected void runDeltaMerge() throws IOException  {
        if (!backupSet.isDeltaMergeEnabled()) {
            return;
        }
        if (!jobContext.getBackupContext().getLicense().isDeltaMergeEnabled()) {
            eventSink.fireInfoEvent(messages.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
            return;
        }
        ClientCredentials descriptor = jobContext.getBackupContext().getUserAccount();
        MergeSetting remoteLocation = backupSet.getMergeSetting();
        InputStream st = new DeltaMergeRequest(jobContext.getBackupContext(), descriptor.getLoginName(), descriptor.getPassword(), backupSet.getId(), remoteLocation.getValue()).send();
        try {
            // The server's reply is read through TolerantGzipInputStream. An IOException from
            // sending the request is not caught here and reaches execute's catch.
            st = new TolerantGzipInputStream(st);
            BufferedReader reader = new BufferedReader(new InputStreamReader(st));
            try {
                String reply = reader.readLine();
                if ("<Reply><OK/></Reply>".equals(reply)) {
                    return;
                }
                eventSink.fireLogErrorEvent(messages.getMessage("BS_LOG_SERVER_ERROR", reply));
            } catch (Exception e) {
                eventSink.fireLogErrorEvent(e.getMessage());
            } finally {
                reader.close();
            }
        } finally {
            st.close();
        }
    }

    /**
     * Returns the list of existing source and filter paths of the given backup set.
     */

    private ArrayList collectSourcePaths(BackupSetInfo setInfo) {
        // Collects every existing source and every include or exclude filter path, warning about
        // and skipping each one that is missing. On Windows the paths are canonicalised, and the
        // list is pushed back into the set before it is returned.
        ArrayList srcList = new ArrayList(128);
        ArrayList bpaths = setInfo.getSourceList();
        // Collect source path and validate source path.
        for (int i = 0; i < bpaths.size(); i++) {
            String path = (String) bpaths.get(i);
            // A bare double-backslash path, or one whose parent is the bare double backslash (a
            // host with no share), cannot be read as a folder and is warned about and skipped.
            if (path.startsWith("\\\\") && ("\\\\".equals(path) || "\\\\".equals(new File(path).getParent()))) {
                eventSink.fireLogWarnEvent(messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path));
                continue;
            }
            if (!FileOps.exists(new File(path))) {
                eventSink.fireLogWarnEvent(messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path));
            } else {
                if (SystemFlags.IS_WINDOWS) {
                    try {
                        // If canonicalising fails, the message is printed and the original path is
                        // kept.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException ioe) {
                        System.out.println(ioe.getMessage());
                    }             
                }
                srcList.add(path);
            }
        }

        // Collect filter directory path and validate filter directory path.
        ArrayList dirFilters = setInfo.getFilterList();
        for(int i = 0; i < dirFilters.size(); i++){
            FileFilter filt = (FileFilter)dirFilters.get(i);
            // Exclude filters add their paths to the list too, so it holds every folder any filter
            // refers to.
            if (filt.isIncludeFilter() || filt.isExcludeFilter()) {
                String fPath = filt.getTopDir();
                ArrayList fPathList;
                // An empty top folder means the filter lists its own paths. Otherwise the top
                // folder alone stands for the filter.
                if ("".equals(fPath)) {
                    fPathList = filt.getPaths();
                } else {
                    fPathList = new ArrayList();
                    fPathList.add(fPath);
                }
                for (Iterator j = fPathList.iterator(); j.hasNext(); ) {
                    fPath = (String) j.next();

                    // if fPath is root, do not remove backslash
                    if (new File(fPath).getParentFile() != null && fPath.endsWith(File.separator)) {
                        fPath = fPath.substring(0, fPath.length()-1);
                    }
                    if (fPath.startsWith("\\\\")) {
                        if ("\\\\".equals(fPath) || "\\\\".equals(new File(fPath).getParent())) {
                            eventSink.fireLogWarnEvent(messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", fPath));
                            continue;
                        }
                    }

                    File file =	new File(fPath);
                    if (!FileOps.exists(file)) {
                        eventSink.fireLogWarnEvent(messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", fPath));
                        continue;
                    } else { 
                        // Falls back to the absolute path when canonicalising fails. The result is
                        // checked again because the canonical form can point elsewhere.
                        if (SystemFlags.IS_WINDOWS || SystemInfo.useCanonicalFilterPath) {
                            try {
                                fPath = file.getCanonicalPath(); 
                            }
                            catch (Exception e) {
                                fPath = file.getAbsolutePath();
                            }              		    
                        }

                        if (!FileOps.exists(new File(fPath))) {
                            eventSink.fireLogWarnEvent(messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", fPath));
                            continue;
                        }
                    }
                    srcList.add(fPath);
                }
            }
        }
        // Writes the cleaned list back into the set, so later users of the set see the same paths
        // that are returned here.
        setInfo.applySourcePaths(srcList, SystemFlags.IS_WINDOWS);

        return srcList;
    }

    protected void validateSettings () {
    }

    /**
     * Enable seed load. Remote backup is disabled, seed loading mode is
     * enabled, local copy backup is enabled and set the destination path. <br>
     *
     * @param seedLoadDestPath the path that backup sent to
     */

    protected void enableSeedLoad(String seedLoadDestPath) {
        // Turns the run into a local-only seed load: remote upload off, local copy on, with the
        // destination resolved from the given path. It must be called before execute, since
        // initialize reads offsiteEnabled.
        offsiteEnabled = true;
        remoteUpload = false;
        seedLoad = true;
        localCopyDest = BackupSetInfo.getSeedLoadPath(jobContext.getBackupContext(), seedLoadDestPath);
    }

    protected void runFileUpload(BackupFileSource source, ArrayList availableSources, BackupSetChangeFile uploader)
        throws IOException 
    {	
        if (cancelled) {
            return;
        }

        // Wraps the given uploader, which may be the local copier or the remote uploader, with the
        // file source, and starts it on the caller's thread over the sorted source list.
        ShallUploadSyncer uploadRunner = new ShallUploadSyncer(uploader, source, eventSink);
        uploadRunner.start(backupSet, availableSources);
    }

    protected void onBackupFinished() {
    }

    protected BackupMode getRequestType() {
        // ALTERNATE takes priority whenever the set asks for it. Otherwise DEBUG is used in debug
        // mode and NORMAL in all other cases.
        return backupSet.useAlternateRequest() ?
            BackupMode.ALTERNATE :
            (debug ? BackupMode.DEBUG : BackupMode.NORMAL);
    }

    /**
     * On a Mac, true for "/", for "/Volumes/" and for a directory one level below /Volumes. On
     * Windows, true for a UNC host or host\share path, but not for one with the long-path prefix.
     * Every other platform gives false.
     */
    private static final boolean isRootOrNetworkPath(String filePath) {
        // Example for Mac, "/" and "/Volumes/<name>"
        // Example for Win, "\\host" and "\\host\share"
        if (SystemFlags.IS_MAC) {
            String rootPath = "/";
            String volumePath = "/Volumes/";
            if (rootPath.equals(filePath) || volumePath.equals(filePath)) {
                return true;
            }
            
            String trimmedPath = StringUtil.trimTrailing(filePath, "");   
            int nameIndex = volumePath.length();
            // The next slash is searched for after the volume name's first character, so a path
            // with a deeper folder below the volume gives false.
            if (trimmedPath.startsWith(volumePath) && trimmedPath.length() > volumePath.length()
                    && trimmedPath.indexOf("/", nameIndex + 1) == -1
                    && new File(filePath).isDirectory())
            {                      
                return true;
            }
        }                 
        
        if (SystemFlags.IS_WINDOWS) {
        	String hostPath = "\\\\";
            String longPath = "\\\\?\\";
            // After the trims, no backslash means a bare host and one backslash means host\share,
            // and both give true. For example, a host\share\dir path has a second backslash and
            // falls through to false.
            if (filePath.startsWith("\\\\") && !filePath.startsWith("\\\\?\\")) {
                filePath = StringUtil.trimLeading(filePath, "\\\\");
                filePath = StringUtil.trimTrailing(filePath, "");
                
                int index = filePath.indexOf("\\");
                if (index == -1) {
                    return true;
                }
                
                index = filePath.indexOf("\\", index + 1);
                if (index == -1) {
                    return true;
                }
            }
        }
        
        else if (SystemFlags.IS_OTHER_PLATFORM || isUnixLike) {
        }      
        return false;
    }       


    /**
     * In debug mode, returns the full stack trace. Otherwise it returns one line for the whole
     * cause chain, such as "[java.io.IOException] disk full, caused by [...] ...", following
     * getCause until it returns null.
     */
    public static String getErrorDetail(Throwable ex) {
        if (CoreSettings.DEBUG) {

            ByteArrayOutputStream sos = new ByteArrayOutputStream( 8192 );

            PrintStream ps = new PrintStream(sos);

            try {
                ex.printStackTrace( ps );
            } finally {
                ps.close();
            }

            return sos.toString();

        } else {            
            StringBuffer sb = new StringBuffer( 1024 );            
            Throwable t = ex;
            do {
                if (t != ex) {
                    sb.append(", caused by ");
                }
                sb.append("[");
                sb.append(t.getClass().getName());
                sb.append("] ");
                sb.append(t.getMessage());                
            } while ((t = t.getCause()) != null);
            return sb.toString();
        }
    }
    
    protected void onRequestSend(StartBackup request) {
    }

    /**
     * Adds 1 for a remote upload and 2 for a local copy, so both together give "3". A seed load
     * always gives "0".
     */
    protected String getBackupFlags() {
        int flags = 0;
        if (seedLoad) {
            // no backup flags for seed load            
        } else {
            if (remoteUpload) {
                flags = flags + 1;
            }
            if (offsiteEnabled) {
                flags = flags + 2;  
            }
        }
        return String.valueOf(flags);
    }   
    
    protected void onStartAcknowledged() {
    }
    
    /**
     * Subclasses override this to give BackupIpcThread a status other than the default one
     * returned here.
     */
    protected String getIpcStatus() { 
         return "";  
    }
    
    /**
     * Starts the internal ipc threads.
     */
    protected void startIpcThreads() {
        // Starts only the threads that exist. The shadow-copy thread is not started here but in
        // createShadowCopy.
        if (ipcThread != null) {
            if(DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "startIPCThread()", ipcThread.getName() + " Start thisBSetIpcThrd");
                eventSink.fireLogInfoEvent(message);
            }
            ipcThread.start();
        }
        if (otherIpcThread != null) {
            if (DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "startIPCThread()", otherIpcThread.getName() + " Start otherBSetIpcThrd");
                eventSink.fireLogInfoEvent(message);
            }
            otherIpcThread.start();
        }
    }

    /**
     * Stops the internal ipc threads.
     */
    protected void stopIpcThreads() {
        // Shuts down only the threads that were created. The shadow-copy thread is stopped
        // separately in runBackup's inner finally.
        if (ipcThread != null) {
            if (DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "stopIPCThread()", ipcThread.getName() + "");
                eventSink.fireLogInfoEvent(message);
            }
            ipcThread.shutdown();
        }
        if (otherIpcThread != null) {
            if (DebugFlags.LOG_IPC) {
                String message = CoreSettings.format("BackupSetCmd", "stopIPCThread()", otherIpcThread.getName() + " Stop otherBSetIpcThrd");
                eventSink.fireLogInfoEvent(message);
            }
            otherIpcThread.shutdown();
        }
    }
}
