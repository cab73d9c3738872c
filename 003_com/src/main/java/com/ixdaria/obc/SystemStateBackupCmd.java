/*
 * Runs a system state backup for one backup set. The constructor picks one of two paths: on the
 * Windows versions flagged in LicenseFlags it builds a BackupSetTask and run only delegates to it,
 * and otherwise it prepares a progress tracker, an IPC directory, a source directory and an IPC
 * thread so that run can call doBackup between startLogging and finishLogging. doBackup either
 * copies only to a local destination, or builds the remote tree on a background thread and the
 * local tree, optionally makes a local copy, and then generates change files and runs the backup
 * process with the dispatcher. A cancelled flag, set through the static accessor, is checked at
 * the start of each step so a cancel skips the remaining work.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class SystemStateBackupCmd extends BackupTask
{
	/**
	 * The same mode string is given to the IPC thread and compared with its running tag, which is
	 * how another run in this mode is detected.
	 */
	private static String uploadMode = "UPLOAD";

	private BackupIpcThread ipcThread;
	private EventListener listener = new SystemStateListener(this);
	private boolean running = false;
	private boolean cancelled = false;
	private TimedLatch latch = new TimedLatch();
	/**
	 * One queue instance is passed to both the backup process and the dispatcher, which links the
	 * two.
	 */
	private EventPipe pipeWriter = new BoundedTaskQueue(1);
	private RemoteFileTree remoteTree;
	private DirectoryBackupNode localTree;
	private BackupSet backupSet;
	private SequenceCounter statistics;
	private BackupParams sourceHandler;
	private String dateString;
	private long timestamp;
	private BackupSetLogger logger;
	private Thread treeThread;
	private RequestGenerator backupProcess;
	private BlockDispatcher dispatcher;
	private SystemStateBackup progressTracker = null;
	private File stateDir;
	private File sourceDir;
	private String statusTag = "[info]";
	private BackupSetFileListTask fileSetTask;
	private boolean offsiteEnabled = false;
	private BackupToLocalLogger localCopyLogger = null;
	private Uploader restoreWriter = null;
	private String encryptionKey;
	private LocalFileTree localBuilder;
	private boolean remoteReady = false;
	/**
	 * Non-null only on the native path, and run tests it to choose which path to take.
	 */
	private BackupSetTask nativeRunner = null;

	/**
	 * Creates an instance of System State Backup Command
	 * 
	 * @param context The backup context
	 * @param id The backup set id
	 * @param timestamp The timestamp of the backup
	 * @param label Not used
	 * @param listener The backup event listener
	 * @param encryptionKey The encryption key
	 */
	public SystemStateBackupCmd(BackupContext context, String id, String timestamp,
															String label, BackupSetEvent listener, String encryptionKey)
		throws SystemStateExpt.SystemStateNotAvailable, IOException
	{
		this(context, id, timestamp, label, listener, encryptionKey, false);
	}

	public SystemStateBackupCmd(BackupContext context, String id, String timestamp,
		String label, BackupSetEvent listener, String encryptionKey, boolean inline)
		throws SystemStateExpt.SystemStateNotAvailable, IOException
	{
		super(context, listener);

		this.backupSet = context.getDestination().getBackupSet(id);
		this.dateString = timestamp;
		// A timestamp string that does not match the pattern makes parseDate return null, and the
		// current time is used instead.
		Date date = DateUtil.parseDate(timestamp, "yyyy-MM-dd-HH-mm-ss");
		this.timestamp = date == null ? System.currentTimeMillis() : date.getTime();

		this.statistics = new SequenceCounter();
		this.sourceHandler = new SourceHandler(backupSet, listener);

		backupProcess = new TempFileCleaningTask(sourceHandler, listener, backupSet, 
			timestamp, pipeWriter, statistics, context, encryptionKey);

		dispatcher = new BlockDispatcher(listener, pipeWriter);

		File backupDirectory = new File(backupSet.getBackupSetDir(), backupSet.getBackupSetName());
		// The command's own listener is registered here, and both paths of run remove it again:
		// the native path in its finally block and the other path in finishLogging.
		listener.addListener(this.listener);

		// check OS version to support Win2008, Vista and Win7
		if(LicenseFlags.IS_WINDOWS_2008 || LicenseFlags.IS_WINDOWS_VISTA ||
			LicenseFlags.IS_WINDOWS_7)
		{
			try
			{
				nativeRunner = new BackupSetTask(context, sourceHandler,
					backupProcess, dispatcher, id, timestamp, listener, encryptionKey);
			}
			catch(Exception e)
			{
				// Any failure while creating the native runner is rethrown as an IOException that
				// carries only its message.
				throw new IOException(e.getMessage());
			}
		}
		else	// run system state using OB code
		{
			// creates the progress tracker
			this.progressTracker = new SystemStateBackup(backupDirectory.getAbsolutePath(), this.timestamp);
			this.stateDir = getIpcFile(context, backupSet, timestamp);
			this.sourceDir = backupSet.getSourceDir();
			// If the configured source directory is not valid, the set's default source directory
			// is used instead.
			if(!backupSet.isValidSourceDir(this.sourceDir))
				this.sourceDir = backupSet.getDefaultSourceDir();

			this.encryptionKey = encryptionKey;
			// A local copy runs only when the global feature is enabled and the set's local backup
			// settings are also enabled.
			offsiteEnabled = BackupContext.getGlobal().isFeatureEnabled()
				&& backupSet.getLocalBackupSettings().isLocalEnabled();

			// The IPC thread gets the default source directory even when a different valid source
			// directory was chosen above.
			ipcThread = new BackupIpcThread(backupSet.getDefaultSourceDir(), listener, uploadMode,
				"[Thread][BackupIpcThread]");
		}
	}

	/**
	 * Runs the System State Backup Command
	 */
	public final void run()
	{
		// refers to native code?
		if(nativeRunner != null)
		{
			try
			{
				nativeRunner.run();
			}
			finally
			{
				// The native path skips startLogging, the report and the status events, and only
				// removes the listener.
				event.removeListener(listener);
			}
			return;
		}

		startLogging();
		
		try
		{
			doBackup();
		}
		catch(Throwable e)
		{
			// Any Throwable from doBackup becomes a log error event, and the report, status and
			// logging shutdown in the finally block still run.
			event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			writeBackupReport();
			// The stop status key is translated first, because fireBackupStatus compares it
			// against translated messages.
			fireBackupStatus(messages.getMessage(backupProcess.getStopStatus()));
			finishLogging();
		}
	}

	/**
	 * Process system state backup
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private final void doBackup()
		throws IOException, InterruptedException
	{
		enableBackupPrivilege2(backupSet);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try
		{
			if(cancelled)
			{
				return;
			}

			// When another run in upload mode holds the running tag, this run waits 1000 ms,
			// reports that it was interrupted by that run and returns, and the finally block still
			// stops the IPC thread and deletes the state directory.
			if(ipcThread.isRunningHeld() && uploadMode.equals(ipcThread.readRunningTag()))
			{
				new TimedLatch().await(1000L);

				event.fireInterruptedByRunning("");

				return;
			}

			File errorTracker = new File(stateDir, "error");
			File warningTracker = new File(stateDir, "warning");
			// Marker files left by an earlier run set the stop status and are consumed. If both
			// exist, the error marker decides the status.
			if(warningTracker.exists() && !errorTracker.exists())
			{
				backupProcess.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
				warningTracker.delete();

				if(stateDir.exists())
					FileUtil.deleteRecursive(stateDir);
			}

			if(errorTracker.exists())
			{
				backupProcess.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
				errorTracker.delete();

				if(stateDir.exists())
					FileUtil.deleteRecursive(stateDir);
			}

			BackupDestination server = context.getDestination();
			// A headless setup without royalty support only logs a warning and sets the warning
			// status, and it returns before the IPC thread is started.
			if(!server.isRoyaltyEnabled() && LicenseFlags.IS_HEADLESS)
			{
				event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
				backupProcess.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
				return;
			}

			ipcThread.start();

			startProgress();

			// With verify-after and local copy both on, no remote tree is built, and the local
			// tree is built, scanned and copied with purgeDes set to true.
			if(offsiteEnabled && backupSet.getLocalBackupSettings().isVerifyAfter())
			{
				if(!LocalBackupSettings.isValidPath(backupSet.getLocalBackupSettings().getPath()))
				{
					String msg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalBackupSettings().getPath());
					event.fireLogErrorEvent(msg);
					event.fireLogLocalErrorEvent(msg);
				}
				else
				{
					IdMapping.debug("UploadSystemStateCmd", "Skip offsite backup");

					buildLocalTree();

					scanLocalFiles();
					
					runLocalCopy(true);
				}
			}
			else
			{
				IdMapping.debug("UploadSystemStateCmd", "With offsite backup");
				
				buildRemoteTree();

				// The local tree is built in both branches because applyChanges and the local copy
				// both read it.
				buildLocalTree();	// for local path

				if(offsiteEnabled)
				{
					IdMapping.debug("UploadSystemStateCmd", "Local Copy Enable");
					if(!LocalBackupSettings.isValidPath(backupSet.getLocalBackupSettings().getPath()))
					{
						String msg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalBackupSettings().getPath());
						event.fireLogErrorEvent(msg);
						event.fireLogLocalErrorEvent(msg);
					}
					else
					{
						scanLocalFiles();
						
						try
						{
							// Here a failed local copy is only logged as a warning so the remote
							// backup continues, whereas in the verify-after branch the same
							// IOException reaches run.
							runLocalCopy(false);
						}
						catch(IOException ioe)
						{
							event.fireLogWarnEvent(ioe.getMessage());
						}
					}
				}
				
				// The builder thread is joined before remoteReady is read. If the flag is still
				// false and no cancel was requested, the backup fails with a download-failed
				// message.
				if(treeThread != null)
					treeThread.join();
				if(!remoteReady && !cancelled)
					throw new IOException(
						messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
							messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
							messages.getMessage("BS_FAILED")));

				try
				{
					IdMapping.debug("UploadSystemStateCmd", "BackupSetChangeFile");
					// The file lists are loaded before change generation, and the finally block
					// saves and closes them even when applyChanges or the dispatcher fails.
					sourceHandler.loadFileLists();

					applyChanges();			

					runDispatcher();
				}
				finally
				{
					sourceHandler.saveAndCloseFileLists();
				}
			}
		}
		finally
		{
			ipcThread.requestStop();

			if(localTree != null)
				localTree.release();
			// Before the remote tree is released, the code waits for the builder thread. If that
			// wait is interrupted, the interrupt flag is restored and the release still happens.
			if(remoteTree != null)
			{
				if(treeThread != null)
				{
					try
					{
						treeThread.join();
					}
					catch(InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
				remoteTree.release();
			}
			if(localBuilder != null)
				localBuilder.release();
			// stateDir is set on the non-native path, which is the only path that reaches
			// doBackup, so it is not null here.
			if(stateDir.exists())
			{
				FileUtil.deleteRecursive(stateDir);
			}
		}
	}

	/**
	 * Start the progress tracker
	 */
	private final void startProgress()
	{
		if(cancelled)
			return;

		if (this.progressTracker != null)
		{
			this.progressTracker.purgeOldFiles(0L);
		}
	}

	/**
	 * Builds a file lists-based tree from the remote server.
	 * 
	 * @throws IOException
	 */
	private final void buildRemoteTree()
		throws IOException
	{
		if(cancelled)
			return;

		// The remote index is created in the source directory and flushed before the builder
		// thread starts.
		SftIndexFile fileSet = RemoteFileTree.createFileTable(sourceDir);
		remoteTree = new RemoteFileTree(fileSet, "ROOT", event);
		remoteTree.flush();

		RemoteDownloadTask task = new RemoteDownloadTask(this);
		// A cancel that arrives while the task is being built leaves treeThread null, so doBackup
		// skips the join, and the remoteReady check does not throw because cancelled is set.
		if(cancelled)
			return;
		treeThread = new Thread(task, "Remote Tree Builder");
		treeThread.start();
	}

	/**
	 * Builds a backup node based tree from the local server.
	 * 
	 * @throws IOException
	 */
	private final void buildLocalTree()
		throws IOException
	{
		if(cancelled)
			return;

		SftIndexFile fileSet = DirectoryList.createTree(sourceDir);
		localTree = new DirectoryBackupNode(fileSet, this.context, event);
		localTree.flush();

		// buildTree returns the tree to keep, and it replaces the field.
		localTree = localTree.buildTree(backupSet, timestamp);
	}

	/**
	 * Compares the remote and local tree and passes the result to the backup 
	 * set handler.
	 * 
	 * @throws IOException
	 */
	private final void applyChanges()
		throws IOException
	{
		if(cancelled)
			return;
		// The change files are generated from both trees before they are closed. The gc and
		// runFinalization calls are only requests to the JVM to reclaim memory.
		sourceHandler.generateChangeFiles(remoteTree, localTree);

		localTree.close();	remoteTree.close();
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Runs dispatcher to monitor the blocks uploading
	 * 
	 * @throws InterruptedException
	 */
	private final void runDispatcher()
		throws InterruptedException
	{
		if(cancelled)
			return;

		Thread poolThread = new Thread(dispatcher, 
			new StringBuffer("SystemState BackupSet Dispatcher: '").
				append(backupSet.getDisplayName()).append('\'').toString());

		poolThread.start();
		// The dispatcher thread is started and given 500 ms before the backup process runs on this
		// thread, and the join then waits for the dispatcher to finish.
		Thread.sleep(500);
		backupProcess.run();
		poolThread.join();
	}

	/**
	 * Starts the system state backup logger
	 */
	private final void startLogging()
	{
		// Stays true until finishLogging, and isRunning reads this flag.
		running = true;

		logger = new BackupSetLogger(backupSet.getBackupSetName(), 
			dateString, context);
		logger.startLoggerThread();

		// The local-copy logger exists only when local copy is enabled, which is why finishLogging
		// checks it for null.
		if(offsiteEnabled)
		{
			// startup backup to local logger
			localCopyLogger = new BackupToLocalLogger(backupSet, dateString, context);
			localCopyLogger.startLoggerThread();
		}
	}

	/**
	 * Finishes the system state backup logger
	 */
	private final void finishLogging()
	{
		running = false;
		if(logger != null)
			logger.stop();

		if(localCopyLogger != null)
			localCopyLogger.stop();
		
		try
		{
			// The pipe path is the message slot path, a separator, and the canonical name of the
			// home directory. An IOException from either step is printed and ignored, so the
			// completed event still fires.
			if (windowsUtil != null)
			{
				final String sfoldpn =
					new StringBuffer().
					append(windowsUtil.getMessagePipeSlotPath()).
					append(File.separator).
					append(context.getHomeDir().getCanonicalFile().getName()).
					toString();
				
				windowsUtil.sendPipe(sfoldpn,
						messages.getMessage("BS_FINISH_BACKUP", backupSet.getDisplayName()));
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// run calls fireBackupStatus before this, so the tag is already [info], [erro] or [warn].
		event.fireCompletedEvent(statusTag);
		event.removeListener(listener);
	}

	/** 
	 * Writes backup report to server
	 */
	private final void writeBackupReport()
	{
		BackupDestination destination = context.getDestination();
		String host = destination.getHost();
		String port = destination.getPort();
		String finalStatus = this.backupProcess.getStopStatus();
		String backupSetName = this.backupSet.getBackupSetName();

		// Any failure while writing the report or saving the last run time is logged, and the
		// end-local event fires either way.
		try
		{
			new ReportWriter(host, port, backupSetName, this.dateString, 
				 statistics.nextValue(), finalStatus, context).write(event);

			// update last run time
			backupSet.setLastRunTime(System.currentTimeMillis());
			initBackupSetFile(context);
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		event.fireLogEndLocalEvent(finalStatus);
	}

	/** 
	 * Fires the backup finish status event messages
	 * 
	 * @param finish The finish status
	 */
	private final void fireBackupStatus(String finish)
	{
		// Only the translated error and success messages are matched. A warning status matches
		// neither, so it sets the tag to [warn] and is logged as a warning.
		if(messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(finish))
		{
			statusTag = "[erro]";
			event.fireLogErrorEvent(finish);
		}
		else if(messages.getMessage("BS_STOP_SUCCESS").equals(finish))
				event.fireLogInfoEvent(finish);
		else
		{
			statusTag = "[warn]";
			event.fireLogWarnEvent(finish); 
		}

		KeyValueEntry entry = new KeyValueEntry();
		entry.key = finish;                   
		entry.value = "";
		entry.index = 100;

		event.fireLogBackupEvent(entry);
	}

	private final void scanLocalFiles()
		throws IOException, InterruptedException
	{
		if(cancelled)
			return;

		String begin = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		event.fireLogInfoEvent(begin);
		KeyValueEntry kv = new KeyValueEntry();
		kv.key = begin;                   
		kv.value = "";
		kv.index = -1;
		event.fireLogBackupEvent(kv);
		event.fireLogLocalInfoEvent(begin);
		event.fireLogServerInfoEvent(begin);

		// The local scan uses its own index in the source directory, and browse then replaces
		// localBuilder with the browsed tree.
		SftIndexFile fileSet = LocalFileTree.createTree(sourceDir);
		localBuilder = new LocalFileTree(fileSet, event);
		localBuilder.flush();

		String message = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		event.fireLogInfoEvent(message);
		event.fireLogLocalInfoEvent(message);
		kv.key = message;                   
		kv.value = "";
		kv.index = -1;
		event.fireLogBackupEvent(kv);
		event.fireLogServerInfoEvent(message);

		String stateDirPath = backupSet.getStateDirPath(context);
		localBuilder = (LocalFileTree)localBuilder.browse(backupSet, stateDirPath);

		String endMessage = messages.getMessage("BS_GENERAL_MSG", message, messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(endMessage);
		event.fireLogLocalInfoEvent(endMessage);
		kv.key = endMessage;                   
		kv.value = "";
		kv.index = -1;
		event.fireLogBackupEvent(kv);
		event.fireLogServerInfoEvent(endMessage);
	}

	private final void runLocalCopy(boolean purgeDes)
		throws IOException, InterruptedException
	{
		if(cancelled)
			return;

		fileSetTask = new BackupSetNameFilter(backupSet, event,
			backupSet.getLocalBackupSettings().isDeleteOld(), offsiteEnabled);
		
		// loadFileLists runs outside the try block, so if it throws, saveAndCloseFileLists is not
		// called.
		fileSetTask.loadFileLists();
		try
		{
			fileSetTask.getFileList(localBuilder, localTree);
			localBuilder.close();
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
			runStateWriter(purgeDes);
			
			// A cancel during the state writer skips the retention policy and the end messages,
			// while the finally block still saves the file lists.
			if(cancelled)
				return;
			
			String dir = backupSet.getStateDirPath(context);
			new RetentionPolicyTask(context, backupSet, new File(dir), event).applyRetentionPolicy();
			
			String end = messages.getMessage("BS_EXTRA_LOCAL_END");
			event.fireLogInfoEvent(end);
			event.fireLogLocalInfoEvent(end);
			KeyValueEntry kv = new KeyValueEntry();
			kv.key = end;          
			kv.value = "";
			kv.index = -1;
			event.fireLogBackupEvent(kv);
			event.fireLogServerInfoEvent(end);
		}
		finally
		{
			fileSetTask.saveAndCloseFileLists();
		}
	}

	private final void runStateWriter(boolean purgeDes)
		throws IOException, InterruptedException
	{
		// This set's existing folder under the local destination path is deleted entirely before
		// the state directory is prepared.
		File locHome = new File(backupSet.getLocalBackupSettings().getPath(), backupSet.getBackupSetName());
		if(FileUtil.exists(locHome))
			FileUtil.deleteRecursive(locHome);

		String dir = backupSet.getStateDirPath(context);
		File local = new File(dir);
		if(!FileUtil.exists(local))
			FileUtil.createDirectory(local, true);

		RemoteFileEntry remote = context.getServer();
		String host = remote.getHost();
		String port = remote.getKey();

		FileSetResolver resolver = 
			new FileSetResolver(host, port, context);
		resolver.attach(event);

		// A cancel here stops before the Uploader is created, so nothing is written to the state
		// directory.
		if(cancelled)
			return;
		
		restoreWriter = new Uploader(context, backupSet, dateString,
			dir, event, resolver.getUserName(), resolver.getDomainName(), encryptionKey, true);
		restoreWriter.runBackup(fileSetTask, purgeDes);

		// After the upload, the index directory for this date is created if missing, and then the
		// set info is saved to the state directory.
		File indexDir = BackupFileSystem.resolveIndexFile(dir, backupSet.getBackupSetName(), dateString);
		if(!FileUtil.exists(indexDir))
			FileUtil.createDirectory(indexDir, true);
	
		BackupSetStorage.saveSetInfo(backupSet, dir);
	}

	// accessors for the event listener and the remote tree builder

	static final boolean isRunning(SystemStateBackupCmd cmd)
	{
		return cmd.running;
	}

	static final BackupSetLogger getLogger(SystemStateBackupCmd cmd)
	{
		return cmd.logger;
	}

	static final RequestGenerator getBackupProcess(SystemStateBackupCmd cmd)
	{
		return cmd.backupProcess;
	}

	static final BackupSet getBackupSet(SystemStateBackupCmd cmd)
	{
		return cmd.backupSet;
	}

	static final String getDateString(SystemStateBackupCmd cmd)
	{
		return cmd.dateString;
	}

	static final TimedLatch getLatch(SystemStateBackupCmd cmd)
	{
		return cmd.latch;
	}

	/**
	 * Returns its argument, so a caller can set the flag and use the value in one expression.
	 */
	static final boolean setCancelled(SystemStateBackupCmd cmd, boolean cancelled)
	{
		cmd.cancelled = cancelled;
		return cancelled;
	}

	static final BackupToLocalLogger getLocalCopyLogger(SystemStateBackupCmd cmd)
	{
		return cmd.localCopyLogger;
	}

	static final boolean isCancelled(SystemStateBackupCmd cmd)
	{
		return cmd.cancelled;
	}

	static final SequenceCounter getStatistics(SystemStateBackupCmd cmd)
	{
		return cmd.statistics;
	}

	static final RemoteFileTree getRemoteTree(SystemStateBackupCmd cmd)
	{
		return cmd.remoteTree;
	}

	static final boolean setRemoteReady(SystemStateBackupCmd cmd, boolean ready)
	{
		cmd.remoteReady = ready;
		return ready;
	}
}
