package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * Performs the upload command for an MSSQL backup set.
 */
public class UploadMssqlCmd extends BackupTask
{

	private static String uploadTag = "UPLOAD";

	private BackupIpcThread ipcThread;

	/** To allow Listener to observe state of system **/
	private EventListener eventListener = new BackupSetEventListener(this);

	/** UploadMSSQLCmd state * */
	private boolean running = false;

	/** UploadMSSQLCmd cancel State * */
	private boolean cancelled = false;

	/** Thread's timed Latch * */
	private TimedLatch sleeper = new TimedLatch();

	/** Event Pipe for BackupDispatcher to fire events. */
	private EventPipe eventPipe = new BoundedTaskQueue(1);

	/** Remote tree root node. */
	private RemoteFileTree remoteTree;

	/** Local tree root node. */
	private MssqlFileTree localTree;

	/** Backup set. */
	private BackupSet backupSet;

	/** Sequence Counter so each EndBackup file has unique number. */
	private SequenceCounter statistics;

	/** ChangeFile recorder tracker. */
	private ChangeFileTracker changeFileTracker;

	/** Backup Time. */
	private String backupTime;

	private long backupTimeMillis;

	/** Backup type. */
	private String backupType;

	/** Backup logger. */
	private BackupToLocalLogger logger;

	/** Remote Tree build thread. */
	private Thread remoteTreeThread;

	/** Backup Dispatcher */
	private BackupDispatcher dispatcher;

	/** Runnable dispatching the events of the event pipe. */
	private BlockDispatcher dispatcherRunnable;

	/** Dumps the SQL files **/
	private ProgressTask sqlDumper;

	/** The IPC status directory */
	private File statusDir;

	/** Holds the log level tag */
	private String logLevelTag = "[info]";

	/** Backup set directory */
	private File backupSetDir;

	// Variables used for local copy
	/** OffsiteTask used for Local Copy */
	private OffsiteTask offsiteTask;

	/** Flag showing whether local copy is enabled or not */
	private boolean localCopyEnabled = false;

	/** Logger for the local copy. */
	private LocalCopyLogger nasMonitor = null;

	/** Uploader to upload the local copy */
	private Uploader uploader = null;

	/** Job name */
	private String jobName;

	/** Local tree root node. */
	private LocalFileTree localFileTree;

	/** Remote tree listing done * */
	private boolean remoteListingDone = false;

	/** Constructor, attaches listener. 
	 *  
	 * @param context    -- the BackupContext
	 * @param setId      -- the backup set id
	 * @param backupTime -- the backup time
	 * @param backupType -- the backup mode
	 * @param event      -- BackupSetEvent
	 * @param jobName    -- the job name
	 * @throws SQLServerExpt.SQLServerNotInstalled
	 * @throws SQLServerExpt.UnableToLoadLibrary
	 * @throws BackupException
	 */
	public UploadMssqlCmd(BackupContext context, String setId, String backupTime, String backupType,
			BackupSetEvent event, String jobName) throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, BackupException
	{
		this(context, setId, backupTime, backupType, event, jobName, false);
	}

	/** Constructor, attaches listener. 
	 *  
	 * @param context    -- the BackupContext
	 * @param setId      -- the backup set id
	 * @param backupTime -- the backup time
	 * @param backupType -- the backup mode
	 * @param event      -- BackupSetEvent
	 * @param jobName    -- the job name
	 * @param forceFlag  -- the force flag      
	 * @throws SQLServerExpt.SQLServerNotInstalled
	 * @throws SQLServerExpt.UnableToLoadLibrary
	 * @throws BackupException
	 */	
	public UploadMssqlCmd(BackupContext context, String setId, String backupTime, String backupType, BackupSetEvent event,
			String jobName, boolean forceFlag) throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, BackupException
	{
		super(context, event);
		backupSet = context.getUserSettings().getBackupSet(setId);
		this.backupTime = backupTime;
		Date date = DateUtil.parseDate(backupTime, "yyyy-MM-dd-HH-mm-ss");
		// If backupTime does not parse in the yyyy-MM-dd-HH-mm-ss form, the current clock is used,
		// so backupTimeMillis always holds a real time for the dump and tree build.
		this.backupTimeMillis = date == null ? System.currentTimeMillis() : date.getTime();
		IdMapping.debug("UploadMSSQLCmd", "Init Time: " + DateUtil.formatDate(new Date(backupTimeMillis), "yyyy-MM-dd HH:mm:ss"));
		IdMapping.debug("UploadMSSQLCmd", "BackupJob: " + backupTime);
		this.backupType = backupType;
		statistics = new SequenceCounter();
		changeFileTracker = new ChangeFileTracker(backupSet, event, backupType);
		dispatcher = new BackupDispatcher(changeFileTracker, event, backupSet, backupTime, eventPipe, statistics, context, jobName);
		dispatcherRunnable = new BlockDispatcher(event, eventPipe);
		event.addListener(eventListener);
		sqlDumper = new ProgressTask(event);
		statusDir = getIpcFile(context, backupSet, backupTime);
		backupSetDir = backupSet.getBackupSetDir();
		if (!backupSet.isValidBackupSetDir(backupSetDir))
		{
			backupSetDir = backupSet.getDefaultBackupSetDir();
		}

		this.jobName = jobName;
		// Local Copy setting
		localCopyEnabled = BackupContext.getEnvironment().isLocalCopySupported()
				&& backupSet.getLocalCopySettings().isEnabled();

		// The IPC thread watches the default backup set directory even when backupSetDir was
		// replaced by the configured one above.
		ipcThread = new BackupIpcThread(backupSet.getDefaultBackupSetDir(), event, uploadTag, "[Thread][BackupIpcThread]");
	}

	/** Create Dispatchers and launch. */
	public final void run()
	{
		startMonitors();
		try
		{
			doBackup();
		}
		catch (Throwable t)
		{
			event.fireLogErrorEvent(t.getMessage());
		}
		finally
		{
			// Runs after success, failure or an early return. Job info is written before the
			// status key is read and reported. reportResult must come before stopMonitors because
			// it sets logLevelTag, which stopMonitors sends with the completed event.
			saveJobInfo();
			String completionMessageKey = dispatcher.getStatusKey();

			// Report Result.
			reportResult(messages.getMessage(completionMessageKey));
			event.removeListener(eventListener);
			stopMonitors();
		}
	}

	/**
	 * Performs the backup of the job.
	 * 
	 * @throws IOException
	 */
	private final void doBackup() throws IOException
	{
		enableBackupPrivilege2(backupSet);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		try
		{
			if (cancelled)
			{
				return;
			}
			
			// Another run holding the IPC marker under the same UPLOAD tag makes this run wait one
			// second, report interrupted-by-running and leave. ipcThread is not started on this
			// path, but requestStop below still runs.
			if (ipcThread.isRunningHeld())
			{
				String previousTag = ipcThread.readRunningTag();
				if (uploadTag.equals(previousTag))
				{
					// another backup is in progress, return
					TimedLatch latch = new TimedLatch();
					latch.await(1000L);

					// Event Handle interrupted by another task running.
					event.fireInterruptedByRunning("");
					return;
				} 
			}

			File errorIndicatorFile = new File(statusDir, "error");
			File warningIndicatorFile = new File(statusDir, "warning");
			// Indicator files left in statusDir by an earlier run set the final status. Error is
			// checked after warning, so if both files exist the error status wins.
			if (warningIndicatorFile.exists())
			{
				dispatcher.statusKey = "BS_STOP_SUCCESS_WITH_WARNING";
				warningIndicatorFile.delete();
				if (statusDir.exists() && !errorIndicatorFile.exists())
					FileUtil.delete(statusDir);
			}
			if (errorIndicatorFile.exists())
			{
				dispatcher.statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
				errorIndicatorFile.delete();
				if (statusDir.exists())
					FileUtil.delete(statusDir);
			}

			// A headless run without JVM royalty stops here with a warning status, before any dump
			// or upload.
			if (!context.getUserSettings().isJvmRoyaltyEnabled())
			{
				if (SystemEnvironment.IS_HEADLESS)
				{
					event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
					dispatcher.setStatusKey("BS_STOP_SUCCESS_WITH_WARNING");
					return;
				}
			}

			if (!context.getUserSettings().isMssqlModuleEnabled())
			{
				throw new SQLServerExpt(messages.getMessage("BS_MSSQL_MODULE_NOT_ENABLED"));
			}

			// Started only after every early return above, so the IPC thread runs only for a
			// backup that actually proceeds.
			ipcThread.start();

			try
			{
				// prepare database dump
				prepareDatabaseDump();

				// do offsite copy & local copy
				if (localCopyEnabled && backupSet.getLocalCopySettings().isLocalCopyOnly())
				{ // only local copy
					// In local-only mode an invalid destination is logged to both the main and the
					// local log. No offsite backup runs in its place.
					if (LocalBackupSettings.isValidPath(backupSet.getLocalCopySettings().getDestination()))
					{
						IdMapping.debug("UploadMSSQLCmd", "Skip offsite backup");

						// Build Backup Set File Trees
						buildLocalTree();

						// perform local backup
						prepareLocalBackup();

						// run local copy only
						runLocalCopy(true);
					}
					else
					{
						// The path specified for Remote Local location does NOT
						// exist
						String localErrMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST",
								backupSet.getLocalCopySettings().getDestination());
						event.fireLogErrorEvent(localErrMsg);
						event.fireLogLocalErrorEvent(localErrMsg);
					}
				}
				else
				{
					// normal offsite backup
					IdMapping.debug("UploadMSSQLCmd", "With offsite backup");

					// build remote file tree
					startRemoteTreeBuild();

					// Build Backup Set File Trees
					buildLocalTree();

					// run local copy & offsite backup
					if (localCopyEnabled)
					{
						IdMapping.debug("UploadMSSQLCmd", "Local Copy Enable");

						// perform local backup
						if (LocalBackupSettings.isValidPath(backupSet.getLocalCopySettings().getDestination()))
						{
							// perform local backup
							prepareLocalBackup();
							// A failed local copy is logged only as a warning, so the offsite
							// backup still goes ahead.
							try
							{
								// run local copy
								runLocalCopy(false);
							}
							catch (IOException e)
							{
								event.fireLogWarnEvent(e.getMessage());
							}
						}
						else
						{
							// The path specified for Remote Local location does
							// NOT exist
							String localErrMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST",
									backupSet.getLocalCopySettings().getDestination());
							event.fireLogErrorEvent(localErrMsg);
							event.fireLogLocalErrorEvent(localErrMsg);
						}
					}

					if (remoteTreeThread != null)
					{
						// Waits for the remote tree, which was built on its own thread while the
						// local tree and local copy ran. The thread is null if a cancel stopped
						// startRemoteTreeBuild early.
						remoteTreeThread.join();
					}
					
					// check whether the remote file listing has completed
					if (!remoteListingDone && !cancelled)
					{		
						throw new IOException(
								messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
										messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
										messages.getMessage("BS_FAILED")));
					}

					try
					{
						// Compute BackupSetChangeFile(s).
						IdMapping.debug("UploadMSSQLCmd", "BackupSetChangeFile");
						changeFileTracker.begin();

						finalizeTrees();

						runDispatcher();
					}
					finally
					{
						// Paired with begin above, so the tracker is ended even when computing
						// changes or dispatching fails.
						changeFileTracker.end();
					}
				}
			}
			catch (IOException e)
			{
				// IOExceptions are logged as warnings and all other exceptions as errors. Neither
				// reaches run().
				event.fireLogWarnEvent(e.getMessage());
			}
			catch (Exception e)
			{
				event.fireLogErrorEvent(e.getMessage());
			}
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			// Cleans up on every path. Each tree may still be null when an earlier step returned
			// or failed.
			ipcThread.requestStop();
			if (localTree != null)
			{
				localTree.cleanup();
			}

			if (remoteTree != null)
			{
				if (remoteTreeThread != null)
				{
					try
					{
						remoteTreeThread.join();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
				remoteTree.cleanup();
			}

			if (localFileTree != null)
			{
				localFileTree.cleanup();
			}
			
			if (statusDir.exists())
			{
				FileUtil.delete(statusDir);
			}
		}
	}

	/**
	 * Only the DATABASE backup type is dumped, into workingDir/setId and stamped with
	 * backupTimeMillis. This runs before either tree is built, in both local-only and offsite
	 * modes.
	 */
	private final void prepareDatabaseDump()
	{
		// only the DATABASE backup type needs a database dump
		if (!"DATABASE".equals(backupType))
			return;

		File targetDir = new File(backupSet.getWorkingDir(), backupSet.getId());
		String absolutePath = targetDir.getAbsolutePath();

		try
		{
			sqlDumper.export(backupTimeMillis, absolutePath);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Build Remote BackupSet file tree; starts the file tree build thread.
	 * 
	 * @throws IOException
	 */
	private final void startRemoteTreeBuild() throws IOException
	{
		if (cancelled)
		{
			return;
		}

		SftIndexFile indexFile = RemoteFileTree.createFileTable(backupSetDir);
		remoteTree = new RemoteFileTree(indexFile, "ROOT", event);

		remoteTree.open();

		RemoteListDownloader downloader = new RemoteListDownloader(this);

		// Checked again after opening the tree, so a cancel during open leaves remoteTreeThread
		// null. The cancelled flag then also suppresses the listing-failed error.
		if (cancelled)
		{
			return;
		}

		remoteTreeThread = new Thread(downloader, "Remote Tree Builder");
		remoteTreeThread.start();
	}

	private final void buildLocalTree() throws IOException
	{
		if (cancelled)
			return;

		SftIndexFile indexFile = DirectoryList.createTree(backupSetDir);
		localTree = new MssqlFileTree(indexFile, context, event);
		localTree.detach();

		IdMapping.debug("getLocalFileList",
				"Build tree on time " + Long.toString(backupTimeMillis));
		// buildTree returns the tree to use from here on, so localTree is replaced.
		localTree = localTree.buildTree(backupSet, backupTimeMillis);
	}	

	private final void finalizeTrees() throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// Changes must be computed before either tree is finished. The repeated collections that
		// follow only hint the JVM to free tree-building memory before dispatch.
		changeFileTracker.computeChanges(remoteTree, localTree);
		localTree.finish();
		remoteTree.finish();

		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	private final void runDispatcher() throws InterruptedException
	{
		if (cancelled)
		{
			return;
		}

		// The block dispatcher drains eventPipe on its own thread while dispatcher.run fills it on
		// this one. The pipe holds one entry, so producer and consumer move in step. The 500 ms
		// sleep lets the consumer start first, and join waits for it to drain.
		Thread dispatcherThread = new Thread(dispatcherRunnable,
				"MSSQL BackupSet Dispatcher: '"
				+ backupSet.getName() + "'");
		dispatcherThread.start();
		Thread.sleep(500);
		dispatcher.run();
		dispatcherThread.join();
	}

	/**
	 * Starts logging thread.
	 */
	private final void startMonitors()
	{
		running = true;
		logger = new BackupToLocalLogger(backupSet.getId(), backupTime, context);
		logger.start();
		if (localCopyEnabled)
		{
			// start the local copy logging
			nasMonitor = new LocalCopyLogger(backupSet, backupTime, context);
			nasMonitor.start();
		}
	}

	/**
	 * Clean up, stops all threads.
	 */
	private final void stopMonitors()
	{
		running = false;

		if (logger != null)
		{
			logger.stop();
		}

		// stop the local copy logging
		if (nasMonitor != null)
		{
			nasMonitor.stop();
		}
		// Signal Pipe to indicate backup thread has completed
		try
		{
			// The pipe message is sent only when windowsUtil exists. A failure is printed and does
			// not stop the completed event.
			if (windowsUtil != null)
			{
				String pipePath = windowsUtil.getMessagePipeSlotPath() + File.separator
						+ context.getUserHome().getCanonicalFile().getName();
				windowsUtil.sendPipe(pipePath, messages.getMessage("BS_FINISH_BACKUP", backupSet.getName()));
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		event.fireCompletedEvent(logLevelTag);
		event.removeListener(eventListener);
	}

	/**
	 * Performs last tasks. Writes the last EndBackup file. Updates BackupSet with last backup time.
	 */
	private final void saveJobInfo()
	{
		UserSettings destination = context.getUserSettings();
		String loginName = destination.getLoginName();
		String password = destination.getPassword();
		String completionKey = dispatcher.getStatusKey();
		String setId = backupSet.getId();
		try
		{
			// statistics.nextValue gives this EndBackup file its unique sequence number. The last
			// backup time is updated only if the write succeeds, but the end-local event below
			// always fires.
			EndBackupFile endBackupFile = new EndBackupFile(loginName, password, setId, backupTime, statistics
					.nextValue(), completionKey, context);
			endBackupFile.write(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			initBackupSetFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(completionKey);
	}

	/**
	 * Reports results to the caller.
	 * 
	 * @param resultKey -- the result key
	 */
	private final void reportResult(String resultKey)
	{
		// The comparison is against localized text. Any result that is neither error nor plain
		// success, including an unknown key, is reported as a warning.
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(resultKey))
		{
			logLevelTag = "[erro]";
			event.fireLogErrorEvent(resultKey);
		}
		else if (messages.getMessage("BS_STOP_SUCCESS").equals(resultKey))
		{
			event.fireLogInfoEvent(resultKey);
		}
		else
		{
			logLevelTag = "[warn]";
			event.fireLogWarnEvent(resultKey);
		}

		BackupLogEvent blEvent = new BackupLogEvent();
		blEvent.key = resultKey;
		blEvent.value = "";
		blEvent.index = 100;
		event.fireLogBackupEvent(blEvent);
	}

	/************ Start: Functions for Local Copy ************/
	/** Builds the backup set file tree for local backup. */
	private final void prepareLocalBackup() throws IOException, InterruptedException
	{
		if (cancelled)
			return;

		String langString = null;
		BackupLogEvent blEvent = null;

		// Tell the user we are starting.
		langString = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		event.fireLogInfoEvent(langString);

		blEvent = new BackupLogEvent();
		blEvent.key = langString;
		blEvent.value = "";
		blEvent.index = -1;
		event.fireLogBackupEvent(blEvent);

		event.fireLogLocalInfoEvent(langString);
		event.fireLogServerInfoEvent(langString);

		// Build a local index tree
		SftIndexFile indexFile = LocalFileTree.createTree(backupSetDir);
		localFileTree = new LocalFileTree(indexFile, event);

		localFileTree.detach();

		// Update the log.
		String startMessageKey = "BS_EXTRA_LOCAL_START_READING_FILES";
		String startMessageText = messages.getMessage(startMessageKey);
		event.fireLogInfoEvent(startMessageText);

		event.fireLogLocalInfoEvent(startMessageText);

		blEvent.key = startMessageText;
		blEvent.value = "";
		blEvent.index = -1;
		event.fireLogBackupEvent(blEvent);
		event.fireLogServerInfoEvent(startMessageText);

		// Build the local index file tree
		String filesRoot = backupSet.getTempDir(context); // the temp local processing directory
		// browse returns the tree built from the temp processing directory, and it replaces
		// localFileTree.
		localFileTree = (LocalFileTree) localFileTree.browse(backupSet, filesRoot);

		String finishMessageText = messages.getMessage("BS_GENERAL_MSG", startMessageText,
				messages.getMessage("BS_COMPLETE"));

		// Update the log
		event.fireLogInfoEvent(finishMessageText);
		event.fireLogLocalInfoEvent(finishMessageText);

		blEvent.key = finishMessageText;
		blEvent.value = "";
		blEvent.index = -1;
		event.fireLogBackupEvent(blEvent);
		event.fireLogServerInfoEvent(finishMessageText);

	}

	private final void runLocalCopy(boolean isLocalCopyOnlyMode) throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, IOException, InterruptedException
	{
		if (cancelled)
			return;

		String langString = null;
		BackupLogEvent blEvent = null;

		offsiteTask = new OffsiteTask(backupSet, event, backupType, backupSet.getLocalCopySettings().getOptions(), localCopyEnabled);
		offsiteTask.begin();

		try
		{
			offsiteTask.computeChanges(localFileTree, localTree);
			localFileTree.finish();

			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			uploadLocalCopy(isLocalCopyOnlyMode);

			String folderPath = backupSet.getTempDir(context);

			File file = new File(folderPath);
			LocalFinalizer finalizer = new LocalFinalizer(context, backupSet, file, event);

			// A cancel here skips the retention policy and the end message. offsiteTask.end still
			// runs in the finally block.
			if (cancelled)
				return;

			finalizer.applyRetentionPolicy();

			// Tell the user we are done.
			langString = messages.getMessage("BS_EXTRA_LOCAL_END");
			event.fireLogInfoEvent(langString);
			event.fireLogLocalInfoEvent(langString);

			blEvent = new BackupLogEvent();
			blEvent.key = langString;
			blEvent.value = "";
			blEvent.index = -1;
			event.fireLogBackupEvent(blEvent);
			event.fireLogServerInfoEvent(langString);
		}
		finally
		{
			offsiteTask.end();
		}
	}

	private final void uploadLocalCopy(boolean isLocalCopyOnlyMode) throws IOException, InterruptedException
	{

		// delete the backup set under the target folder
		File targetBackupSetDir = new File(backupSet.getLocalCopySettings().getDestination(), backupSet.getId());
		if (FileUtil.exists(targetBackupSetDir))
			FileUtil.delete(targetBackupSetDir);

		// make sure the local processing dir exists
		String localFolder = backupSet.getTempDir(context);
		File indexFileDir = new File(localFolder);
		if (!FileUtil.exists(indexFileDir))
		{
			// re-create the dir if the local processing dir is deleted
			FileUtil.mkdirs(indexFileDir, true);
		}

		// upload to target dir
		RemoteFileEntry remoteEntry = context.getRemoteEntry();
		String dataKey = remoteEntry.getDataKey();
		String alertKey = remoteEntry.getAlertKey();
		FileSetResolver resolver = new FileSetResolver(dataKey, alertKey, context);
		resolver.attach(event);

		try
		{
			if (cancelled)
				return;

			uploader = new Uploader(context, backupSet, backupTime, localFolder, event, resolver
					.getIncludeList(), resolver.getExcludeList(), jobName, true);

			// start the process
			uploader.upload(offsiteTask, isLocalCopyOnlyMode);

			File backupFolder = BackupFileSystem.getBackupFolder(localFolder, backupSet.getId(),
					backupTime);
			if (!FileUtil.exists(backupFolder))
			{
				FileUtil.mkdirs(backupFolder, true);
			}
			BackupSetStorage.saveIndex(backupSet, localFolder);

		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	/**
	 * Static accessors expose this command's state to other classes in this package, such as
	 * RemoteListDownloader, which is constructed with this command.
	 */
	static final boolean isRunning(UploadMssqlCmd cmd)
	{
		return cmd.running;
	}

	static final BackupToLocalLogger getLogger(UploadMssqlCmd cmd)
	{
		return cmd.logger;
	}

	static final BackupDispatcher getDispatcher(UploadMssqlCmd cmd)
	{
		return cmd.dispatcher;
	}

	static final BackupSet getBackupSet(UploadMssqlCmd cmd)
	{
		return cmd.backupSet;
	}

	static final String getBackupTime(UploadMssqlCmd cmd)
	{
		return cmd.backupTime;
	}

	static final TimedLatch getSleeper(UploadMssqlCmd cmd)
	{
		return cmd.sleeper;
	}

	static final boolean setCancelled(UploadMssqlCmd cmd, boolean b)
	{
		cmd.cancelled = b;
		return b;
	}

	static final LocalCopyLogger getNasMonitor(UploadMssqlCmd cmd)
	{
		return cmd.nasMonitor;
	}

	static final boolean isCancelled(UploadMssqlCmd cmd)
	{
		return cmd.cancelled;
	}

	static final SequenceCounter getStatistics(UploadMssqlCmd cmd)
	{
		return cmd.statistics;
	}

	static final RemoteFileTree getRemoteTree(UploadMssqlCmd cmd)
	{
		return cmd.remoteTree;
	}

	static final boolean setRemoteListingDone(UploadMssqlCmd cmd, boolean b)
	{
		cmd.remoteListingDone = b;
		return b;
	}
}
