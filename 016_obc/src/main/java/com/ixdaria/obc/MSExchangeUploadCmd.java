/*
 * Runs one Microsoft Exchange backup of a backup set. It compares a remote file tree with the
 * local one, writes the differences to a change file and uploads them, and can also copy the files
 * to an extra local destination. The constructor resolves the set, parses the backup time and
 * builds the backup task and dispatcher, which share one throttle queue. run starts the log
 * monitors and calls doBackup; afterwards it always ends the backup on the server, logs the final
 * status and calls finish. Cancellation, progress and completion live in plain fields that other
 * classes reach through the static accessors at the end.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

public class MSExchangeUploadCmd extends AbstractBackupTask
{
	/**
	 * Started only in doBackup, after the flag file, royalty and module checks pass.
	 */
	private Thread controlThread = new UploadControlThread(this);
	private EventListener backupSetListener = new UploadEventListener(this);
	private ObcRes obcRes = AppContext.getObcRes();
	/**
	 * Set true by startMonitors and false by finish.
	 */
	private boolean running = false;
	/**
	 * Checked at the start of each stage; once true, each later stage returns without doing any
	 * work.
	 */
	private boolean cancelled = false;
	/**
	 * Set at the start of doBackup's finally block, before the trees are closed and the work
	 * directory is deleted.
	 */
	private boolean finished = false;
	private Sleeper pauseLock = new Sleeper();
	private Sleeper sleepLock = new Sleeper();
	/**
	 * The backup task and the dispatcher are both given this same queue.
	 */
	private MessageQueue throttle = new LinkedTaskQueue(1);
	private FileSetNode remoteTree;
	private FileTree fileTree;
	private BackupSetInfo backupSet;
	private BackupSetEvent event;
	private Counter statusInfo;
	private BackupParams changeFile;
	private String backupTime;
	private long backupTimeMillis;
	private String backupType;
	private FileIndexer logMonitor;
	private Thread treeBuilderThread;
	private ExchangeBackupTask backupTask;
	private BackupDispatcherTask dispatcher;
	private MSExchangeDatabaseCmd exchangeDbCmd = null;
	private AppContext appContext;
	private File workDir;
	private long startTime;
	private File rootDir;
	/**
	 * Level tag sent with the completed event. logEndStatus sets it to [erro] or [warn] before
	 * finish reads it.
	 */
	private String logLevel = "[info]";
	private DatabaseBackupSetHandler uploadTask;
	
	// Extra Local Process
	private boolean localCopyEnabled = false;
	/**
	 * Created only when local copy is enabled; finish closes it if it exists.
	 */
	private ExtraFileIndexer fileWatcher = null;
	private LocalBackupProcessor localUploader = null;
	private String localRoot;
	private ExtraLocalFileTree localTreeBuilder;
	/**
	 * Set through setRemoteReadDone. If it is still false after the tree builder thread ends,
	 * doBackup treats the remote read as failed, unless the run was cancelled.
	 */
	private boolean remoteReadDone = false;

	protected static WindowsUtil windowsUtil = null;
	/**
	 * Created once when the class loads, and only on the Windows NT family. finish uses it to send
	 * the end message through a pipe.
	 */
	static
	{
		if (Platform.IS_WINDOWS_NON9X)
		{
			windowsUtil = new WindowsUtil();
		}
	}

	/**
	 * Delegates to the full constructor with allowSkipOffsite false.
	 */
	public MSExchangeUploadCmd(AppContext appContext, String setName, String backupTime, String backupType, BackupSetEvent event, String localRoot) throws MSExchangeExpt, BackupException
	{
		this(appContext, setName, backupTime, backupType, event, localRoot, false);
	}
	
	public MSExchangeUploadCmd(AppContext appContext, String setName, String backupTime, String backupType, BackupSetEvent event, String localRoot, boolean allowSkipOffsite) throws MSExchangeExpt, BackupException
	{
		super(event);
		this.appContext = appContext;
		this.backupSet = appContext.getProfile().getBackupSet(setName);
		this.backupTime = backupTime;
		this.event = event;
		this.workDir = createTempPath(appContext, this.backupSet, this.backupTime);

		Date datetime = DateFormatter.parse(backupTime, "yyyy-MM-dd-HH-mm-ss");
		// The time string uses the yyyy-MM-dd-HH-mm-ss pattern. If parsing gives null, the current
		// time is used, and that value later filters the local tree.
		this.backupTimeMillis = datetime == null ? System.currentTimeMillis() : datetime.getTime();
		this.backupType = backupType;
		this.statusInfo = new Counter();
		this.changeFile = new BackupParams(this.backupSet, event, backupType);

		// Only the first selected source whose name starts with Microsoft Exchange Server gets a
		// database command. It works in a folder named after the set id under the set's working
		// directory. Without such a source, exchangeDbCmd stays null and prepareDatabase does
		// nothing.
		for (Iterator j = backupSet.getSelectedSources().iterator(); j.hasNext();)
		{
			String name = (String) j.next();

			if (name != null && name.startsWith("Microsoft Exchange Server"))
			{
				File workDb = new File((this.backupSet.getWorkingDir()), this.backupSet.getId());
				this.exchangeDbCmd = new MSExchangeDatabaseCmd(workDb.getAbsolutePath(), this.backupTimeMillis, this.backupSet, event, appContext);
				break;
			}
		}

		this.backupTask = new ExchangeBackupTask(this.changeFile, event, this.backupSet, backupTime, this.throttle, this.statusInfo, appContext, localRoot);
		this.dispatcher = new BackupDispatcherTask(event, this.throttle);
		this.rootDir = this.backupSet.getTempDir();

		// Falls back to the set's default temp directory when the configured one isn't writable.
		// Every tree is then built from rootDir.
		if (!this.backupSet.isWritableDir(this.rootDir))
		{
			this.rootDir = this.backupSet.getDefaultTempDir();
		}
		
		this.localRoot = localRoot;
		// Local copy runs only when both the global config and the set's own extra local settings
		// enable it.
		this.localCopyEnabled = AppContext.getConfig().isExtraLocalEnabled() && this.backupSet.getExtraLocalSettings().isEnabled();
		// The listener is removed again in finish.
		event.addListener(this.backupSetListener);
	}

	public final void run()
	{
		this.startMonitors();

		try
		{
			doBackup();
		}
		catch (Throwable t)
		{
			this.event.fireLogErrorEvent(t.getMessage());
		}
		finally
		{
			this.endBackup();
			this.logEndStatus(this.obcRes.getMessage(this.backupTask.getStatus()));
			this.finish();
		}
	}

	private final void doBackup() throws MSExchangeExpt, IOException
	{
		prepareBackupSet(this.backupSet);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		this.startTime = System.currentTimeMillis() + 1000L;

		try
		{
			if (this.cancelled)
			{
				return;
			}

			// A running file in the work directory marks an upload in progress.
			File running = new File(this.workDir, "running");
			boolean canRead = false;

			if (running.exists())
			{
				canRead = isRunningFile(running);
			}

			// The run goes ahead when the file is missing, when its first line isn't UPLOAD, or
			// when it is at least 300000 ms old. Example: a readable UPLOAD file touched 2 minutes
			// ago leads to the else branch, which waits a second and reports the run as
			// interrupted.
			if (!canRead || running.lastModified() <= System.currentTimeMillis() - 300000L) //a readable running file touched within the last 5 minutes means another upload is running
			{
				File errorFlagFile = new File(this.workDir, "error");
				File warningFlagFile = new File(this.workDir, "warning");

				// Leftover flag files from an earlier run set the starting status. The work
				// directory is kept here when an error flag also exists, because that flag lives
				// inside it; the error branch below can then still see it and set the error
				// status, which replaces the warning.
				if (warningFlagFile.exists())
				{
					this.backupTask.statusKey = "BS_STOP_SUCCESS_WITH_WARNING";
					warningFlagFile.delete();

					if (this.workDir.exists() && !errorFlagFile.exists())
					{
						FileUtil.delete(this.workDir);
					}
				}

				if (errorFlagFile.exists())
				{
					this.backupTask.statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
					errorFlagFile.delete();

					if (this.workDir.exists())
					{
						FileUtil.delete(this.workDir);
					}
				}

				// In headless mode without the JVM royalty setting, the whole backup is skipped
				// with a warning status. Otherwise a disabled Exchange module throws outside the
				// inner try, and run logs it as an error.
				if (!this.appContext.getProfile().isJvmRoyaltyEnabled() && Platform.HEADLESS)
				{
					this.event.fireLogWarnEvent(this.obcRes.getMessage("NAS_ENABLE_JVM_ROYALTY"));
					this.backupTask.setStatus("BS_STOP_SUCCESS_WITH_WARNING");
				}
				else
				{
					if (!this.appContext.getProfile().isMSExchangeModuleEnabled())
					{
						throw new MSExchangeExpt(this.obcRes.getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
					}

					this.controlThread.start();

					try
					{
						prepareDatabase();

						// On the skip-offsite path only the local tree and the extra local copy
						// are built, with no remote tree and no upload. A missing destination is
						// reported as an error to both logs and nothing is copied.
						if (this.localCopyEnabled && this.backupSet.getExtraLocalSettings().isSkipOffsite())
						{
							if (!BackupSetModeInfo.isPathExist(this.backupSet.getExtraLocalSettings().getDestination()))
							{
								String messageText = this.obcRes.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getExtraLocalSettings().getDestination());

								this.event.fireLogErrorEvent(messageText);
								this.event.fireLogLocalErrorEvent(messageText);
							}
							else
							{
								BackupLogger.debug("UploadMSExchangeCmd", "Skip offsite backup");

								this.buildLocalTree();
								this.buildLocalCopy();

								this.runLocalCopy(true);
							}
						}
						else
						{
							BackupLogger.debug("UploadMSExchangeCmd", "With offsite backup");

							// The remote tree is read on its own thread while the local tree loads
							// here. The join below waits for that thread before the trees are
							// compared.
							buildRemoteTree();
							this.buildLocalTree();

							if (this.localCopyEnabled)
							{
								BackupLogger.debug("UploadMSExchangeCmd", "Local Copy Enable");
								
								if (!BackupSetModeInfo.isPathExist(this.backupSet.getExtraLocalSettings().getDestination()))
								{
									String messageText = this.obcRes.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getExtraLocalSettings().getDestination());

									this.event.fireLogErrorEvent(messageText);
									this.event.fireLogLocalErrorEvent(messageText);
								}
								else
								{
									this.buildLocalCopy();

									this.runLocalCopy(false);
								}
							}

							if (this.treeBuilderThread != null)
							{
								this.treeBuilderThread.join();
							}

							// A remote read that didn't finish becomes an IOException, which the
							// catch below logs only as a warning.
							if (!remoteReadDone && !this.cancelled)
							{
								throw new IOException(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", obcRes.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), obcRes.getMessage("BS_FAILED")));
							}

							try
							{
								BackupLogger.debug("UploadMSExchangeCmd", "BackupSetChangeFile");
								// The change file must be open while the trees are compared and
								// the changes dispatched, and it is closed even if either step
								// fails.
								this.changeFile.open();
								uploadChanges();
								dispatchUpload();
							}
							finally
							{
								this.changeFile.close();
							}
						}
					}
					catch (IOException ex)
					{
						event.fireLogWarnEvent(ex.getMessage());
					}
					catch (Exception ex)
					{
						event.fireLogErrorEvent(obcRes.getMessage(ex.getMessage()));
					}
				}
			}
			else
			{
				new Sleeper().pause(1000L);
				this.event.fireInterruptedByRunning("");
			}
		}
		finally
		{
			// Runs on every exit, including the early cancelled return and the
			// interrupted-by-running branch. It closes whichever trees were built and deletes the
			// work directory.
			this.finished = true;

			if (this.fileTree != null)
			{
				this.fileTree.close();
			}

			if (this.remoteTree != null)
			{
				this.remoteTree.close();
			}

			if (this.localTreeBuilder != null)
			{
				this.localTreeBuilder.close();
			}

			if (this.workDir.exists())
			{
				FileUtil.delete(this.workDir);
			}
		}
	}

	/**
	 * Only does anything for the DATABASE backup type, and only when the constructor created a
	 * database command.
	 */
	private final void prepareDatabase()
	{
		if (this.cancelled)
		{
			return;
		}

		if (!"DATABASE".equals(this.backupType))
		{
			return;
		}

		if (this.exchangeDbCmd != null)
		{
			this.exchangeDbCmd.backup(0L);
		}
	}

	/**
	 * The node is set up before the cancel check. After a cancel, remoteTree is built but no
	 * builder thread starts, so doBackup skips the join. Because the run is cancelled, the false
	 * remoteReadDone is not treated as a failure.
	 */
	private final void buildRemoteTree() throws IOException
	{
		FileSource source = FileSetNode.openSource(this.rootDir);

		remoteTree = new FileSetNode(source, "ROOT", this.event);
		
		this.remoteTree.init();
		
		RemoteTreeBuilder runBackup = new RemoteTreeBuilder(this);

		if (this.cancelled)
		{
			return;
		}

		this.treeBuilderThread = new Thread(runBackup, "Remote Tree Builder");
		this.treeBuilderThread.start();
	}

	/**
	 * Loads the local tree from rootDir, then replaces it with the result of applyFilter for this
	 * set at the backup time. fileTree must be set before runLocalCopy compares against it.
	 */
	private final void buildLocalTree() throws IOException
	{
		if (this.cancelled)
		{
			return;
		}

		FileSource source = FolderFileSet.createSource(this.rootDir);
		this.fileTree = new FileTree(source, appContext, this.event);
		this.fileTree.load();
		this.fileTree = this.fileTree.applyFilter(this.backupSet, this.event, this.backupTimeMillis);
	}

	/**
	 * Writes the differences between the remote and local trees into the change file. It then
	 * frees both trees and asks the JVM to collect garbage before the upload starts.
	 */
	private final void uploadChanges() throws IOException
	{
		if (this.cancelled)
		{
			return;
		}

		this.changeFile.compareTrees(this.remoteTree, this.fileTree);
		this.fileTree.release();
		this.remoteTree.clear();
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * The dispatcher runs on its own named thread while the backup task runs on this one, and both
	 * hold the same throttle queue. The method waits half a second after starting the dispatcher
	 * and returns only when the dispatcher thread ends.
	 */
	private final void dispatchUpload() throws InterruptedException
	{
		if (this.cancelled)
		{
			return;
		}

		Thread dispatchThread = new Thread(this.dispatcher, new StringBuffer().append("MSExchange BackupSet Dispatcher:").append(" '").append(this.backupSet.getName()).append("'").toString());

		dispatchThread.start();
		Thread.sleep(500L);
		this.backupTask.run();
		dispatchThread.join();
	}

	/**
	 * Called by run before doBackup, so the monitors exist for the whole run; finish closes them.
	 */
	private final void startMonitors()
	{
		this.running = true;
		this.logMonitor = new FileIndexer(this.backupSet.getId(), this.backupTime, this.appContext);

		this.logMonitor.open();
		
		if (this.localCopyEnabled)
		{
			this.fileWatcher = new ExtraFileIndexer(this.backupSet.getId(), this.backupTime, this.appContext);

			this.fileWatcher.startLogging();
		}
	}

	/**
	 * Runs last in run's finally block, so logLevel has already been set by logEndStatus. A failed
	 * pipe send only prints its stack trace and doesn't stop the completed event.
	 */
	private final void finish()
	{
		this.running = false;

		if (this.logMonitor != null)
		{
			this.logMonitor.close();
		}
		
		if (this.fileWatcher != null)
		{
			this.fileWatcher.close();
		}

		try
		{
			if (windowsUtil != null)
			{
				// The pipe path is the message pipe slot path plus the name of the canonical home
				// directory.
				StringBuffer sbMessagePipeFilePath = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath());
				String receiverName = this.appContext.getHomeDir().getCanonicalFile().getName();
				sbMessagePipeFilePath.append(File.separator).append(receiverName);

				windowsUtil.sendPipe(sbMessagePipeFilePath.toString(), this.obcRes.getMessage("BS_FINISH_BACKUP", this.backupSet.getName()));
			}
		}
		catch (IOException ex1)
		{
			ex1.printStackTrace();
		}

		this.event.fireCompletedEvent(this.logLevel);
		this.event.removeListener(this.backupSetListener);
	}

	/**
	 * Reports the end of the backup to the server with the task's status and the next counter
	 * value. The last backup time is updated and the config saved only when that succeeds; the
	 * local end event fires either way.
	 */
	private final void endBackup()
	{
		String errMsg;
		BaseXmlCodec config = appContext.getProfile();
		String server = config.getServerHost();
		String email = config.getLoginName();
		String logMessage = this.backupTask.getStatus();
		String id = this.backupSet.getId();

		try
		{
			EndBackupRequest endRef = new EndBackupRequest(server, email, id, this.backupTime, this.statusInfo.nextValue(), logMessage, this.appContext);
			
			endRef.send(event);
			
			this.backupSet.setLastBackupTime(System.currentTimeMillis());
			saveConfig(appContext);
		}
		catch (Exception ex)
		{
			errMsg = new StringBuffer().append("[UploadMSExchangeCmd.doEndBackup]: ").append("Error logging end to server.").append(" Exception = ").append("'").append(ex.getMessage()).append("'").toString();

			event.fireLogErrorEvent(ex.getMessage());
		}

		event.fireLogEndLocalEvent(logMessage);
	}

	/**
	 * Compares the localized status with the localized error and success messages. Error sets
	 * [erro]; success keeps the current level; anything else, including a warning or a stop, sets
	 * [warn].
	 */
	private final void logEndStatus(String logMessage)
	{
		if (this.obcRes.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(logMessage))
		{
			this.logLevel = "[erro]";

			this.event.fireLogErrorEvent(logMessage);
		}
		else if (this.obcRes.getMessage("BS_STOP_SUCCESS").equals(logMessage))
		{
			this.event.fireLogInfoEvent(logMessage);
		}
		else
		{
			this.logLevel = "[warn]";

			this.event.fireLogWarnEvent(logMessage);
		}

		BackupLogEvent evt = new BackupLogEvent();

		evt.message = logMessage;
		evt.detail = "";
		evt.progress = 100;
		this.event.fireLogBackupEvent(evt);
	}

	/**
	 * Returns true when the file's first line is UPLOAD. It returns false for any other first
	 * line, including an empty file, and for a failure while reading.
	 */
	public final boolean isRunningFile(File running)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(running));

			try
			{
				if (!"UPLOAD".equals(reader.readLine()))
				{
					return false;
				}

				return true;
			}
			catch (Exception ex)
			{
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}

			return false;
		}
		catch (IOException ex1)
		{
		}
		return true;
	}

	/**
	 * Loads the extra local tree from rootDir, then replaces it with the tree built against the
	 * set's local copy path. The begin, reading and complete steps are each reported to the info,
	 * local and server logs, reusing one BackupLogEvent.
	 */
	private final void buildLocalCopy() throws IOException, InterruptedException
	{
		if (this.cancelled)
		{
			return;
		}

		String messageText = this.obcRes.getMessage("BS_EXTRA_LOCAL_BEGIN");

		this.event.fireLogInfoEvent(messageText);

		BackupLogEvent evt = new BackupLogEvent();

		evt.message = messageText;
		evt.detail = "";
		evt.progress = -1;
		this.event.fireLogBackupEvent(evt);
		this.event.fireLogLocalInfoEvent(messageText);
		this.event.fireLogServerInfoEvent(messageText);

		FileSource source = ExtraLocalFileTree.createSource(this.rootDir);
		this.localTreeBuilder = new ExtraLocalFileTree(source, this.event);
		this.localTreeBuilder.load();

		messageText = this.obcRes.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");

		this.event.fireLogInfoEvent(messageText);
		this.event.fireLogLocalInfoEvent(messageText);

		evt.message = messageText;
		evt.detail = "";
		evt.progress = -1;
		this.event.fireLogBackupEvent(evt);
		this.event.fireLogServerInfoEvent(messageText);

		String localRoot = this.backupSet.getLocalCopyPath(this.appContext);

		this.localTreeBuilder = ((ExtraLocalFileTree) this.localTreeBuilder.build(this.backupSet, localRoot));

		messageText = this.obcRes.getMessage("BS_GENERAL_MSG", messageText, this.obcRes.getMessage("BS_COMPLETE"));

		this.event.fireLogInfoEvent(messageText);
		this.event.fireLogLocalInfoEvent(messageText);

		evt.message = messageText;
		evt.detail = "";
		evt.progress = -1;
		this.event.fireLogBackupEvent(evt);
		this.event.fireLogServerInfoEvent(messageText);
	}

	/**
	 * Needs both localTreeBuilder and fileTree built first. The handler compares them, the local
	 * tree is freed and the files are copied. Retention then removes expired jobs under the local
	 * copy path. The handler is closed even on failure.
	 */
	private final void runLocalCopy(boolean isSkipOffsite) throws IOException, InterruptedException
	{
		if (this.cancelled)
		{
			return;
		}

		this.uploadTask = new DatabaseBackupSetHandler(this.backupSet, this.event, this.backupType, this.backupSet.getExtraLocalSettings().getOptions(), this.localCopyEnabled);
		this.uploadTask.open();

		try
		{
			this.uploadTask.compareTrees(this.localTreeBuilder, this.fileTree);
			this.localTreeBuilder.release();

			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			runLocalProcess(isSkipOffsite);

			String localRoot = this.backupSet.getLocalCopyPath(this.appContext);
			RetentionPolicyRemover retention = new RetentionPolicyRemover(this.appContext, this.backupSet, new File(localRoot), this.event);

			retention.removeExpiredJobs();

			String messageText = this.obcRes.getMessage("BS_EXTRA_LOCAL_END");

			this.event.fireLogInfoEvent(messageText);
			this.event.fireLogLocalInfoEvent(messageText);

			BackupLogEvent evt = new BackupLogEvent();

			evt.message = messageText;
			evt.detail = "";
			evt.progress = -1;
			this.event.fireLogBackupEvent(evt);
			this.event.fireLogServerInfoEvent(messageText);
		}
		finally
		{
			this.uploadTask.close();
		}
	}

	/**
	 * Removes an old entry named after the set id in the destination and creates the local copy
	 * root. It then loads the encryption keys from the stored password and encryption key and runs
	 * the local backup with them.
	 */
	private final void runLocalProcess(boolean isSkipOffsite) throws IOException, InterruptedException
	{
		File oldRunningFile = new File(this.backupSet.getExtraLocalSettings().getDestination(), this.backupSet.getId());

		if (FileUtil.exists(oldRunningFile))
		{
			FileUtil.delete(oldRunningFile);
		}

		String localRoot = this.backupSet.getLocalCopyPath(this.appContext);
		File bsetRoot = new File(localRoot);

		long maxWaitMs = 1500L;
		int totalSets = this.uploadTask.getNewFileCount() + this.uploadTask.getUpdatedFileCount() + this.uploadTask.getDeletedFileCount() + this.uploadTask.getMovedFileCount();

		long maxInterruptedWaitMs = this.uploadTask.getEstimatedWaitTime() + totalSets * maxWaitMs;

		if (!FileUtil.exists(bsetRoot))
		{
			FileUtil.mkdirs(bsetRoot, true);
		}

		ConfigStore config = this.appContext.getConfigStore();
		String password = config.getPassword();
		String passphrase = config.getEncryptionKey();
		EncryptionKeys localCopyKey = new EncryptionKeys(password, passphrase, this.appContext);

		localCopyKey.load();

		try
		{
			this.localUploader = new LocalBackupProcessor(this.appContext, this.backupSet, this.backupTime, localRoot, this.event, localCopyKey.getKey(), localCopyKey.getAlgorithm(), this.localRoot, true);

			this.localUploader.runBackup(this.uploadTask, isSkipOffsite);

			// After the copy, the running path is created as a directory if it is missing, and the
			// set info is saved under the local copy root.
			File runningFile = BackupPathUtil.getRunningFile(localRoot, this.backupSet.getId(), this.backupTime);

			if (!FileUtil.exists(runningFile))
			{
				FileUtil.mkdirs(runningFile, true);
			}

			BackupSetInfoStore.save(this.backupSet, localRoot);
		}
		catch (Throwable th)
		{
			throw th;
		}
	}

	/**
	 * Static accessors give other classes of the package read and write access to an instance's
	 * private state.
	 */
	static final BackupSetInfo getBackupSet(MSExchangeUploadCmd driver)
	{
		return driver.backupSet;
	}

	static final BackupSetEvent getEvent(MSExchangeUploadCmd driver)
	{
		return driver.event;
	}

	static final boolean isCancelled(MSExchangeUploadCmd driver)
	{
		return driver.cancelled;
	}

	static final Sleeper getPauseLock(MSExchangeUploadCmd driver)
	{
		return driver.pauseLock;
	}

	static final boolean isFinished(MSExchangeUploadCmd driver)
	{
		return driver.finished;
	}

	static final boolean isRunning(MSExchangeUploadCmd driver)
	{
		return driver.running;
	}

	static final FileIndexer getLogMonitor(MSExchangeUploadCmd driver)
	{
		return driver.logMonitor;
	}

	static final ExchangeBackupTask getBackupTask(MSExchangeUploadCmd driver)
	{
		return driver.backupTask;
	}

	static final AppContext getAppContext(MSExchangeUploadCmd driver)
	{
		return driver.appContext;
	}

	static final String getBackupTime(MSExchangeUploadCmd driver)
	{
		return driver.backupTime;
	}

	static final Sleeper getSleepLock(MSExchangeUploadCmd driver)
	{
		return driver.sleepLock;
	}

	static final ObcRes getObcRes(MSExchangeUploadCmd driver)
	{
		return driver.obcRes;
	}

	static final boolean setCancelled(MSExchangeUploadCmd driver, boolean b)
	{
		return driver.cancelled = b;
	}

	static final ExtraFileIndexer getFileWatcher(MSExchangeUploadCmd driver)
	{
		return driver.fileWatcher;
	}

	static final Counter getStatusInfo(MSExchangeUploadCmd driver)
	{
		return driver.statusInfo;
	}

	static final FileSetNode getRemoteTree(MSExchangeUploadCmd driver)
	{
		return driver.remoteTree;
	}
	
	/**
	 * doBackup reads this flag only after joining the tree builder thread.
	 */
	static final boolean setRemoteReadDone(MSExchangeUploadCmd driver, boolean b)
	{
		return driver.remoteReadDone = b;
	}
}
