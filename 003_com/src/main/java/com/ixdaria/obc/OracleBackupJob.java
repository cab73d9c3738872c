/*
 * Runs one backup of an Oracle backup set and reports its outcome. The constructor wires the set,
 * change tracker, step dispatcher, block dispatcher and IPC thread around one event object and
 * registers a log listener on it. run then starts the loggers, calls doBackup and, whatever
 * happens, writes the server report, logs the final status and tears down. doBackup checks for
 * another running upload, leftover marker files and module flags. It then either copies to the
 * local destination only, or builds the remote file tree on a background thread while scanning
 * local files, optionally copies locally, and turns both trees into change files that the
 * dispatchers upload. The cancelled flag, set from outside through the static accessors, is polled
 * at the start of most steps, so a cancel ends the run at the next step boundary.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.EventListener;

public class OracleBackupJob extends BackupTask
{

	/**
	 * Tag for this kind of process. It is handed to the IPC thread and compared with that thread's
	 * running tag, so a second upload of the same kind doesn't start while one is held.
	 */
	private static String processType = "UPLOAD";
	
	private BackupIpcThread ipcThread;
	private EventListener eventListener;
	/**
	 * True between startLogging and finishBackup; read through isRunning.
	 */
	private boolean running;
	/**
	 * Written only through setCancelled; the step methods poll it rather than being interrupted.
	 */
	private boolean cancelled;
	private TimedLatch sleeper;
	/**
	 * One queue shared by the step dispatcher and the block dispatcher, which run at the same time
	 * in dispatchBackupSet.
	 */
	private EventPipe progressCounter;
	private RemoteFileTree treeBuilder;
	private OracleBackupScanner scanner;
	private BackupSet backupSet;
	/**
	 * Also handed to the step dispatcher; writeReport sends its nextValue to the server.
	 */
	private SequenceCounter stats;
	private DatabaseBackupSetPanel changeTracker;
	private String backupTime;
	/**
	 * The parsed backupTime, or the construction time if it doesn't parse; it is passed to the
	 * old-file cleanup and the local scan.
	 */
	private long backupTimeMillis;
	private String backupType;
	private BackupSetLogger logger;
	private Thread remoteTreeThread;
	private BackupStepTask dispatcher;
	private BlockDispatcher backupSetDispatcher;
	private File localDir;
	private File backupDir;
	
	/**
	 * Starts as info; logFinalStatus may change it to warn or error before finishBackup sends it.
	 */
	private String logLevelTag = "[info]";
	
	//  Upload to local variables
	
	private DatabaseBackupSetTask2 offsiteUploader; // class that manages upload to local backup 
	private boolean localCopyEnabled = false; 		// boolean indicating if local copy upload is needed
	private BackupToLocalLogger monitor = null;		// Logger for local copy upload 
	private Uploader uploadSession = null;		// Upload session object for LocalCopy upload
	private String sessionKey;						// Current session key 
	private LocalFileTree localScanner;
	/**
	 * Set only through setRemoteFilesDone. doBackup reads it after joining the remote tree thread
	 * and fails the offsite part if it is still false and the job wasn't cancelled.
	 */
	private boolean remoteFilesDone = false;

	private OracleBackup recoveryInfo;
	
	public OracleBackupJob(BackupContext context, String backupSetId, String backupTime, String backupType, BackupSetEvent event, String sessionKey) throws BackupException, SQLException
	{
		// The six-argument form passes validate as false.
		this(context,backupSetId,backupTime,backupType,event,sessionKey,false);
	}
	
	public OracleBackupJob(BackupContext context, String backupSetId, String backupTime, String backupType, BackupSetEvent event, String sessionKey, boolean validate) throws BackupException, SQLException
	{
		super(context, event);
		this.eventListener = new BackupLogListener16(this);
		this.running = false;
		this.cancelled = false;
		this.sleeper = new TimedLatch();
		this.progressCounter = new BoundedTaskQueue(1);
		this.backupSet = context.getDestination().getBackupSet(backupSetId);
		this.backupTime = backupTime;
		final Date date = DateUtil.parse(backupTime, "yyyy-MM-dd-HH-mm-ss");
		// A backup time that doesn't match yyyy-MM-dd-HH-mm-ss falls back to the current clock.
		this.backupTimeMillis = (date == null ? System.currentTimeMillis() : date.getTime());
		this.backupType = backupType;
		this.stats = new SequenceCounter();
		this.changeTracker = new DatabaseBackupSetPanel(this.backupSet, event, backupType);
		this.dispatcher = new BackupStepTask(this.changeTracker, event, this.backupSet, backupTime, this.progressCounter, this.stats, context, sessionKey);
		this.backupSetDispatcher = new BlockDispatcher(event, this.progressCounter);
		this.localDir = getIpcFile(context, this.backupSet, backupTime);
		this.backupDir = this.backupSet.getBackupDir();
		// An invalid configured backup dir is replaced by the set's default dir, which is the one
		// the later scans and trees read.
		if (!this.backupSet.isBackupDirValid(backupDir))
		{
			backupDir = this.backupSet.getDefaultDir();
		}
		this.sessionKey = sessionKey;
		// Local copy needs both the global offsite switch and the set's own local setting; if
		// either is off, there is no monitor, no local scan tree and no local upload.
		this.localCopyEnabled = BackupContext.getInstance().isOffsiteEnabled() && backupSet.getLocalSettings().isLocalEnabled();
		
		String home = backupSet.getOracleHome();
		String sid = backupSet.getOracleSid();
		String host = backupSet.getHost();
		String username = backupSet.getUserName();
		String password = backupSet.getPassword();
		// The recovery helper is pointed at dataRoot/setName, resolved to an absolute path.
		String backupSourceDirRoot = new File(backupSet.getDataRoot(), backupSet.getName()).getAbsolutePath();
        recoveryInfo = new OracleBackup(context, host, username, password, 
					                     home, sid, backupSourceDirRoot, backupTimeMillis);
        
		this.ipcThread = new BackupIpcThread(backupSet.getDefaultDir(), event, processType, "[Thread][BackupIpcThread]");
		// The listener stays registered until finishBackup removes it, so a job that is built but
		// never run keeps it on the event.
		event.addListener(this.eventListener);
	}
	
	public final void run()
	{
		// Logging starts before the try, so the logger threads exist for everything that doBackup
		// and the finally block report.
		startLogging();
		try
		{
			this.doBackup();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			this.event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			// Order matters: writeReport sends the raw stop status to the server, logFinalStatus
			// then sets logLevelTag from the localized status, and finishBackup sends that tag and
			// unregisters the listener.
			this.writeReport();
			this.logFinalStatus(OracleBackupJob.messages.getMessage(this.dispatcher.getStopStatus()));
			this.finishBackup();
		}
	}
	
	private final void doBackup()
	{
		try
		{
			enableBackupPrivilege2(this.backupSet);
			// The backup thread runs at minimum priority for the rest of its life, including the
			// teardown in run.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				if (this.cancelled)
				{
					return;
				}
				// If another process of this same kind holds the running lock, wait a second,
				// report the interruption and stop without touching the markers; the finally below
				// still cleans up.
				if (ipcThread.isRunningHeld() && OracleBackupJob.processType.equals(ipcThread.readRunningTag()))
				{
					final TimedLatch sleepTime = new TimedLatch();
					sleepTime.await(1000L);
					this.event.fireInterruptedByRunning("");
					return;
				}
				// Marker files left in the IPC dir seed the stop status. Warning is checked first
				// and error second, so when both exist the status ends as success-with-error: the
				// warning branch keeps the dir in that case and the error branch deletes it.
				final File errorFile = new File(this.localDir, "error");
				final File warningFile = new File(this.localDir, "warning");
				if (warningFile.exists())
				{
					this.dispatcher.status = "BS_STOP_SUCCESS_WITH_WARNING";
					warningFile.delete();
					if (this.localDir.exists() && !errorFile.exists())
					{
						FileUtil.deleteDir(this.localDir);
					}
				}
				if (errorFile.exists())
				{
					this.dispatcher.status = "BS_STOP_SUCCESS_WITH_ERROR";
					errorFile.delete();
					if (this.localDir.exists())
					{
						FileUtil.deleteDir(this.localDir);
					}
				}
				
				// Headless without royalty is a warning that ends the run early; otherwise a
				// missing Oracle module throws, and the catch below logs that as an error.
				if (!this.context.getDestination().isRoyaltyEnabled() && SystemEnvironment.IS_HEADLESS)
				{
					this.event.fireLogWarnEvent(OracleBackupJob.messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
					this.dispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
					return;
				}
				else
				{
					if (!this.context.getDestination().isOracleModuleEnabled())
					{
						throw new Exception(OracleBackupJob.messages.getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));
					}
				}
				
				// The IPC thread starts only after every check above has passed; the finally asks
				// it to stop either way.
				this.ipcThread.start();
				
				try
				{
					prepareDatabase();
					// Verify-after mode skips the offsite part entirely (no remote tree, no change
					// files, no dispatch) and runs only a local scan and a validating local
					// upload.
					if (localCopyEnabled && this.backupSet.getLocalSettings().isVerifyAfter()) //Verify after
					{
						// A bad local path is logged to both the main and the local log, and
						// nothing else happens in this branch.
						if(!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath()))
						{
							final String message = OracleBackupJob.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
							
							this.event.fireLogErrorEvent(message);
							this.event.fireLogLocalErrorEvent(message);
						}
						else
						{					
							IdMapping.debug("UploadOrcaleCmd", "Skip offsite backup");
							scanLocalFiles();
							startLocalCopy();
							runLocalUpload(true);
						}						
					}
					else
					{
						IdMapping.debug("UploadOrcaleCmd", "With offsite backup");
						// The remote tree is built on its own thread while the local scan runs
						// here; the join below brings the two back together.
						startRemoteTree();
						scanLocalFiles();
						if(localCopyEnabled)
						{
							IdMapping.debug("UploadOrcaleCmd", "Local Copy Enable");
							if(!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath()))
							{
								final String message = OracleBackupJob.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
								
								this.event.fireLogErrorEvent(message);
								this.event.fireLogLocalErrorEvent(message);
							}
							else
							{					
								startLocalCopy();
								try
								{
									// A local-copy IOException only becomes a warning, so the
									// offsite backup still goes ahead.
									runLocalUpload(false);
								}
								catch (IOException ex)
								{
									event.fireLogWarnEvent(ex.getMessage());
								}
							}
						}
					
						// remoteTreeThread is null when a cancel stopped startRemoteTree early, so
						// there is nothing to join then.
						if (this.remoteTreeThread != null)
						{
							this.remoteTreeThread.join();
						}
						
						if(!this.remoteFilesDone && !this.cancelled)
						{
							throw new IOException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
							    messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
							    messages.getMessage("BS_FAILED")));
						}
						
						try
						{
							
							IdMapping.debug("UploadOrcaleCmd", "BackupSetChangeFile");
							// The file lists are opened before the changes are generated, and the
							// finally always saves and closes them, even when dispatch fails.
							changeTracker.loadFileLists();
							applyChanges();
							dispatchBackupSet();
							
						}
						finally
						{
							changeTracker.saveAndCloseFileLists();
						}
					}
				}
				catch (IOException e)
				{
					// IOExceptions, including a failed remote tree, are logged as warnings and
					// other exceptions as errors. Exceptions from the steps stop here; anything
					// that still escapes, such as an Error, goes to the outer catch.
					e.printStackTrace();
					this.event.fireLogWarnEvent(e.getMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					this.event.fireLogErrorEvent(e.getMessage());
				}
				
			}
			finally
			{
				// Cleanup runs on every path out, including the early returns: stop the IPC
				// thread, release each scanner that was made, and delete the IPC dir.
				this.ipcThread.requestStop();
				if (this.scanner != null)
				{
					this.scanner.release();
				}
				if (this.treeBuilder != null)
				{
					this.treeBuilder.release();
				}
				if (this.localScanner != null)
				{
					this.localScanner.release();
				}
				if (localDir.exists()) 
				{
					FileUtil.deleteDir(localDir);
				}
			}
		}
		catch (Throwable t)
		{
			// Lets what escapes leave unchanged, to be caught in run.
			throw rethrow(t);
		}
	}
	
	private final void prepareDatabase()
	{
		if (cancelled) return;
		
		// Only DATABASE backups pass this backup's time to cleanupOldFiles; any other type, or a
		// cancel, skips the cleanup.
		if(!"DATABASE".equals(backupType))
		{
			return;
		}
		
		try
		{		
			if(recoveryInfo != null)
			{
				recoveryInfo.cleanupOldFiles(backupTimeMillis);
			}
		}
		catch (Exception exception)
		{
			throw exception;
		}
	}
	
	private final void startRemoteTree() throws IOException
	{
		if (cancelled) return;
		
		// The remote tree is indexed in a table under the backup dir, rooted at ROOT, and flushed
		// before the downloader thread receives this job.
		SftIndexFile index = RemoteFileTree.createFileTable(this.backupDir);
		
		this.treeBuilder = new RemoteFileTree(index, "ROOT", this.event);
		this.treeBuilder.flush();
		final RemoteFileDownloader4 remoteRefresher = new RemoteFileDownloader4(this);
		// A second cancel check, so no thread starts once the job has been cancelled; the field
		// then stays null.
		if (cancelled) return;
		this.remoteTreeThread = new Thread(remoteRefresher, "Remote Tree Builder");
		this.remoteTreeThread.start();
	}
	
	private final void scanLocalFiles() throws IOException
	{
		if (cancelled) return;
		
		SftIndexFile indexFile = DirectoryList.createTree(backupDir);
		scanner = new OracleBackupScanner(indexFile, context, event);
		scanner.flush();
		// scan returns the scanner to use from here on and replaces the field; applyChanges and
		// runLocalUpload read that result.
		scanner = scanner.scan(backupSet, backupTimeMillis);
	}
	
	private final void applyChanges() throws IOException
	{
		if (cancelled) return;
		
		// Both trees are closed right after the change files are made, so neither can be used
		// after this point; the repeated gc and runFinalization calls ask the JVM to reclaim their
		// memory before dispatch.
		this.changeTracker.generateChangeFiles(treeBuilder, scanner);
		this.scanner.close();
		this.treeBuilder.close();
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}
	
	private final void dispatchBackupSet() throws InterruptedException
	{
		if (cancelled) return;
		
		// The block dispatcher runs on its own thread, named after the set's display name, while
		// the step dispatcher runs on this thread; both share progressCounter, and the join waits
		// for the block side to end.
		final Thread bsetThread = new Thread(this.backupSetDispatcher, new StringBuffer().append("Oracle BackupSet Dispatcher: '").append(this.backupSet.getDisplayName()).append("'").toString());
		bsetThread.start();
		// Gives the block dispatcher thread a half-second head start before the step dispatcher
		// begins.
		Thread.sleep((long)500L);
		this.dispatcher.run();
		bsetThread.join();
	}
	
	private final void startLogging()
	{
		// running goes true before any logger starts; the set logger always runs, the local
		// monitor only when local copy is enabled.
		this.running = true;
		(this.logger = new BackupSetLogger(this.backupSet.getName(), this.backupTime, this.context)).startLoggerThread();
		if(localCopyEnabled)
		{
			monitor = new BackupToLocalLogger(this.backupSet, this.backupTime, this.context);  //Create the monitor 
			monitor.startLoggerThread();                                                  // Start monitoring the log
		}
	}
	
	private final void finishBackup()
	{
		this.running = false;
		// Both loggers are null-checked because the monitor exists only with local copy on.
		if (this.logger != null)
		{
			this.logger.stop();
		}
		if(monitor != null)
		{
			// Stop any remaining monitor thread
			monitor.stop();
		}
		try
		{
			// When windowsUtil is set, a finish message is sent on a pipe named by the message
			// slot path plus the session dir's canonical name; an IOException here is only
			// printed, so the completed event still fires.
			if (windowsUtil != null)
			{
				final String pipeName = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(this.context.getSessionDir().getCanonicalFile().getName()).toString();
				windowsUtil.sendPipe(pipeName, OracleBackupJob.messages.getMessage("BS_FINISH_BACKUP", this.backupSet.getDisplayName()));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Fires completion with the level tag from logFinalStatus, then unregisters the listener
		// added by the constructor.
		this.event.fireCompletedEvent(logLevelTag);
		this.event.removeListener(this.eventListener);
	}
	
	private final void writeReport()
	{
		final BackupDestination destination = this.context.getDestination();
		final String host = destination.getHost();
		final String port = destination.getPort();
		final String serverStatus = this.dispatcher.getStopStatus();
		final String name = this.backupSet.getName();
		try
		{
			// The end-of-backup job gets the destination host and port, the set name, the backup
			// time, the next stats value and the stop status. Only when it succeeds are the last
			// backup time and the set file updated; a failure is logged as an error.
			new EndBackupJob(host, port, name, this.backupTime, this.stats.nextValue(), serverStatus,
		                             this.context).execute(this.event);
			this.backupSet.setLastBackupTime(System.currentTimeMillis());
			initBackupSetFile(context);
		}
		catch (Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}
		// The local end event fires whether or not the report succeeded.
		this.event.fireLogEndLocalEvent(serverStatus);
	}

	private final void logFinalStatus(final String serverStatus)
	{
		// Status text is compared with localized messages: error sets [erro], plain success keeps
		// [info], and anything else sets [warn].
		if (OracleBackupJob.messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(serverStatus))
		{
			this.logLevelTag = "[erro]";
			this.event.fireLogErrorEvent(serverStatus);
		}
		else if (OracleBackupJob.messages.getMessage("BS_STOP_SUCCESS").equals(serverStatus))
		{
			this.event.fireLogInfoEvent(serverStatus);
		}
		else
		{
			this.logLevelTag = "[warn]";
			this.event.fireLogWarnEvent(serverStatus);
		}
		final BackupLogEvent log = new BackupLogEvent();
		log.key = serverStatus;
		log.value = "";
		// Index 100 on this closing entry; the step messages in the local copy methods use -1.
		log.index = 100;
		this.event.fireLogBackupEvent(log);
	}
	
	//  Upload to Local backup 
	
	private final void startLocalCopy()throws IOException, InterruptedException
	{
		// The local copy is announced on the info, backup-log, local and server channels; the same
		// log object is reused for each later message.
		if (cancelled) return;
		final String copyLocalMsg = OracleBackupJob.messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		this.event.fireLogInfoEvent(copyLocalMsg);
		BackupLogEvent log = new BackupLogEvent();
		log.key = copyLocalMsg;
		log.value = "";
		log.index = -1;
		this.event.fireLogBackupEvent(log);
		this.event.fireLogLocalInfoEvent(copyLocalMsg);
		this.event.fireLogServerInfoEvent(copyLocalMsg);
		
		// The local tree is indexed under the backup dir and flushed, then browsed against the
		// set's work dir; browse returns the tree that replaces the field.
		SftIndexFile indexFile = LocalFileTree.createTree(backupDir);
		localScanner = new LocalFileTree(indexFile, event);
		localScanner.flush();
		
		final String scanMsg = OracleBackupJob.messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		this.event.fireLogInfoEvent(scanMsg);
		this.event.fireLogLocalInfoEvent(scanMsg);
		log.key = scanMsg;
		log.value = "";
		log.index = -1;
		this.event.fireLogBackupEvent(log);
		this.event.fireLogServerInfoEvent(scanMsg); 
		
		final String backupDirectory = backupSet.getWorkDir(context);
		
		localScanner = (LocalFileTree)this.localScanner.browse(backupSet,backupDirectory);
		String msgCompleteReadingFiles = messages.getMessage("BS_GENERAL_MSG", scanMsg, messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(msgCompleteReadingFiles);
		this.event.fireLogLocalInfoEvent(msgCompleteReadingFiles);
		log.key = msgCompleteReadingFiles;
		log.value = "";
		log.index = -1;
		this.event.fireLogBackupEvent(log);
		this.event.fireLogServerInfoEvent(msgCompleteReadingFiles);
	}
	
	private final void runLocalUpload(boolean validateOnly) throws IOException, InterruptedException
	{
		if (cancelled)
		{
			return;
		}
		// The task gets the set's delete-old flag; its file lists are loaded before the try so the
		// finally can always save and close them.
		offsiteUploader = new DatabaseBackupSetTask2(backupSet, event, backupType,backupSet.getLocalSettings().isDeleteOld(), localCopyEnabled);
		offsiteUploader.loadFileLists();
		try
		{

			// Needs scanner from scanLocalFiles, which doBackup calls before this in both
			// branches; localScanner is closed straight after, while scanner stays open for the
			// offsite path.
			offsiteUploader.generateChangeFiles(localScanner,scanner); 	// Add info to file lists
			localScanner.close();		// Cleanup memory
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
			
			// Copy temp files
			prepareLocalFiles(validateOnly);

			final String backupDirectory = backupSet.getWorkDir(context);
			final LocalFinalizer retainer = new LocalFinalizer(context, backupSet, new File(backupDirectory), event);
			// Once the job has been cancelled, neither the retention policy nor the end messages
			// are applied.
			if (this.cancelled)
			{
				return;
			}
			// The retainer works on the set's work dir.
			retainer.applyRetentionPolicy();
			
			final String msgCompleteCopyLocalError = OracleBackupJob.messages.getMessage("BS_EXTRA_LOCAL_END");
			event.fireLogInfoEvent(msgCompleteCopyLocalError);
			event.fireLogLocalInfoEvent(msgCompleteCopyLocalError);
			BackupLogEvent log = new BackupLogEvent();
			log.key = msgCompleteCopyLocalError;
			log.value = "";
			log.index = -1;
			event.fireLogBackupEvent(log);
			event.fireLogServerInfoEvent(msgCompleteCopyLocalError); 
		}
		finally
		{
			offsiteUploader.saveAndCloseFileLists();
		}
	}
	
	//File transfer stage
	
	private final void prepareLocalFiles(boolean validateOnly) throws IOException, InterruptedException
	{
		// Cleanup contents of destination dir
		final File destinationFile = new File(backupSet.getLocalSettings().getPath(), backupSet.getName());
		// Existing contents at localPath/setName are deleted before anything is copied there.
		if(FileUtil.isPresent(destinationFile))
		{
			FileUtil.deleteDir(destinationFile);
		}
		 
		// Get the work directory 
		final String backupDirectory = backupSet.getWorkDir(context);
		final File backupDirectoryFile = new File(backupDirectory);
		// The work dir is created when it isn't there yet.
		if(!FileUtil.isPresent(backupDirectoryFile))
		{
			FileUtil.createDir (new File(backupDirectory),true);
		}		
		
		// The resolver is loaded with the remote settings' id and key and supplies the upload id
		// and key; the Uploader then runs with validateOnly passed down from runLocalUpload.
		final RemoteFileEntry remoteSettings = context.getRemoteSettings();
		final String owner = remoteSettings.getId();
		final String lock = remoteSettings.getKey();
		FileSetResolver resolver = new FileSetResolver(owner, lock, context);
		resolver.load(event);
		
		// A cancel during resolver loading stops before the upload starts.
		if (this.cancelled)
		{
			return;
		}
		this.uploadSession = new Uploader(context,this.backupSet, this.backupTime, backupDirectory, this.event, resolver.getUploadId(), resolver.getUploadKey(), sessionKey,true);
		// Run upload
		this.uploadSession.runBackup(offsiteUploader,validateOnly);

		// Make sure index file folder exist
		File indexFileLocation = BackupFileSystem.resolveIndexFile(backupDirectory, backupSet.getName(), backupTime);
		// The index file location for this set and backup time is created if missing, and the set
		// info is then saved in the work dir.
		if(!FileUtil.isPresent(indexFileLocation))
		{
			FileUtil.createDir (indexFileLocation,true);
		}
		BackupSetStorage.saveSetInfo(backupSet, backupDirectory);
	}

	// Accessors used by the event listener and the remote tree builder
	
	static final boolean isRunning(OracleBackupJob job)
	{
		// These static accessors are how the listener and other helpers read and change this job's
		// private state.
		return job.running;
	}
	
	static final BackupSetLogger getLogger(OracleBackupJob job)
	{
		return job.logger;
	}
	
	static final BackupStepTask getDispatcher(OracleBackupJob job)
	{
		return job.dispatcher;
	}
	
	static final BackupSet getBackupSet(OracleBackupJob job)
	{
		return job.backupSet;
	}
	
	static final String getBackupTime(OracleBackupJob job)
	{
		return job.backupTime;
	}
	
	static final TimedLatch getSleeper(OracleBackupJob job)
	{
		return job.sleeper;
	}
	
	/**
	 * Returns the value passed in, not the previous one.
	 */
	static final boolean setCancelled(OracleBackupJob job, boolean cancelled)
	{
		job.cancelled = cancelled;
		return cancelled;
	}
	
	static final BackupToLocalLogger getMonitor(OracleBackupJob job)
	{
		return job.monitor;
	}
	
	static final boolean isCancelled(OracleBackupJob job)
	{
		return job.cancelled;
	}
	
	static final SequenceCounter getStats(OracleBackupJob job)
	{
		return job.stats;
	}
	
	static final RemoteFileTree getTreeBuilder(OracleBackupJob job)
	{
		return job.treeBuilder;
	}
	
	/**
	 * Returns the value passed in; the remote tree part counts as done only once this has been set
	 * to true.
	 */
	static final boolean setRemoteFilesDone(OracleBackupJob job, boolean done)
	{
		job.remoteFilesDone = done;
		return done;
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The throwable leaves unchanged through the erased cast; the return type only lets
		// callers write throw rethrow(t).
		throw (T) thrown;
	}

}
