/*
 * Runs one backup of a backup set from start to finish. The constructor wires a
 * DatabaseBackupTask, a BackupProcessor used as the request generator and a BlockDispatcher, and
 * the last two share one bounded event pipe. run() starts the loggers, registers the listener and
 * calls runBackup, then in a finally block always writes the end report, logs the result and fires
 * the completed event. runBackup either runs the local copy alone, or runs a remote-tree download
 * thread alongside the local scan (with an optional local copy), then generates change files and
 * dispatches blocks. Helper classes use the static accessors to read state and to set the volatile
 * stopped flag, and each step returns early once that flag is set.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class BackupJob2 extends BackupTask {
	/**
	 * Tag handed to the IPC thread, and compared with the IPC running tag to detect another upload
	 * that is already in progress.
	 */
	private static String uploadTag = "UPLOAD";
	private BackupIpcThread ipcThread;
	
	/**
	 * Registered in run() and removed in finishLogging(), so it only receives events while the job
	 * is running.
	 */
	private EventListener listener = new BackupEventListener (this); 
	
	/** Flag to indicate if the backup is in running state */
	private boolean running = false;
	
	/** Flag to indicate if backup thread is shut down */
	private volatile boolean stopped = false;
	
	/** Latch shared with the helper classes */
	private TimedLatch latch = new TimedLatch();
	
	/**
	 * Capacity-one pipe passed to both the request generator and the dispatcher, which share it
	 * while dispatchBlocks runs.
	 */
	private EventPipe eventPipe = new BoundedTaskQueue( 1 );
	
	/**
	 * Set by startRemoteTreeBuilder, read by the download task through getRemoteTree, and released
	 * in runBackup's finally block.
	 */
	private RemoteFileTree remoteTree;
	/**
	 * Replaced by the scanner that scanBackupSet returns, so later steps work on the scanned
	 * instance.
	 */
	private FileScanner fileScanner;
	
	private BackupSet backupSet;
	private SequenceCounter counter;
	private DatabaseBackupTask databaseTask;
	
	private String dateString;
	private long timeMillis;
	private String type;
	
	private BackupLogger backupLogger;
	
	/**
	 * Stays null unless startRemoteTreeBuilder got past both of its stop checks; runBackup joins
	 * it before it reads the remote tree.
	 */
	private Thread treeThread;	
	private RequestGenerator requestGenerator;
	private BlockDispatcher dispatcher;

	private File ipcFile;
	/**
	 * Working directory for the index files; the constructor falls back to the IPC directory when
	 * the set's own directory is not valid.
	 */
	private File backupSetDir;
	
	/**
	 * Overwritten by logResult and passed to fireCompletedEvent, so logResult has to run before
	 * finishLogging.
	 */
	private String statusTag = "[info]";

	private LocalCopier localCopier;
	private boolean localCopyEnabled = false;
	private BackupToLocalLogger localLogger = null;
	private Uploader localBackup = null;
	private String destination;
	private LocalFileTree localTree;
	/**
	 * Only the download task sets this, through setDownloadComplete; if it is still false after
	 * the join and the job was not stopped, runBackup throws.
	 */
	private boolean downloadComplete = false;
		
	/**
	 * Backs up a working set of data at a specified point in time.
	 */
	public BackupJob2(BackupContext context, String backupSetId, String dateString,
	                 String type, BackupSetEvent emitter, String destination)
		throws BackupException
	{
		// Passes false for inRestoreJob.
		this(context, backupSetId, dateString, type, emitter, destination, false);
	}
	
	public BackupJob2(BackupContext context, String backupSetId, String dateString,
                String type, BackupSetEvent emitter, String destination, boolean inRestoreJob)
		throws BackupException
	{
		super(context, emitter);
		this.backupSet = context.getServerInfo().getBackupSet(backupSetId);
		this.dateString = dateString;
		// When parseDate returns null, the current time is used as the backup time instead of the
		// time in dateString.
		Date date = DateUtil.parseDate(dateString, "yyyy-MM-dd-HH-mm-ss");
		this.timeMillis = ( null == date ? System.currentTimeMillis() : date.getTime() );
		this.type = type;		
		this.counter = new SequenceCounter();
		
		this.databaseTask = new DatabaseBackupTask(backupSet, emitter, type);

		// The stop status of this generator becomes the job result that writeReport and logResult
		// read.
		this.requestGenerator = new BackupProcessor(this.databaseTask,
							    emitter, this.backupSet,
							    this.dateString, this.eventPipe,
							    this.counter, context, destination);
		this.dispatcher = new BlockDispatcher (emitter, eventPipe);	

		this.ipcFile = getIpcFile(context, this.backupSet, this.dateString);

		backupSetDir = this.backupSet.getBackupSetDir();
		
		if (!this.backupSet.isValidDir(backupSetDir))
			backupSetDir = this.backupSet.getIpcDir();
		
		this.destination = destination;						
		
		// Local copy needs both the global configuration and the set's own local settings to allow
		// it.
		this.localCopyEnabled = BackupContext.getConfig().isLocalCopyAllowed() &&
								this.backupSet.getLocalSettings().isLocalEnabled();	
		
		// Created here but only started in runBackup after the pre-checks; requestStop is called
		// on it in runBackup's finally block on every path.
		ipcThread = new BackupIpcThread (backupSet.getIpcDir(), emitter, uploadTag, "[Thread][BackupIpcThread]");
	}
		
	/**
	 * Runs the backup and reports its result.
	 */
	public final void run() {
		startLoggers();
								
		event.addListener(listener);
		
		// Any Throwable is turned into an error log event so that the finally block always writes
		// the report, logs the result and fires the completed event, in that order.
		try {
			runBackup(); 
		} catch (Throwable t) {
			event.fireLogErrorEvent(t.getMessage());
		} finally {
			writeReport();
			
			logResult(messages.getMessage(requestGenerator.getStopStatus()));
			
			finishLogging();
		}
	}
	
	private final void runBackup() throws Exception {
		enableBackupPrivilege2 (backupSet);		

		// Lowers the priority of the calling thread for the rest of the backup.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);		
				
	    try {		
	    	if (stopped)
				return;
			
			// If another upload already holds the running lock, the job waits one second, reports
			// that it was interrupted by a running job and does no backup.
			if (ipcThread.isRunningHeld() && uploadTag.equals(ipcThread.readRunningTag())) {
				new TimedLatch().await(1000L);
				event.fireInterruptedByRunning ("");
				return;
			}
			
			// Marker files inside the IPC directory. When both exist, the error check runs second,
			// so the stop status ends as BS_STOP_SUCCESS_WITH_ERROR.
			File error = new File(ipcFile, "error");
			File warning = new File(ipcFile, "warning");
			
			if (warning.exists()){
				requestGenerator.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
				warning.delete();
				
				if (ipcFile.exists()) FileUtil.deleteRecursive(ipcFile);
			}	
			if (error.exists()){
				requestGenerator.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
				error.delete();
				
				if (ipcFile.exists()) FileUtil.deleteRecursive(ipcFile);
			}	
			
			// In headless mode without JVM royalty, the job sets a warning result and returns
			// before any backup work.
			if (!context.getServerInfo().isJvmRoyaltyEnabled() && LicenseFlags.IS_HEADLESS) {
				event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
				requestGenerator.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
				return;
			}
										
	    	// This exception reaches run()'s catch, so the result is logged from whatever stop
	    	// status is already set.
	    	if (!context.getServerInfo().isDominoEnabled())
	    		throw new Exception (messages.getMessage("BS_LOTUS_DOMINO_MODULE_NOT_ENABLED"));
	    	
			ipcThread.start();					
			
			// Exceptions from the backup steps are logged here, so cleanup still runs and the
			// outer finally still releases resources.
			try {
				cleanTempDir();
							
				// run local copy only
				if (localCopyEnabled && this.backupSet.getLocalSettings().isVerifyAfter()) {
					// With an invalid local path, the error goes to both the main and the local
					// log and nothing else runs in this branch.
					if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath())) {						
						String errMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
						event.fireLogErrorEvent(errMsg);
						event.fireLogLocalErrorEvent(errMsg);
					} else {												
						IdMapping.debug("UploadLotusDominoCmd", "Skip offsite backup");
						
						buildLocalTree();	// build local tree						
						scanLocalFiles();	// run local scanner
						runLocalBackup(true);			
					}
				} else {
					IdMapping.debug("UploadLotusDominoCmd", "With offsite backup");
								
					// The remote tree download runs on its own thread while the local tree scan
					// and the optional local copy proceed on this one.
					startRemoteTreeBuilder();

					buildLocalTree();
					
					if (localCopyEnabled) {
						IdMapping.debug("UploadLotusDominoCmd", "Local Copy Enable");
						
						if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath())) {
							
    					String errMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
							event.fireLogErrorEvent(errMsg);
							event.fireLogLocalErrorEvent(errMsg);
						} else {								
							scanLocalFiles();
							
							// A local copy failure only produces a warning, so the offsite backup
							// continues.
							try {
								runLocalBackup(false);				// run local copy and scanner together with offsite backup
							} catch (IOException ioe) {
								event.fireLogWarnEvent(ioe.getMessage());
							}							
						}
					}

					// Waits for the download to finish before generateChanges reads remoteTree.
					if (treeThread != null) {
						treeThread.join();
					}
					
					if (!downloadComplete && !stopped)
						throw new IOException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), messages.getMessage("BS_FAILED")));
					
					// The finally block saves and closes the file lists even if change generation
					// or dispatch fails.
					try {
						if ("DATABASE".equals(type))
							this.databaseTask.setUpdatedListEnabled(true);
						
						this.databaseTask.loadFileLists();
						
						generateChanges();
						
						dispatchBlocks();
					} finally {
						this.databaseTask.saveAndCloseFileLists();
					}
				}				
			} catch (Exception e) {
				event.fireLogErrorEvent(e.getMessage());
			}				
				
			// Deletes the temp directory only if the backup set asks for it; cleanTempDir has
			// already run once at the start.
			cleanup();
		} finally {
			// Runs on every exit from runBackup, including the early returns: it stops the IPC
			// thread, releases each tree that was created and removes the IPC directory.
			ipcThread.requestStop();				
			
			if (fileScanner != null) {
				fileScanner.release();
			}
			
			if (remoteTree != null) {
				remoteTree.release();
			}
			
			if (localTree != null) {
				localTree.release();
			}
			
		    if (ipcFile.exists()) {
				FileUtil.deleteRecursive (ipcFile); 
			}							       
		}
	}
	
	/**
	 * Creates the remote file table in backupSetDir and starts RemoteDownloadTask2 on a new
	 * thread; a stop during setup returns before the thread exists.
	 */
	private final void startRemoteTreeBuilder()
		throws IOException
	{
		if (stopped)
			return;
		
		SftIndexFile tree = RemoteFileTree.createFileTable(backupSetDir);
		remoteTree = new RemoteFileTree(tree, "ROOT", event);
		
		remoteTree.flush();
		
		RemoteDownloadTask2 treeBuilder = new RemoteDownloadTask2(this);
		
		if (stopped)
			return;
		
		treeThread = new Thread(treeBuilder, "Remote Tree Builder");
		treeThread.start();
	}
	
	/**
	 * Scans the backup set into the file scanner.
	 */
	private final void buildLocalTree()
		throws IOException
	{	
		if (stopped)
			return;
					
		// Builds the scan index in backupSetDir, prepares the scanner, then keeps the instance
		// that scanBackupSet returns.
		SftIndexFile tree = DirectoryList.createTree(backupSetDir);
		fileScanner = new FileScanner(tree, context, event);
		fileScanner.prepare();
		fileScanner = fileScanner.scanBackupSet(backupSet, timeMillis);
	}
	
	/**
	 * Needs remoteTree from startRemoteTreeBuilder and fileScanner from buildLocalTree; it
	 * finishes the scanner and closes the remote tree after the change files are written.
	 */
	private final void generateChanges() throws IOException {
		if (stopped)
			return;
					
		databaseTask.generateChangeFiles(remoteTree, fileScanner);	// generate new files and changes db files		
	    fileScanner.finish();

		remoteTree.close();
		
		System.gc();
		System.gc();
		System.gc();				
		System.runFinalization();
	}
	
	/**
	 * Runs the request generator while a dispatcher thread works on the event pipe.
	 */
	private final void dispatchBlocks() throws InterruptedException {
		// Starts the dispatcher thread first, waits half a second, runs the generator on this
		// thread, then joins the dispatcher so the method returns only after both are done.
		if (stopped)
			return;
		
		Thread dispatchThread =
			new Thread(dispatcher,
					"Lotus Domino BackupSet Dispatcher: '" + backupSet.getDisplayName() + "'");
		
		dispatchThread.start();
		
		Thread.sleep(500L);
		
	    requestGenerator.run();
	    
	    dispatchThread.join();
	}
	
	/**
	 * Initializes loggers for communicating job status.
	 */
	private final void startLoggers() {
		// Read by helper classes through isRunning; finishLogging sets it back to false.
		running = true;
		backupLogger = new BackupLogger(
				backupSet.getName(), dateString, context);
		backupLogger.startLoggerThread();
		
		// The local logger exists only when local copy is enabled, which is why finishLogging
		// null-checks it.
		if(localCopyEnabled){
			localLogger = new BackupToLocalLogger(backupSet, dateString, context);
			localLogger.startLoggerThread();
		}
	}
	
	/**
	 * Stops the loggers and reports completion.
	 */
	private final void finishLogging() {
		running = false;
		
		if (backupLogger != null)
			backupLogger.stop();
		
		if (localLogger != null)
			localLogger.stop();
		
		try {
			if (windowsUtil != null) {
				// The pipe path is the message-pipe slot path plus the name of the canonical home
				// directory.
				String msgPipePath = windowsUtil.getMessagePipeSlotPath() + File.separator + context.getHomeDir().getCanonicalFile().getName();
				windowsUtil.sendPipe(msgPipePath, messages.getMessage("BS_FINISH_BACKUP", this.backupSet.getDisplayName()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		event.fireCompletedEvent(statusTag);
		
		event.removeListener(listener);
	}
	
	/**
	 * Writes the end-of-backup log using the next counter value and the current stop status. The
	 * last backup time is saved only if that write succeeds, and the local end event fires either
	 * way.
	 */
	private final void writeReport() {
		ServerInfo server = context.getServerInfo();
				
		String host = server.getHost();
		String port = server.getPort();
		String result = requestGenerator.getStopStatus();
		String backupSetId = backupSet.getName();
		try {
			EndBackupLog endBackupLog =
				new EndBackupLog(host, port, backupSetId, dateString,
						counter.nextValue(), result, context);
			
			endBackupLog.write(event);
			
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveSetBasicAttribute(context);
		} catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());
		}
		
		event.fireLogEndLocalEvent(result);
	}

	/**
	 * Compares the localized result with the localized error and success messages; any other
	 * result, including a warning, gets the "[warn]" tag.
	 */
	private final void logResult(String result) {
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(result)) {
		  statusTag = "[erro]";
			event.fireLogErrorEvent(result);
		}
		else if (messages.getMessage("BS_STOP_SUCCESS").equals(result)) {
			event.fireLogInfoEvent(result);
		} else {
		  statusTag = "[warn]";
			event.fireLogWarnEvent(result);
		}
		
		KeyValueEntry e = new KeyValueEntry();
		e.key = result;
		e.value = "";
		e.index = 100;
		event.fireLogBackupEvent(e);
	}
	
	/**
	 * A method to scan local files
	 * @throws InterruptedException 
	 */
	private final void scanLocalFiles() throws IOException, InterruptedException {
		// Each stage message goes to the info, local info, backup and server info logs; one
		// KeyValueEntry is reused for the backup events, each with index -1.
		if (stopped)
			return;		
		
		String localMsg = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		
		event.fireLogInfoEvent(localMsg);
				
		KeyValueEntry entry = new KeyValueEntry();
		entry.key = localMsg;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);
		event.fireLogLocalInfoEvent(localMsg);
		event.fireLogServerInfoEvent(localMsg);		
		
		SftIndexFile tree = LocalFileTree.createTree(backupSetDir);
		localTree = new LocalFileTree(tree, event);
		localTree.prepare();
		
		String startReadingFiles = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		
		event.fireLogInfoEvent(startReadingFiles);
		event.fireLogLocalInfoEvent(startReadingFiles);
		
		entry.key = startReadingFiles;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);
		event.fireLogServerInfoEvent(startReadingFiles);		
		
		String enviroumentVar = backupSet.getDataDir(context);
		// browse returns the tree that later steps use, so the field is replaced with that result.
		localTree = (LocalFileTree)localTree.browse(backupSet, enviroumentVar);
		
		String complete = messages.getMessage("BS_GENERAL_MSG", startReadingFiles, messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(complete);
		event.fireLogLocalInfoEvent(complete);
		
		entry.key = complete;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);
		event.fireLogServerInfoEvent(complete);		
	}		
		
	/**
	 * Needs localTree and fileScanner from earlier scans. If a stop arrives after the upload, the
	 * retention policy is skipped, but the finally block still saves the copier's file lists.
	 */
	private final void runLocalBackup(boolean skipOffsite) throws IOException, InterruptedException {
		if (stopped)
			return;
		
		localCopier = new LocalCopier(backupSet, event, type, this.backupSet.getLocalSettings().isDeleteOld(), localCopyEnabled);
		
		localCopier.loadFileLists();
		try {
			localCopier.generateChangeFiles(localTree, fileScanner);
		
			localTree.finish();
	
			System.gc();
			System.gc();
			System.gc();				
			System.runFinalization();
			
			// start uploading files
			uploadFiles(skipOffsite);
			
			String destDir = backupSet.getDataDir(context);
			RetentionPolicyTask retentionTask = new RetentionPolicyTask(context, backupSet, new File(destDir), event);
					
			// check thread status
			if (stopped)
				return;	
			
			retentionTask.applyRetentionPolicy();
				
			String endLocalBackup = messages.getMessage("BS_EXTRA_LOCAL_END");		
			event.fireLogInfoEvent(endLocalBackup);
			event.fireLogLocalInfoEvent(endLocalBackup);
						
			KeyValueEntry entry = new KeyValueEntry();
			entry.key = endLocalBackup;
			entry.value = "";
			entry.index = -1;
			event.fireLogBackupEvent(entry);
			event.fireLogServerInfoEvent(endLocalBackup);
		} finally {
			localCopier.saveAndCloseFileLists();
		}
	}
	
	/**
	 * Deletes the set's folder under the local destination path, makes sure the data directory
	 * exists, resolves the primary and secondary paths, runs the Uploader, then writes the index
	 * directory and the set info.
	 */
	private final void uploadFiles(boolean skipOffsite) throws IOException, InterruptedException {
		
		// delete local destination folder
		File deviceDir = new File(this.backupSet.getLocalSettings().getPath(), this.backupSet.getName());
	
		if (FileUtil.exists(deviceDir))
		FileUtil.deleteRecursive(deviceDir);
		
		String destDir = this.backupSet.getDataDir(context);
		
		File dataDir = new File(destDir);
		
		if (!FileUtil.exists(dataDir))
			FileUtil.createDir(dataDir, true);		
		
		RemoteFileEntry entry = context.getRemoteFileEntry();
		String indexName = entry.getIndexName();
		String indexPath = entry.getIndexPath();
		FileSetResolver resolver = new FileSetResolver(indexName, indexPath, context);
		resolver.resolve(event);
		
		if (stopped)
			return;
		
		localBackup = new Uploader(context, backupSet, dateString, destDir, event,
    	resolver.getPrimaryPath(), resolver.getSecondaryPath(), destination, true);
		
		// run local copy process
		localBackup.runBackup(localCopier, skipOffsite);
	
		File backupIndex = BackupFileSystem.resolveIndexFile(destDir, backupSet.getName(), dateString);		
	
		// create backupIndex file if not exist
		if (!FileUtil.exists(backupIndex))
			FileUtil.createDir(backupIndex, true);
		
		BackupSetStorage.saveSetInfo(backupSet, destDir);
	}
	
	/**
	 * A method to clean old files in temp folder
	 */
	private final void cleanTempDir() {
		if (stopped)
			return;
		
		new DirectoryCleaner().removeOlderFiles(new File(this.backupSet.getTempDir()), true);
	}	
	
	/** 
	 * Cleans the temp folder if the backup set asks for it.
	 */
	protected final void cleanup () {
		if (backupSet.isDeleteTemp ()) cleanTempDir();
	}

	// accessors for the helper classes

	static final boolean isRunning(BackupJob2 job) {
		return job.running;
	}

	static final BackupLogger getBackupLogger(BackupJob2 job) {
		return job.backupLogger;
	}

	static final RequestGenerator getRequestGenerator(BackupJob2 job) {
		return job.requestGenerator;
	}

	static final BackupSet getBackupSet(BackupJob2 job) {
		return job.backupSet;
	}

	static final String getDateString(BackupJob2 job) {
		return job.dateString;
	}

	static final TimedLatch getLatch(BackupJob2 job) {
		return job.latch;
	}

	/**
	 * Returns the value that was passed in, not the earlier state.
	 */
	static final boolean setStopped(BackupJob2 job, boolean stopped) {
		job.stopped = stopped;
		return stopped;
	}

	static final BackupToLocalLogger getLocalLogger(BackupJob2 job) {
		return job.localLogger;
	}

	static final boolean isStopped(BackupJob2 job) {
		return job.stopped;
	}

	static final SequenceCounter getCounter(BackupJob2 job) {
		return job.counter;
	}

	static final RemoteFileTree getRemoteTree(BackupJob2 job) {
		return job.remoteTree;
	}

	static final boolean setDownloadComplete(BackupJob2 job, boolean complete) {
		job.downloadComplete = complete;
		return complete;
	}
}
