/*
 * Runs one backup of a backup set. run() starts the loggers and calls runBackup, then reports the
 * outcome to the server and logs the final status, unless another run was found still holding the
 * running lock. runBackup first clears a stale lock and checks licensing and the module. It then
 * starts the lock watcher and IPC threads and runs the pre-commands and the spool job. After that
 * it either builds only the local copy, or downloads the remote tree on its own thread while
 * scanning local files, then merges both trees into change files and dispatches them. The status
 * object's stop status carries the outcome.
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

public class BackupSetTask extends BackupTask
{
	/**
	 * Job type passed to every BackupIpcThread this class creates.
	 */
	private static String        jobType                                    = "UPLOAD";

	private BackupSetIpcThread lockWatcher;
	private BackupIpcThread      ipcThread;
	/**
	 * Registered on the event in both constructors and removed at the end of finishBackup.
	 */
	private EventListener        eventListener                              = new BackupLogListener7(this);

	private boolean              running                                    = false;
	private boolean              cancelled                                  = false;
	private TimedLatch           sleeper                                    = new TimedLatch();

	/**
	 * Queue of capacity 1 that the seven-argument constructor hands to both status and
	 * dispatchThread.
	 */
	private EventPipe            queue                                      = new BoundedTaskQueue(1);
	private RemoteFileTree remoteTree;
	private LocalFileScanner     fileTree;
	private BackupSet          backupSet;
	/**
	 * Supplies the sequence value sent with the start command in logStart and with the end command
	 * in reportEnd or reportStillRunning.
	 */
	private SequenceCounter      session;
	public BackupParams        dispatcher;
	private String               timestamp;
	/**
	 * Start time in milliseconds, parsed from the timestamp, or the construction time when the
	 * timestamp doesn't parse. It is used for the spool destinations and the local scan.
	 */
	private long                 timeMillis;
	private String               location;
	private BackupLogWriter      logWriter;
	/**
	 * Thread running the remote tree download. It stays null when startRemoteTree returns early,
	 * so runBackup joins it only when it is set.
	 */
	private Thread               treeThread;
	private RequestGenerator          status;
	private BlockDispatcher      dispatchThread;
	private DestinationDirs spoolTask                                  = null;
	/**
	 * IPC folder for this run. Its warning, error and SpoolFailed markers steer the stop status,
	 * and runBackup deletes it at the end.
	 */
	private File                 tempDir;
	private File                 workDir; // work directory of the file trees
	/**
	 * Level tag passed to fireCompletedEvent. logStatus changes it to "[erro]" or "[warn]", so it
	 * stays "[info]" only on plain success.
	 */
	private String               logLevel                                   = "[info]";
	public BackupTaskBase2      uploader;
	private boolean              localCopy                                  = false;
	/**
	 * Created and started only when localCopy is true, which is why finishBackup checks it for
	 * null.
	 */
	private BackupToLocalLogger   progressTracker                            = null;

	private DeletedFilesTask     uploadTask                                 = null;

	/** server name **/
	private String               serverName                                 = null;

	private LocalFileTree        localFileTree;
	protected String             lastError                                  = null;

	// whether downloading the remote files completed
	private boolean              complete                                   = false;

	// whether the end of this run was already reported as still running
	private boolean              stillRunning                               = false;
	
	/**
	 * Flag if this job is in scheduled mode or not.
	 */
	public static final boolean isScheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemEnvironment.isSystemAccount();

	public BackupSetTask(BackupContext context,
			String backupSetName,
			String timestamp,
			String location,
			BackupSetEvent event,
			String serverName)
					throws Windows2008Exception, BackupException
	{
		this(context, backupSetName, timestamp, location, event, serverName, false);
	}

	/**
	 * Builds every collaborator from the named backup set. The timestamp is parsed with the
	 * pattern yyyy-MM-dd-HH-mm-ss; if that gives null, timeMillis falls back to the current time.
	 */
	public BackupSetTask(BackupContext context,
			String backupSetName,
			String timestamp,
			String location,
			BackupSetEvent event,
			String serverName,
			boolean debug)
					throws Windows2008Exception, BackupException
	{
		super(context, event);

		this.backupSet = context.getServerInfo().getBackupSet(backupSetName);

		this.timestamp = timestamp;

		Date date = DateUtil.parseDate(timestamp, "yyyy-MM-dd-HH-mm-ss");

		this.timeMillis = (date == null) ? System.currentTimeMillis() : date.getTime();

		this.session = new SequenceCounter();
		this.dispatcher = new SubDialogPanel(backupSet, event);
		// status receives this task's queue and session, and dispatchThread receives the same
		// queue; runDispatcher later runs the two side by side.
		this.status = new TempFileBackupTask(this.dispatcher, event, this.backupSet, timestamp, this.queue, this.session, context, serverName);
		this.dispatchThread = new BlockDispatcher(event, this.queue);
		this.spoolTask = new DestinationDirs(context, this.timeMillis, this.backupSet);
		this.tempDir = getIpcFile(context, this.backupSet, timestamp);

		this.workDir = this.backupSet.getWorkDir();
		
		if (!this.backupSet.isValidWorkDir(this.workDir))
		{
			// work dir is not valid, use the default work dir instead
			this.workDir = this.backupSet.getDefaultWorkDir();
		}

		this.serverName = serverName;

		// Local copy
		this.localCopy = BackupContext.getEdition().isLocalCopyAllowed() &&
				this.backupSet.getLocalBackupSettings().isLocalEnabled();

		// event listener
		event.addListener(eventListener);

		// init thread
		this.lockWatcher = new BackupSetIpcThread(context, event);
		// The IPC thread always uses the set's default work dir, even when workDir holds a valid
		// custom one.
		this.ipcThread = new BackupIpcThread(backupSet.getDefaultWorkDir(), event, jobType, "[Thread][BackupIpcThread]");
	}

	/**
	 * Same setup as the main constructor, except that the dispatcher, status and block dispatcher
	 * come from the caller instead of being built around this task's queue.
	 */
	public BackupSetTask(BackupContext context,
			BackupParams dispatcher,
			RequestGenerator status,
			BlockDispatcher blockDispatcher,
			String backupSetName,
			String timestamp,
			BackupSetEvent event,
			String serverName)
					throws Windows2008Exception
	{
		super(context, event);

		this.backupSet = context.getServerInfo().getBackupSet(backupSetName);

		this.timestamp = timestamp;

		Date date = DateUtil.parseDate(timestamp, "yyyy-MM-dd-HH-mm-ss");

		this.timeMillis = (date == null) ? System.currentTimeMillis() : date.getTime();

		this.session = new SequenceCounter();
		this.dispatcher = dispatcher;
		this.status = status;
		this.dispatchThread = blockDispatcher;
		this.spoolTask = new DestinationDirs(context, this.timeMillis, this.backupSet);
		this.tempDir = getIpcFile(context, this.backupSet, timestamp);

		this.workDir = this.backupSet.getWorkDir();
		if (!this.backupSet.isValidWorkDir(this.workDir))
		{
			// work dir is not valid, use the default work dir instead
			this.workDir = this.backupSet.getDefaultWorkDir();
		}

		this.serverName = serverName;

		// Local copy
		this.localCopy = BackupContext.getEdition().isLocalCopyAllowed() &&
				this.backupSet.getLocalBackupSettings().isLocalEnabled();

		// event listener
		event.addListener(eventListener);

		// init lock watcher
		this.lockWatcher = new BackupSetIpcThread(context, event);
		this.ipcThread   = new BackupIpcThread(backupSet.getDefaultWorkDir(), event, jobType, "[Thread][BackupIpcThread]");
	}

	/**
	 * initLog runs first because finishBackup stops the loggers it starts. Any Throwable from
	 * runBackup, including errors, becomes a log error event instead of propagating. finishBackup
	 * then runs in every case.
	 */
	public final void run()
	{
		this.initLog();

		try
		{
			this.runBackup();
		}
		catch (Throwable t)
		{
			this.event.fireLogErrorEvent(t.getMessage());
		}
		finally
		{
			// reportStillRunning has already sent the end command and logged the status, so both
			// are skipped here to avoid a second report.
			if (!this.stillRunning)
			{
				this.reportEnd();

				String stopStatus = this.status.getStopStatus();   // stopStatus can only be set by Backup Run.

				// The stop status key is translated first; logStatus matches the translated text
				// to pick the log level.
				this.logStatus(this.messages.getMessage(stopStatus));
			}

			this.finishBackup();
		}
	}

	private final void runBackup() throws Exception
	{
		// Clean up a stale running lock
		if (this.lockWatcher.isRunningHeld())
		{
			// If the file exists again after the wait, this run is treated as a duplicate. It
			// returns before the outer try, so post-commands and tempDir cleanup are skipped, and
			// reportStillRunning handles the marker files instead.
			File f = this.lockWatcher.getRunningFile();
			f.delete();

			TimedLatch timedlatch = new TimedLatch();
			timedlatch.await(10 * 1000); // wait 10 seconds, if backup job is actually running, file should have been re-created by now

			if (f.exists())
			{
				// The console message is printed only in scheduled mode; the still-running report
				// is sent either way.
				if (BackupSetTask.isScheduled)
				{
					System.out.println("Backup is still running. Scheduled backup skipped.");
				}

				this.reportStillRunning();
				return;
			}
		}

		// enable the privilege for backup
		enableBackupPrivilege2(backupSet);

		// Lowers the priority of the calling thread for the rest of the job, which includes the
		// spool and status work run on it.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// windowsUtil may be null. When it is set, the pipe slot is the slot path joined with the
		// name of the canonical user home dir; for example, slot path S and home /a/b give S +
		// separator + b.
		if (this.windowsUtil != null)
		{
			// notify the message pipe that the backup started
			String defaultPipeSlotPath = windowsUtil.getMessagePipeSlotPath() + File.separator + this.context.getUserHomeDir().getCanonicalFile().getName();
			this.windowsUtil.sendPipe(defaultPipeSlotPath, this.messages.getMessage("BS_START_BACKUP", this.backupSet.getName()));
		}
		
		// From here on, everything sits inside a try whose finally runs the post-commands, stops
		// both threads, releases the trees and deletes tempDir, including on the early returns
		// below.
		try
		{
		if (this.cancelled)
		{
			return;
		}

		String osDesc = SystemEnvironment.OS_DESCRIPTION + " (" + SystemEnvironment.getOsVersion() + ")";
		String statusMsg = this.messages.getMessage(BackupContext.getEdition().getVersionMessageKey(), osDesc, "5.5.7.4");

		this.event.fireLogInfoEvent(statusMsg);
		BackupLogEvent ble = new BackupLogEvent();
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogServerInfoEvent(statusMsg);
		
		this.event.fireStartBackupEvent("");
		this.event.fireLogStartLocalEvent("");
		
		File errorFile = new File(this.tempDir, "error");

		// Markers left in tempDir set the stop status before any work starts. The error check
		// comes second, so when both files exist the status ends as success with error.
		File f = new File(this.tempDir, "warning");
		if (f.exists())
		{
			this.status.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
		}
		if (errorFile.exists())
		{
			this.status.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
		}


		// Check for JVM royalty
		if (! this.context.getServerInfo().isJvmEnabled() && SystemEnvironment.IS_HEADLESS)
		{
			// Without the JVM royalty in headless mode, the job stops with a warning status before
			// starting the threads or spooling.
			String message = this.messages.getMessage("NAS_ENABLE_JVM_ROYALTY");
			event.fireLogWarnEvent(message);
			status.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
			return;
		}

		// Check the module is enabled
		if (!this.context.getServerInfo().isMsWinSystemModuleEnabled())
		{
			// The exception is caught in run(), and only its message is logged.
			throw new Exception(this.messages.getMessage("BS_MSWIN_SYSTEM_MODULE_NOT_ENABLED"));
		}

		// Start the lock watcher thread
		this.lockWatcher.start();

		// Start the IPC thread for communicate
		this.ipcThread.start();

		this.prepareSpool();

		// Spool

		this.logStart();

		this.runPreCommands(this.backupSet.getPreCommands());

		statusMsg = this.messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_START_SPOOL");

		this.event.fireLogInfoEvent(statusMsg);
		ble = new BackupLogEvent();
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogServerInfoEvent(statusMsg);

		// The spool job runs synchronously on this thread, so it finishes before the SpoolFailed
		// marker is checked.
		new BackupJobRunnable(this.spoolTask, this.context, this.backupSet.getId(), this.timestamp, this.location, this.event).run();

		
		// If spooling error, need to check
		File errorFolder = new File(this.tempDir, "SpoolFailed");

		// A SpoolFailed marker ends the job with an error status before any upload.
		if (errorFolder.exists())
		{
			errorFolder.delete();
		
			this.status.setStopStatus("BS_STOP_SUCCESS_WITH_ERROR");

			return;
		}

		statusMsg = this.messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_START_UPLOAD");

		this.event.fireLogInfoEvent(statusMsg);

		ble = new BackupLogEvent();
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogServerInfoEvent(statusMsg);

		String errorMsg = null;
		
		// Local copy with verify-after takes the local-only path and skips the remote tree; every
		// other case takes the offsite path below.
		if (this.localCopy &&
				this.backupSet.getLocalBackupSettings().isVerifyAfter())
		{
			// An invalid local path only logs the error, and the job goes on to the finally
			// without running the local copy.
			if (! LocalBackupSettings.isValidPath(this.backupSet.getLocalBackupSettings().getPath()))        
			{
				errorMsg = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalBackupSettings().getPath());

				this.event.fireLogErrorEvent(errorMsg);
				this.event.fireLogLocalErrorEvent(errorMsg);
			}
			else
			{
				IdMapping.debug("UploadMSSvr08Cmd", "Skip offsite backup");
				
				// fileTree must be built before runLocalBackup, which compares the local copy tree
				// with it. The true argument there is passed on to DeletedFilesTask.process as
				// skipBackupFileCompare.
				this.buildFileTree();

				// Scan local files
				this.scanLocalFiles();
				
				// Run local backup only
				this.runLocalBackup(true);
			}
		}
		else
		{
			IdMapping.debug("UploadMSSvr08Cmd", "With offsite backup");
			
			// The remote tree download starts first, on its own thread, so it overlaps with the
			// local scan and the local copy.
			this.startRemoteTree();

			this.buildFileTree();

			if (this.localCopy)
			{
				IdMapping.debug("UploadMSSvr08Cmd", "Local Copy Enable");
				if (! LocalBackupSettings.isValidPath(this.backupSet.getLocalBackupSettings().getPath()))        
				{
					errorMsg = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalBackupSettings().getPath());
					this.event.fireLogErrorEvent(errorMsg);
					this.event.fireLogLocalErrorEvent(errorMsg);
				}
				else
				{
					this.scanLocalFiles();
					try
					{
						// An IOException from the local copy is only logged as a warning, so the
						// offsite backup still runs; an InterruptedException propagates.
						this.runLocalBackup(false);
					}
					catch (IOException ie)
					{
						this.event.fireLogWarnEvent(ie.getMessage());
					}
				}
			}
                        
			if (this.treeThread != null)
			{
				// The downloader must finish before complete is read and the remote tree is
				// merged.
				this.treeThread.join();
			}

			// A download that didn't complete ends the job with an IOException whose message joins
			// the download and failed texts; run() logs it.
			if (!this.complete && !this.cancelled)
			{
				errorMsg = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
						messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
						messages.getMessage("BS_FAILED"));

				throw new IOException(errorMsg);
			}

			// Generate backup changes file
			try
			{
				IdMapping.debug("UploadMSSvr08Cmd", "BackupSetChangeFile");
				// The file lists are loaded before the merge and are always saved and closed, even
				// if the merge or dispatch throws.
				this.dispatcher.loadFileLists();
				this.mergeTrees();
				this.runDispatcher();
			}
			finally
			{
				this.dispatcher.saveAndCloseFileLists();
			}
		}
		}
		finally
		{
			// A tree is null when its step never ran, hence the checks. Deleting tempDir also
			// removes the warning and error markers.
			this.runPostCommands(this.backupSet.getPostCommands());
			this.lockWatcher.requestStop();
			this.ipcThread.requestStop();

			if (this.fileTree != null) this.fileTree.release();
			if (this.remoteTree != null) this.remoteTree.release();
			if (this.localFileTree != null) this.localFileTree.release();

			if (this.tempDir.exists()) FileUtil.deleteAll(this.tempDir);
		}
	}

	/**
	 * Checks the spool destination through DestinationDirs before the spool job runs; it is
	 * skipped when cancelled or when there is no spoolTask.
	 */
	private final void prepareSpool()
	{
		if (this.cancelled)
		{
			return;
		}

		if (this.spoolTask != null)
		{
			DestinationDirs.isDestinationEmpty(this.backupSet, this.event);
		}
	}

	/**
	 * Creates the remote tree's index file in workDir with root "ROOT" and flushes it before the
	 * downloader thread starts. The second cancelled check leaves treeThread null, so runBackup
	 * skips the join.
	 */
	private final void startRemoteTree() throws IOException
	{
		if (this.cancelled)
		{
			return;
		}

		SftIndexFile fileTable = RemoteFileTree.createFileTable(workDir);

		this.remoteTree = new RemoteFileTree(fileTable, "ROOT", super.event);
		this.remoteTree.flush();

		Runnable downloader = new RemoteFileDownloader(this);

		if (this.cancelled)
		{
			return;
		}

		this.treeThread = new Thread(downloader, "Remote Tree Builder");
		this.treeThread.start();
	}

	/**
	 * Scans the backup source into an index file in workDir. scanLocal returns the scanner that
	 * replaces fileTree; that instance is the one merged, closed and released later.
	 */
	private final void buildFileTree() throws IOException
	{
		if (this.cancelled)
		{
			return;
		}

		SftIndexFile fileTable = DirectoryList.createTree(workDir);
		this.fileTree = new LocalFileScanner(fileTable, context, this.event);

		this.fileTree.open();
		this.fileTree = this.fileTree.scanLocal(
				this.backupSet,
				this.timeMillis,
				this.spoolTask);
	}

	/**
	 * Compare the remote tree with the local file tree and generate the change files.
	 */
	private final void mergeTrees() throws IOException
	{
		if (this.cancelled)
		{
			return;
		}

		// Both trees are closed right after the change files are generated, and GC is then
		// requested three times plus finalization, before dispatch.
		this.dispatcher.generateChangeFiles(this.remoteTree, this.fileTree);
		this.fileTree.close();
		this.remoteTree.close();

		// Try GC
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Runs dispatchThread on a new thread and status.run on this one, side by side over the shared
	 * queue, with a 500 ms pause after the start. join blocks until the dispatcher ends, so the
	 * method returns only after both have finished.
	 */
	private final void runDispatcher() throws InterruptedException
	{
		if (this.cancelled)
		{
			return;
		}

		Thread t = new Thread(this.dispatchThread, "MSSvr08 BackupSet Dispatcher: '" + this.backupSet.getName() + "'");

		t.start();
		Thread.sleep(500);
		this.status.run();
		t.join();
	}

	/**
	 * Marks the task running and starts the log writer thread, plus the local copy logger when
	 * localCopy is set; finishBackup stops both.
	 */
	private final void initLog()
	{
		this.running = true;
		this.logWriter = new BackupLogWriter(this.backupSet.getId(), this.timestamp, this.context);
		this.logWriter.startLoggerThread();
		if (this.localCopy)
		{
			this.progressTracker = new BackupToLocalLogger(this.backupSet, this.timestamp, this.context);
			this.progressTracker.startLoggerThread();
		}
	}

	/**
	 * Stop the loggers, notify the message pipe and fire the completed event.
	 */
	private final void finishBackup()
	{
		this.running = false;

		if (this.logWriter != null)
		{
			this.logWriter.stopLoggerThread();
		}

		if (this.progressTracker != null)
		{
			this.progressTracker.stopLoggerThread();
		}

		try
		{
			if (this.windowsUtil != null)
			{
				// notify the message pipe that the backup finished
				String defaultPipeSlotPath = this.windowsUtil.getMessagePipeSlotPath() + File.separator + this.context.getUserHomeDir().getCanonicalFile().getName();
				
				this.windowsUtil.sendPipe(defaultPipeSlotPath, this.messages.getMessage("BS_FINISH_BACKUP", this.backupSet.getName()));
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}


		// reportStillRunning already fired its own completed event with "[warn]", so it isn't
		// fired twice.
		if (!this.stillRunning)
		{
			this.event.fireCompletedEvent(this.logLevel);
		}

		this.event.removeListener(this.eventListener);
	}

	/**
	 * Sends the start command with host and MAC from the remote file entry and the next session
	 * value. Only a first reply line equal to "<Reply><OK/></Reply>" counts as success; any other
	 * line, or null from an empty reply, becomes an exception. Failures fire an
	 * interrupted-by-system event and are not rethrown, so runBackup continues.
	 */
	private final void logStart()
	{
		if (this.cancelled)
		{
			return;
		}

		try
		{
			RemoteFileEntry remoteFile = this.context.getRemoteFileEntry();

			String hostName = remoteFile.getHostName();
			String macAddress = remoteFile.getMacAddress();
			String backupSetName = this.backupSet.getId();
			long scheduleId = this.session.nextValue();

			StartBackupLog startCommand = new StartBackupLog(hostName, macAddress, backupSetName, this.timestamp, scheduleId, this.context);

			InputStream response = startCommand.execute();

			BufferedReader rb = new BufferedReader(new InputStreamReader(response));

			String strResponse;
			try
			{
				strResponse = rb.readLine();
			}
			finally
			{
				rb.close();
			}
			if (!"<Reply><OK/></Reply>".equals(strResponse))
			{
				throw new Exception(strResponse);
			}
		}
		catch (Exception e)
		{
			String errorMessage = this.messages.getMessage("BS_LOG_START_ERROR", e.getMessage());

			this.event.fireInterruptedBySystemEvent(errorMessage);
		}
	}

	/**
	 * Sends the end command with the current stop status, taking host and MAC from the server
	 * info. Only a successful send records the last backup time and refreshes the set file.
	 * Failures are logged, and the local end event fires either way.
	 */
	private final void reportEnd()
	{
		String hostName = null;
		String macAddress = null;

		ServerInfo hiddenInfo = this.context.getServerInfo();
		hostName = hiddenInfo.getHostName();
		macAddress = hiddenInfo.getMacAddress();

		String statusCode = this.status.getStopStatus();
		String backupSetId = this.backupSet.getId();

		try
		{
			EndBackupCommand endCommand = new EndBackupCommand(hostName, macAddress, backupSetId, this.timestamp, this.session.nextValue(), statusCode, this.context);
			endCommand.send(this.event);

			// record the last backup time
			this.backupSet.setLastBackupTime(System.currentTimeMillis());
			
			// initBackupSetFile
			initBackupSetFile(this.context);
			
		}
		catch (Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}

		this.event.fireLogEndLocalEvent(statusCode);
	}

	/**
	 * Takes translated text, not a key. The translated error status sets "[erro]", and the plain
	 * success text logs info and leaves the level unchanged. Any other text, such as the
	 * still-running or warning message, sets "[warn]". The backup log event uses index 100.
	 */
	private final void logStatus(String status)
	{
		if (this.messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status))
		{
			this.logLevel = "[erro]";
			this.event.fireLogErrorEvent(status);
		}
		else if (this.messages.getMessage("BS_STOP_SUCCESS").equals(status))
		{
			this.event.fireLogInfoEvent(status);
		}
		else
		{
			this.logLevel = "[warn]";
			this.event.fireLogWarnEvent(status);
		}

		BackupLogEvent bsle = new BackupLogEvent();

		bsle.key = status;
		bsle.value = "";
		bsle.index = 100;
		this.event.fireLogBackupEvent(bsle);
	}

	/**
	 * Report backup set is still running.
	 */
	private final void reportStillRunning()
	{
		// Set first, so that run() and finishBackup skip their own end report and completed event.
		this.stillRunning = true;

		String hostName = null;
		String macAddress = null;

		ServerInfo hiddenInfo = this.context.getServerInfo();
		hostName = hiddenInfo.getHostName();
		macAddress = hiddenInfo.getMacAddress();

		String statusCode = "BS_STILL_RUNNING";
		String backupSetId = this.backupSet.getId();

		try
		{
			EndBackupCommand endCommand = new EndBackupCommand(hostName, macAddress, backupSetId, this.timestamp, this.session.nextValue(), statusCode, this.context);
			endCommand.send(this.event);

			// record the last backup time
			this.backupSet.setLastBackupTime(System.currentTimeMillis());
			initBackupSetFile(this.context);
			
		}
		catch (Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}

		this.event.fireLogEndLocalEvent(statusCode);

		this.logStatus(this.messages.getMessage(statusCode));

		// runBackup returned before its outer try, so tempDir is removed here instead, but only
		// when a warning or error marker exists.
		File errorFile = new File(tempDir, "error");
		File f = new File(this.tempDir, "warning");
		if (f.exists())
		{
			f.delete();

			if (tempDir.exists())
			{
				FileUtil.deleteAll(tempDir);
			}
		}

		// Clear error file
		if (errorFile.exists())
		{
			errorFile.delete();

			if (tempDir.exists())
			{
				FileUtil.deleteAll(tempDir);
			}
		}
		this.event.fireCompletedEvent("[warn]");
	}

	/**
	 * Builds a tree of the local copy destination in workDir and browses the set's local copy path
	 * into it. browse returns the tree that replaces localFileTree. One BackupLogEvent object is
	 * reused for the later log events.
	 */
	private final void scanLocalFiles() throws IOException, InterruptedException
	{
		if (this.cancelled)
		{
			return;
		}

		String statusMsg = this.messages.getMessage("BS_EXTRA_LOCAL_BEGIN");

		this.event.fireLogInfoEvent(statusMsg);
		BackupLogEvent ble = new BackupLogEvent();
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogLocalInfoEvent(statusMsg);
		this.event.fireLogServerInfoEvent(statusMsg);
                        
		SftIndexFile fileTable = LocalFileTree.createTree(this.workDir);
		this.localFileTree = new LocalFileTree(fileTable, this.event);

		this.localFileTree.open();

		statusMsg = this.messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");

		this.event.fireLogInfoEvent(statusMsg);
		this.event.fireLogLocalInfoEvent(statusMsg);
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;             
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogServerInfoEvent(statusMsg);
		

		// Browse the local copy path
		String localPath = this.backupSet.getLocalCopyPath(this.context);

		this.localFileTree = (LocalFileTree) this.localFileTree.browse(
				this.backupSet,
				localPath);

		statusMsg = this.messages.getMessage("BS_GENERAL_MSG", statusMsg, this.messages.getMessage("BS_COMPLETE"));

		this.event.fireLogInfoEvent(statusMsg);
		this.event.fireLogLocalInfoEvent(statusMsg);
		ble.key = statusMsg;
		ble.value = "";
		ble.index = -1;
		this.event.fireLogBackupEvent(ble);

		this.event.fireLogServerInfoEvent(statusMsg);

              
	}

	/**
	 * Run the backup to the local copy destination.
	 */		
	private final void runLocalBackup(boolean skipBackupFileCompare) throws IOException, InterruptedException
	{
                if (this.cancelled)
		{
			return;
		}

		// The uploader is built with the set's delete-old setting and localCopy, then compares
		// localFileTree against fileTree. Its file lists are always saved and closed by the
		// finally.
		this.uploader = new ExcludedBackupSetTask(this.backupSet, this.event, this.backupSet.getLocalBackupSettings().isDeleteOld(), this.localCopy);

		this.uploader.loadFileLists();

		try
		{
			this.uploader.generateChangeFiles(this.localFileTree, this.fileTree);

			this.localFileTree.close();

			// Try GC
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			// Retention is applied only after prepareUpload, and only if the job wasn't cancelled
			// in between.
			this.prepareUpload(skipBackupFileCompare);

			String localPath = this.backupSet.getLocalCopyPath(this.context);
        		RetentionPolicyTask rpt = new RetentionPolicyTask(context, this.backupSet, new File(localPath), this.event);
                        
			if (this.cancelled)
			{
        			return;
        		}

        		rpt.applyRetentionPolicy();

			String statusMsg = this.messages.getMessage("BS_EXTRA_LOCAL_END");
			this.event.fireLogInfoEvent(statusMsg);
			this.event.fireLogLocalInfoEvent(statusMsg);
			BackupLogEvent ble = new BackupLogEvent();
			ble.key = statusMsg;
			ble.value = "";
			ble.index = -1;
			this.event.fireLogBackupEvent(ble);

			this.event.fireLogServerInfoEvent(statusMsg);
                        
		}
		finally
		{
			this.uploader.saveAndCloseFileLists();
		}
	}

/**
 * Deletes any folder named after the set id under the local backup path, makes sure the local copy
 * path exists, then resolves the selected and excluded files for this host. DeletedFilesTask
 * processes them with the uploader. Afterwards the timestamped backup dir is created if missing,
 * and the set info is saved under the local copy path.
 */
private final void prepareUpload(boolean skipBackupFileCompare) throws IOException, InterruptedException
{

	File f = new File(this.backupSet.getLocalBackupSettings().getPath(), this.backupSet.getId());
	if(FileUtil.exists(f))
	{
		FileUtil.deleteAll(f);
	}

	String localPath = this.backupSet.getLocalCopyPath(this.context);
	f = new File(localPath);
    	if (!FileUtil.exists(f))
    	{
    		FileUtil.createDir(f, true);
    	}
                
	RemoteFileEntry remoteFile = this.context.getRemoteFileEntry();

	String hostName = remoteFile.getHostName();
	String macAddress = remoteFile.getMacAddress();

	FileSetResolver resolver = new FileSetResolver(hostName, macAddress, this.context);
	resolver.resolve(this.event);

		if (this.cancelled)
		{
			return;
		}

                this.uploadTask = new DeletedFilesTask(                
                this.context,                
		this.backupSet,
	 	this.timestamp,
		localPath,   
		this.event,
		resolver.getSelectedFiles(),
		resolver.getExcludedFiles(), 
				this.serverName,
		true);
                
                this.uploadTask.process(this.uploader, skipBackupFileCompare);

		// write backupSetInfo
		f = BackupFileSystem.getBackupDir(localPath, this.backupSet.getId(), this.timestamp);
        	if (!FileUtil.exists(f))
        	{
	        	FileUtil.createDir(f, true);
        	}
        	
		BackupSetStorage.saveSetInfo(this.backupSet, localPath);
}

} // End of class BackupSetTask
