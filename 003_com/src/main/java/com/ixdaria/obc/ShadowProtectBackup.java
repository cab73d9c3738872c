/*
 * Runs one ShadowProtect image backup session from run(): it announces the start, checks for a
 * concurrent run and module prerequisites, runs pre-commands, spools the image, then either makes
 * only a local copy or compares against a remote file tree and hands the changes to a dispatcher
 * thread, optionally with a local copy. The constructor wires shared collaborators such as the
 * event, work queue, sequence counter and backup set into several of them. run() brackets
 * runBackup with startMonitors and finishBackup and reports the final status. Most steps return
 * early once stopped is set, and static accessors expose private state to package classes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

/**
 * ShadowProtect Backup:
 * Spools a ShadowProtect image and uploads it, with an optional local copy.
 */
public class ShadowProtectBackup extends BackupTask {

    private static String uploadType = "UPLOAD";

    private BackupIpcThread ipcThread;
    /**
     * Added to the event in the constructor and removed in finishBackup.
     */
    private EventListener eventListener = new BackupLogListener10(this);

    /**
     * True from startMonitors until finishBackup; other classes read it through isRunning.
     */
    private boolean running = false;
    /**
     * Changed only through setStopped; most stage methods check it first and return without work
     * once it is true.
     */
    private boolean stopped = false;

    /**
     * Exposed only through getLock; the latch runBackup waits on is a separate local instance.
     */
    private TimedLatch lock = new TimedLatch();

    /**
     * The same queue is handed to both status and dispatcher in the constructor, linking the phase
     * run in runDispatcher to the dispatcher thread.
     */
    private WorkQueue workQueue = new LinkedWorkQueue(1);

    private RemoteFileTree remoteTree;
    private BaremetalScanner baremetalScanner;

    private BackupSet backupSet;
    /**
     * One counter numbers both the start-log request and the end-log request sent to the server,
     * so nextValue is drawn in that order.
     */
    private SequenceCounter sequenceCounter;
    private SetEventTask setEventTask;

    private String sessionId;
    private long startTime;
    private String jobId;

    private BackupSessionLog logger;
    private Thread treeBuilderThread;
    private ClassLoadingPhase status;
    private BlockDispatcher dispatcher;

    private BareMetalPaths bareMetalPaths = null;

    private File ipcFile;
    private File sourceDir;

    /**
     * Starts as [info]; logFinalStatus switches it to [erro] or [warn] before finishBackup passes
     * it to the completed event.
     */
    private String logPrefix = "[info]";

    private LocalBackupSetTask localBackupTask;

    private boolean localCopyEnabled = false;
    private BackupToLocalLogger localLogger = null;
    
    private Uploader uploader = null;
    private String backupSetName;
    private LocalFileTree localTree;
    
    protected String name = null;
    /**
     * Changed only through setRemoteComplete; after the tree builder thread is joined, a false
     * value with no stop in effect aborts the session with an IOException.
     */
    private boolean remoteComplete = false;
    /**
     * Once set, run skips its own completion report and final status and finishBackup skips the
     * completed event, because reportStillRunning has already sent them.
     */
    private boolean stillRunningReported = false;
    
    /**
     * Evaluated once at class load from a system property or a system-account check; here it only
     * decides whether the skipped-backup message is printed.
     */
    public static final boolean schedulerEnabled = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"))) || LicenseFlags.isSystemAccount();


	/**
     * Creates a new ShadowProtect Backup task
     */
    public ShadowProtectBackup( BackupContext context, String backupsetPath, String sessionId, String jobId, BackupSetEvent event, String backupSetName)
        throws ShadowProtectException3, BackupException
    {
    	this(context, backupsetPath, sessionId, jobId, event, backupSetName, false);
    }

    public ShadowProtectBackup( BackupContext context, String backupsetPath, String sessionId, String jobId, BackupSetEvent event, String backupSetName, boolean forceFullSchedule)
        throws ShadowProtectException3, BackupException
    {
        super(context, event);
        this.backupSet = context.getServerInfo().getBackupSet(backupsetPath);

        this.sessionId = sessionId;
        this.jobId = jobId;

        // If parsing yields null, the session start time falls back to the current time; otherwise
        // it is the moment encoded in the sessionId.
        Date date = DateUtil.parse(sessionId, "yyyy-MM-dd-HH-mm-ss");

        this.startTime = (date == null) ? System.currentTimeMillis() : date.getTime();
        this.sequenceCounter = new SequenceCounter();
        this.setEventTask = new SetEventTask(this.backupSet, this.event);
        // status receives the setEventTask, work queue and sequence counter created just above, so
        // this order of construction matters.
        this.status = new ClassLoadingPhase(this.setEventTask,this.event,this.backupSet,sessionId,this.workQueue,this.sequenceCounter,this.context, backupSetName);
        this.dispatcher = new BlockDispatcher(this.event,this.workQueue);
        // bareMetalPaths is tied to startTime, so the timestamp derived from sessionId also shapes
        // the paths that prepareLocalTree scans with.
        this.bareMetalPaths = new BareMetalPaths(this.backupSet.getBareMetalPath(), this.startTime, this.backupSet);
        this.ipcFile = BackupTask.getIpcFile(this.context,this.backupSet,sessionId);
        this.sourceDir = this.backupSet.getSourceDir();

		// An invalid source directory falls back to the data directory, where the remote and local
		// file tables are later created.
		if (!this.backupSet.isValidDir(this.sourceDir))
		{
            this.sourceDir = this.backupSet.getDataDir();
		}
		
		this.backupSetName = backupSetName;
        // Both the product and the set's own local-copy setting must allow it; the flag decides
        // whether startMonitors opens the local logger and whether runBackup makes a local copy.
        this.localCopyEnabled = (BackupContext.getProduct().isLocalCopyAllowed() && this.backupSet.getLocalCopySettings().isEnabled());
        
        
        this.event.addListener(this.eventListener);
        // The IPC thread is only constructed here; runBackup starts it after its early-exit checks
        // and requests its stop in its finally block.
        this.ipcThread = new BackupIpcThread(this.backupSet.getDataDir(), this.event,this.uploadType,"[Thread][BackupIpcThread]");
    } 

    public final void run()  
    {
  		// Monitors start before runBackup so the loggers exist even when runBackup fails, letting
  		// finishBackup stop them.
  		startMonitors();

        try
        {
            runBackup();
        } 
        catch (Throwable e) 
        {
            // Any failure, including the module-not-enabled exception, becomes an error event
            // carrying the exception message; the return still passes through the finally block.
            event.fireLogErrorEvent(e.getMessage());
			return;
		} 
        finally 
        {
            // After a still-running skip, reportStillRunning has already sent the end log and
            // final status, so only finishBackup runs here.
            if (!this.stillRunningReported)
            {
                reportCompletion();
                // The stop status key is turned into its message text, which logFinalStatus
                // compares against the success and error messages to pick the log level.
                logFinalStatus(this.messages.getMessage(this.status.getStopStatus()));
            }
            finishBackup();
        }
    } 

    private final void runBackup() throws Exception
    {
        enableBackupPrivilege2(this.backupSet);
        
        // Run at the lowest thread priority
    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        try 
        {
        	// When windowsUtil is present, the pipe path is the message-slot path followed by the
        	// name of the canonical config directory.
        	if (this.windowsUtil != null)
        	{
    			final String messagePipePath = this.windowsUtil.getMessagePipeSlotPath() + File.separator + this.context.getConfigDir().getCanonicalFile().getName();
    			this.windowsUtil.sendPipe(messagePipePath, this.messages.getMessage("BS_START_BACKUP", this.backupSet.getName()));
        	}

            if (this.stopped)
            {
               return;
            } 
	
            final String machine = LicenseFlags.OS_DESCRIPTION + " (" + LicenseFlags.getOsVersion() + ")";
	        // The version passed with the product message is a fixed string.
	        final String message = this.messages.getMessage(BackupContext.getProduct().getVersionMessageKey(), machine, "5.5.7.4");
	        this.event.fireLogInfoEvent(message);
            final KeyValueEntry entry1 = new KeyValueEntry();
            entry1.key = message;
            entry1.value = "";
            entry1.index = -1;
	        this.event.fireLogBackupEvent(entry1);
	        this.event.fireLogServerInfoEvent(message);
	
	        this.event.fireStartBackupEvent("");
	        this.event.fireLogStartLocalEvent("");
	
	        // When the IPC thread reports a held running file, the file is deleted and the method
	        // waits 10000 ms; if the file exists again afterwards, another session is still active
	        // and this one ends as skipped.
	        if (this.ipcThread.isRunningHeld()) 
	        {
                final File runningFile = this.ipcThread.getRunningFile();
                runningFile.delete();
	
                final TimedLatch lock = new TimedLatch();
                try 
                {
                    lock.await(10000L);
                } 
                catch (InterruptedException e) 
                {
                    // An interrupt during the wait is rethrown and reaches run, which logs it as
                    // an error.
                    throw e;
                } 

                if (runningFile.exists()) 
                {
		            if (schedulerEnabled) System.out.println("Backup is still running. Scheduled backup skipped.");
                   
                   	reportStillRunning();
                   	this.stillRunningReported = true;
                    this.event.fireInterruptedByRunning("");
                    
                    // This return still runs the finally block below, so post-commands and removal
                    // of the IPC directory happen even for a skipped session.
                    return;
                } 
            } 
	
            // Marker files left in the IPC directory set the stop status; error is checked after
            // warning, so when both exist the status ends as success with error.
            final File errorFile = new File(this.ipcFile,"error");
	        final File warningFile = new File(this.ipcFile,"warning");
            if (warningFile.exists()) 
	        {
                this.status.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
            } 
    
            if (errorFile.exists()) 
	        {
                this.status.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
            } 
    
            // In headless mode without JVM royalty the session ends early with a warning status
            // instead of failing.
            if (!this.context.getServerInfo().isJvmRoyaltyEnabled() && LicenseFlags.IS_HEADLESS) 
	        {
                this.event.fireLogWarnEvent(this.messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
                this.status.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
                return;
            } 

            if (!this.context.getServerInfo().isShadowProtectEnabled()) {
            	// Thrown out of runBackup, so run logs it as an error after the finally below has
            	// cleaned up.
            	throw new Exception(messages.getMessage("BS_SHADOW_PROTECT_MODULE_NOT_ENABLED"));
            }

            // Started only after every early-exit check, yet requestStop in the finally is called
            // on all paths, including those where the thread was never started.
            this.ipcThread.start();
	
            initSchedule();
	
            sendStartLog();
            
            this.runPreCommands (this.backupSet.getPreCommands ());
            
			final String backupMessage = this.messages.getMessage("BS_SHADOW_PROTECT_BACKUP_START_SPOOL");
            this.event.fireLogInfoEvent(backupMessage);
            final KeyValueEntry entry2 = new KeyValueEntry();
            entry2.key = backupMessage;
            entry2.value = "";
            entry2.index = -1;
	        this.event.fireLogBackupEvent(entry2);
	        this.event.fireLogServerInfoEvent(backupMessage);
			
            // run() is called directly, so spooling finishes on this thread before any upload work
            // begins.
            new BackupImageTask(this.bareMetalPaths, this.context, this.backupSet.getId(), this.sessionId, this.jobId, this.event).run();
            File clientSessionIdFile = new File(this.backupSet.getDataDir(),this.sessionId);
            // The spool step reports failure through a SpoolFailed marker in the session folder
            // under the data directory; the marker is removed and the session ends with error
            // status.
            File spoolFailedFile = new File(clientSessionIdFile, "SpoolFailed");
            if (spoolFailedFile.exists())
            {
                spoolFailedFile.delete();
                this.status.setStopStatus("BS_STOP_SUCCESS_WITH_ERROR");
                return;
            }
			
			final String message4 = this.messages.getMessage("BS_SHADOW_PROTECT_BACKUP_START_UPLOAD");
            this.event.fireLogInfoEvent(message4);
            final KeyValueEntry entry3 = new KeyValueEntry();
            entry3.key = message4;
            entry3.value = "";
            entry3.index = -1;
	        this.event.fireLogBackupEvent(entry3);
	        this.event.fireLogServerInfoEvent(message4);

            // With local copy plus verify-after, only the local copy is made and the offsite
            // upload is skipped; otherwise remote comparison and dispatch run, with the local copy
            // as an extra step.
            if (localCopyEnabled && this.backupSet.getLocalCopySettings().isVerifyAfter())
            {
				// An invalid destination is logged to both the main and local logs, and the
				// session then goes on to the finally block without any copy.
				if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalCopySettings().getPath()))
				{
					String errorMsg = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalCopySettings().getPath());
					this.event.fireLogErrorEvent(errorMsg);
					this.event.fireLogLocalErrorEvent(errorMsg);
				}
				else
				{
	            	IdMapping.debug("UploadShadowProtectCmd", "Skip offsite backup");
	            	
	            	this.prepareLocalTree();             	            	
	            	this.readLocalFiles();
				    this.runLocalCopy(true);
				}
            }
            else
            {
            	IdMapping.debug("UploadShadowProtectCmd", "With offsite backup");
              // The remote tree is filled on a background thread while prepareLocalTree and the
              // optional local copy run here.
              this.buildRemoteTree();
              
	            this.prepareLocalTree();
	
	            if (localCopyEnabled) 
	            {	
	            	IdMapping.debug("UploadShadowProtectCmd", "Local Copy Enable");
					if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalCopySettings().getPath()))
					{
						String errorMsg = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalCopySettings().getPath());
						this.event.fireLogErrorEvent(errorMsg);
						this.event.fireLogLocalErrorEvent(errorMsg);
					}
		            else
		            {
		            	this.readLocalFiles();
		            
		                try
		                {
		            	    // A local-copy IOException is downgraded to a warning so the offsite
		            	    // part still runs; an InterruptedException still propagates.
		            	    this.runLocalCopy(false);
		                }
		                catch (IOException ioe)
		                {
		                	this.event.fireLogWarnEvent(ioe.getMessage());
		                }
	            	}
	            }
           
                // Joining first means remoteComplete holds its final value when checked; the
                // thread is null when buildRemoteTree returned early after a stop.
                if (treeBuilderThread != null)
				{
					treeBuilderThread.join();
				}

                if (!this.remoteComplete && !this.stopped)
            	{
                    throw new IOException(this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                              													   this.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                                                                       this.messages.getMessage("BS_FAILED")));	            		
            	}
                
                // endChanges in the finally pairs with beginChanges even when applyChanges or the
                // dispatcher throws.
                try
                {
        		    IdMapping.debug("UploadShadowProtectCmd", "BackupSetChangeFile");
        		    this.setEventTask.beginChanges ();
                    
                    this.applyChanges();
                    this.runDispatcher();
                }
                finally
                {
        		    this.setEventTask.endChanges();
                }
            }
        } 
        finally 
        {
        	// Post-commands run on every exit from the try, including the early returns for stop,
        	// skip, headless warning and spool failure.
        	this.runPostCommands (this.backupSet.getPostCommands ());
        	
            this.ipcThread.requestStop();
	
            if (this.baremetalScanner != null)
            {
            	this.baremetalScanner.dispose();            	            	
            }

            if (this.remoteTree != null)
	            {
	                this.remoteTree.release();
	            }

	        if (localTree != null) 
            {
                this.localTree.dispose();
            } 

            // Removing the IPC directory also clears the warning and error markers that the next
            // session reads at its start.
            if (ipcFile.exists())
                FileUtil.deleteTree(ipcFile);
        }   
    }

    private final void initSchedule() 
    {
        if (this.stopped)
        {
            return;
        }
        if(this.bareMetalPaths != null)
        {
        	bareMetalPaths.setMaxSize(0L);
        }
    } 

    private final void buildRemoteTree() throws IOException 
    {
        if (this.stopped)
        {
            return;
        }

        // The remote tree is backed by a new file table created in the source directory and is
        // flushed before the download task is given this instance.
        final SftIndexFile localIndexFile = RemoteFileTree.createFileTable(this.sourceDir);
        this.remoteTree = new RemoteFileTree(localIndexFile, "ROOT", this.event);
        this.remoteTree.flush();

        final RemoteFileDownloadTask3 task = new RemoteFileDownloadTask3(this);
        // A second stop check avoids starting the builder thread after setup; treeBuilderThread
        // then stays null and runBackup skips the join.
        if (this.stopped)
		{
			return;
		}
        this.treeBuilderThread = new Thread(task, "Remote Tree Builder");
        this.treeBuilderThread.start();
    } 

    private final void prepareLocalTree() throws IOException 
    {
        if (this.stopped)
		{
			return;
		}

        final SftIndexFile fileTable = DirectoryList.createTree(this.sourceDir);
        this.baremetalScanner = new BaremetalScanner(fileTable, this.context, this.backupSet, this.event);
        this.baremetalScanner.load();
        // scanBaremetal returns the scanner to use from here on, replacing the one just loaded;
        // later comparisons and the dispose in runBackup use the returned instance.
        this.baremetalScanner = this.baremetalScanner.scanBaremetal(this.backupSet, this.startTime, this.bareMetalPaths);
    } 

    private final void applyChanges() throws IOException  
    {
        if (this.stopped)
		{
			return;
		}
        
        // Needs both remoteTree and baremetalScanner, which buildRemoteTree and prepareLocalTree
        // set in the offsite branch; the remote tree closed here is released again in runBackup's
        // cleanup.
        this.setEventTask.compareTrees(this.remoteTree, this.baremetalScanner);
        this.baremetalScanner.commit();
        this.remoteTree.close();

        // Three collection requests and a finalization request follow the tree comparison; the JVM
        // may ignore them.
        System.gc();
        System.gc();
        System.gc();

        System.runFinalization();
    } 

    private final void runDispatcher() throws InterruptedException  
    {
        if (this.stopped)
		{
			return;
		}

        // The dispatcher thread starts before status runs on this thread; both were built around
        // the same work queue, and the join waits for the dispatcher after status returns.
        final Thread thread = new Thread(this.dispatcher, "ShadowProtect BackupSet Dispatcher: '" +
        					 this.backupSet.getName() + "'");
        thread.start();

        Thread.sleep(500);
        this.status.run();
        thread.join();
    } 

    private final void startMonitors() 
    {
        this.running = true;
        // The session logger always starts, the local logger only when local copy is enabled,
        // which is why finishBackup checks each for null.
        logger = new BackupSessionLog(this.backupSet.getId(), this.sessionId,this.context );
        logger.startLogging();
        
        if (this.localCopyEnabled) 
        {
            this.localLogger = new BackupToLocalLogger(this.backupSet, this.sessionId,this.context );
            localLogger.startLocalLogging();
        }
    } 

    private final void finishBackup() 
    {
        this.running = false;
        if (this.logger != null) 
        {
            this.logger.stopLogging();
        } 
        
        if (this.localLogger != null)
        {
            this.localLogger.stopLogging();
        }

		// A failure to send the finish pipe message is printed and does not stop the remaining
		// cleanup.
		try 
		{
        	if (this.windowsUtil != null)
        	{
    			final String messagePipePath = this.windowsUtil.getMessagePipeSlotPath() + File.separator + this.context.getConfigDir().getCanonicalFile().getName();
    			this.windowsUtil.sendPipe(messagePipePath, this.messages.getMessage("BS_FINISH_BACKUP", this.backupSet.getName()));
        	}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

        // logPrefix here carries the level chosen by logFinalStatus in run.
        if (!this.stillRunningReported)
        {
            this.event.fireCompletedEvent(logPrefix);
        }

        this.event.removeListener(this.eventListener);
    } 

    private final void sendStartLog() 
    {
        if (this.stopped)
		{
			return;
		}
        try 
        {
	        final RemoteFileEntry remoteFile = this.context.getRemoteFileEntry();
	        final String host = remoteFile.getHost();
	        final String username = remoteFile.getUsername();

	        // This request takes the next sequence value before the end request drawn in
	        // reportCompletion or reportStillRunning.
	        final StartBackupLogFile request = new StartBackupLogFile(host, username, this.backupSet.getId(), this.sessionId, this.sequenceCounter.nextValue(), this.context);
	        final InputStream is = request.openResponse();
	        final BufferedReader in = new BufferedReader(new InputStreamReader(is));

            final String result;
            try
            {
                result = in.readLine();
            }
            finally
            {
                in.close();
            }
            // Only the exact one-line OK reply counts as success; any other first line, or null
            // from an empty response, becomes an exception.
            if (!"<Reply><OK/></Reply>".equals(result)) 
            {
                throw new Exception(result);
            } 
        } 
        catch (Exception e) 
        {
            // The failure is reported as an interrupted-by-system event; the method then returns
            // normally and runBackup goes on to the pre-commands.
            final String msg = this.messages.getMessage("BS_LOG_START_ERROR",e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
			return;
        } 
    } 

    private final void reportCompletion() 
    {
        final ServerInfo info = this.context.getServerInfo();
        final String host = info.getHost();
        final String errorFileName = info.getLoginName();

        // The stop status key as runBackup left it, possibly changed by marker files, headless
        // mode or a spool failure.
        String status = this.status.getStopStatus();
   
        try 
        {
            final EndBackupLogFile response = new EndBackupLogFile(host, errorFileName, this.backupSet.getId(), this.sessionId, this.sequenceCounter.nextValue(), status, this.context);
            response.sendTo(this.event);

            // The last backup time and the backup set file are updated only when the end log was
            // sent without an exception.
            this.backupSet.setLastBackupTime(System.currentTimeMillis());
            BackupTask.initBackupSetFile(this.context);
        } 
        catch (Exception e) 
        {
            this.event.fireLogErrorEvent(e.getMessage());
        } 

        // The local end event fires even when reporting to the server failed.
        this.event.fireLogEndLocalEvent(status);
    } 

    
    private final void logFinalStatus(String finalStatus)
    {
		// Matching is on message text, not keys: the error text gives [erro] and an error event,
		// the success text keeps [info], and anything else, such as the warning or still-running
		// text, gives [warn].
		if (this.messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(finalStatus))
		{
			logPrefix = "[erro]";
			this.event.fireLogErrorEvent(finalStatus);
		}
		else if (this.messages.getMessage("BS_STOP_SUCCESS").equals(finalStatus))
		{
			this.event.fireLogInfoEvent(finalStatus);
		}
		else
		{
			logPrefix = "[warn]";
			this.event.fireLogWarnEvent(finalStatus);
		}

		final KeyValueEntry entry = new KeyValueEntry();
		entry.key = finalStatus;
		entry.value = "";
		entry.index = 100;
		this.event.fireLogBackupEvent(entry);  
	}
   
    private final void reportStillRunning() 
    {
        final ServerInfo info = this.context.getServerInfo();
        final String host = info.getHost();
        final String errorFileName = info.getLoginName();


        // A fixed status key replaces the session's stop status, so marker files or other status
        // changes are not reported for a skipped run.
        final String status = "BS_STILL_RUNNING";

        try 
        {
            final EndBackupLogFile response = new EndBackupLogFile(host, errorFileName, this.backupSet.getId(), this.sessionId, this.sequenceCounter.nextValue(), status, this.context);
            response.sendTo(this.event);

            this.backupSet.setLastBackupTime(System.currentTimeMillis());
            BackupTask.initBackupSetFile(this.context);
        } 
        catch (Exception e) 
        {
            this.event.fireLogErrorEvent(e.getMessage());
        } 
        
        this.event.fireLogEndLocalEvent(status);
       
		this.logFinalStatus(this.messages.getMessage(status));
		
        File errorFile = new File(this.ipcFile,"error");
        File warningFile = new File(this.ipcFile,"warning");
        
        // The warning and error markers are removed together with the IPC directory so they cannot
        // set the status of the next session.
        if (warningFile.exists())
        {
            warningFile.delete();
            if(ipcFile.exists())
                FileUtil.deleteTree(ipcFile);
        }			
        
        if (errorFile.exists())
        {
            errorFile.delete();
            if(ipcFile.exists())
                FileUtil.deleteTree(ipcFile);
        }			
        
        // This completed event stands in for the one finishBackup would send; the caller sets
        // stillRunningReported right after this returns.
        this.event.fireCompletedEvent("[warn]");
    } 
	
	private final void readLocalFiles() throws IOException,InterruptedException 
	{
	    if (this.stopped)
        {
            return;
        }
		String msg = this.messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		this.event.fireLogInfoEvent(msg);
	    // One KeyValueEntry is reused for all three log entries, with its key overwritten each
	    // time.
	    final KeyValueEntry entry = new KeyValueEntry();
	    entry.key = msg;
	    entry.value = "";
	    entry.index = -1;
		this.event.fireLogBackupEvent(entry);
		this.event.fireLogLocalInfoEvent(msg);
		this.event.fireLogServerInfoEvent(msg);
		
		// The local tree is built from a file table created in sourceDir and loaded before
		// browsing.
		SftIndexFile tree = LocalFileTree.createTree(sourceDir);
		this.localTree = new LocalFileTree(tree, this.event);
		this.localTree.load();
		
		msg = this.messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		this.event.fireLogInfoEvent(msg);
		this.event.fireLogLocalInfoEvent(msg);
		entry.key = msg;
		entry.value = "";
		entry.index = -1;
		this.event.fireLogBackupEvent(entry);
		this.event.fireLogServerInfoEvent(msg);
        
        String backupsetPath = this.backupSet.getLocalBackupPath(this.context);
        // browse returns the tree to keep, which runLocalCopy then compares with the scanner.
        this.localTree = (LocalFileTree) this.localTree.browse(this.backupSet, backupsetPath);

		msg = this.messages.getMessage("BS_GENERAL_MSG", msg, this.messages.getMessage("BS_COMPLETE"));
		this.event.fireLogInfoEvent(msg);
		this.event.fireLogLocalInfoEvent(msg);
        entry.key = msg;
        entry.value = "";
        entry.index = -1;
		this.event.fireLogBackupEvent(entry);
		this.event.fireLogServerInfoEvent(msg);
	}
	
	private final void runLocalCopy(boolean skipOffsite) throws IOException,InterruptedException 
	{
	    if (this.stopped)
		{
			return;
		}
	    
        // beginChanges here pairs with endChanges in the finally, and localBackupTask must exist
        // before saveLocalBackup hands it to the uploader.
        this.localBackupTask = new LocalBackupSetTask(this.backupSet, this.event, backupSet.getLocalCopySettings().isDeleteOld(), this.localCopyEnabled);
        this.localBackupTask.beginChanges();
        try
        {
	        // Needs localTree from readLocalFiles and baremetalScanner from prepareLocalTree, both
	        // of which each branch of runBackup calls before this.
	        localBackupTask.compareTrees(this.localTree, this.baremetalScanner);
			localTree.commit();
			
	        System.gc();
	        System.gc();
	        System.gc();
	
	        System.runFinalization();
	        
	        // skipOffsite is true only from the verify-after branch and is passed through to the
	        // uploader.
	        this.saveLocalBackup(skipOffsite);
	        
	        String backupsetPath = this.backupSet.getLocalBackupPath(this.context);
        
	        // Retention runs after the upload, on the same local backup path.
	        final RetentionPolicyTask rpt = new RetentionPolicyTask(this.context, this.backupSet, new File(backupsetPath), this.event);
	        rpt.applyRetentionPolicy();
	        
			final String msg = this.messages.getMessage("BS_EXTRA_LOCAL_END");

			this.event.fireLogInfoEvent(msg);
			this.event.fireLogLocalInfoEvent(msg);
	        final KeyValueEntry entry = new KeyValueEntry();
	        entry.key = msg;
	        entry.value = "";
	        entry.index = -1;
			this.event.fireLogBackupEvent(entry);
			this.event.fireLogServerInfoEvent(msg);
        }
        finally
        {
            this.localBackupTask.endChanges();
        }
	}
	
	private final void saveLocalBackup(boolean skipOffsite) throws IOException,InterruptedException 
	{
		// Any existing folder named after the backup set id under the local copy path is deleted
		// before this copy is written.
		File backupFile = new File(this.backupSet.getLocalCopySettings().getPath(), this.backupSet.getId ());
		if(FileUtil.exists(backupFile))
		    FileUtil.deleteTree(backupFile);
		
		String backupSetPath = this.backupSet.getLocalBackupPath (this.context);
		File backupSetDir = new File (backupSetPath);

		// The backup set directory is created on demand so the uploader has a target.
		if (!FileUtil.exists(backupSetDir)) 
		{
		    FileUtil.mkdirs(backupSetDir, true);
		}
		
        final RemoteFileEntry remoteFile = this.context.getRemoteFileEntry();
        final String host = remoteFile.getHost();
        final String username = remoteFile.getUsername();

        // File sets and their options are fetched from the server and handed to the uploader.
        final FileSetResolver resolver = new FileSetResolver(host,username,this.context);
        resolver.resolve(this.event);
		
		// The stop check comes after the server lookup, so a stop requested during resolving still
		// prevents the upload.
		if (this.stopped)
        {
	       return;
        }
		this.uploader = new Uploader(this.context, this.backupSet,
                   this.sessionId, backupSetPath, this.event, resolver.getFileSets(), resolver.getFileSetOptions(),this.backupSetName,true);

        this.uploader.upload(this.localBackupTask, skipOffsite);
        
        // The session folder is made to exist even when the upload created nothing in it, before
        // the set info is saved.
        File localFolderFile = BackupFileSystem.getSessionDir(backupSetPath, this.backupSet.getId(), sessionId);
    	if(!FileUtil.exists(localFolderFile)) 
    	{
    	  FileUtil.mkdirs(localFolderFile, true);
    	}
    	
		BackupSetStorage.saveSetInfo(this.backupSet, backupSetPath);
	} 

    /**
     * These static accessors give other package classes read and write access to private session
     * state; the two setters return the value they were given.
     */
    static final boolean isRunning(ShadowProtectBackup backup)
    {
        return backup.running;
    }

    static final BackupSessionLog getLogger(ShadowProtectBackup backup)
    {
        return backup.logger;
    }

    static final ClassLoadingPhase getStatus(ShadowProtectBackup backup)
    {
        return backup.status;
    }

    static final BackupSet getBackupSet(ShadowProtectBackup backup)
    {
        return backup.backupSet;
    }

    static final String getSessionId(ShadowProtectBackup backup)
    {
        return backup.sessionId;
    }

    static final TimedLatch getLock(ShadowProtectBackup backup)
    {
        return backup.lock;
    }

    static final boolean setStopped(ShadowProtectBackup backup, boolean stopped)
    {
        backup.stopped = stopped;
        return stopped;
    }

    static final BackupToLocalLogger getLocalLogger(ShadowProtectBackup backup)
    {
        return backup.localLogger;
    }

    static final boolean isStopped(ShadowProtectBackup backup)
    {
        return backup.stopped;
    }

    static final SequenceCounter getSequenceCounter(ShadowProtectBackup backup)
    {
        return backup.sequenceCounter;
    }

    static final RemoteFileTree getRemoteTree(ShadowProtectBackup backup)
    {
        return backup.remoteTree;
    }

    static final boolean setRemoteComplete(ShadowProtectBackup backup, boolean complete)
    {
        backup.remoteComplete = complete;
        return complete;
    }
}
