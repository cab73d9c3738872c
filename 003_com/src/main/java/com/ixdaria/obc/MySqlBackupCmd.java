/*
 * Runs one MySQL backup job from start to end on the calling thread. The constructor connects the
 * parts: runner and dispatcher share workQueue and stats, and scheduler records the timestamp. run
 * starts the loggers, calls runMySqlBackup, then always writes the end record, reports the result
 * and stops the loggers. runMySqlBackup checks the preconditions, then does either a local copy on
 * its own or a remote tree build alongside the local one, followed by comparison and upload. Every
 * step returns early once stopped is set, and the package-level static accessors expose running,
 * stopped and remoteDone to helper classes.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * Runs the backup job of a MySQL backup set.
 */
public class MySqlBackupCmd extends BackupTask
{
	// --Members---------------------------------------------
	private static String jobType = "UPLOAD";

	private String logPrefix = "[info]";

	/**
	 * running is true from startLogging until finishBackup. stopped is checked at the start of
	 * each step, so setting it makes the remaining steps return without work.
	 */
	private boolean running = false, stopped = false;

	/**
	 * remoteDone changes only through setRemoteDone. If it is still false after the remote builder
	 * thread has been joined and the job was not stopped, the offsite branch throws an
	 * IOException.
	 */
	private boolean remoteDone = false;

	private RemoteFileTree remoteTree;

	private MysqlBackupScanner localTree;

	private LocalFileTree localFileTree;

	private DatabaseSetEvent fileTree;

	private BlockDispatcher dispatcher;

	private RequestGenerator runner;

	private BackupSet backupSet;

	private BackupIpcThread backupSetTask;

	/**
	 * tempDir may hold leftover error or warning marker files and is deleted when the run ends.
	 * destDir holds the index files for the trees and falls back to the work directory.
	 */
	private File tempDir, destDir;

	private String timestampText, backupSetName;

	private long timestampMillis;

	private EventListener eventListener;

	private TimedLatch sleeper;

	private SequenceCounter stats;

	private EventPipe workQueue;

	private TimestampRecorder scheduler;

	private Thread remoteThread;

	private BackupLogger logger;

	private boolean localCopyEnabled = false;

	private DatabaseBackupTask2 copier;

	private BackupToLocalLogger localLogger = null;

	private Uploader uploader = null;

	private String encryptionKey = null;

	// --Constructor-----------------------------------------
	public MySqlBackupCmd(BackupContext context, String backupSetId, String timestampText, String backupSetName, BackupSetEvent event, String encryptionKey) throws BackupException
	{
		this(context, backupSetId, timestampText, backupSetName, event, encryptionKey, false);
	}

	public MySqlBackupCmd(BackupContext context, String backupSetId, String timestampText, String backupSetName, BackupSetEvent event, String encryptionKey, boolean debugEnabled) throws BackupException
	{
		super(context, event);
		// The listener is added to the event in the constructor and removed at the end of
		// finishBackup.
		this.eventListener = new MySqlBackupEventListener(this);
		this.running = false;
		this.stopped = false;
		this.sleeper = new TimedLatch();
		this.workQueue = new BoundedTaskQueue(1);

		// The backup set is looked up first, because the rest of the constructor reads its paths,
		// credentials and settings.
		backupSet = context.getDestination().getBackupSet(backupSetId);

		this.timestampText = timestampText;
		Date date = DateUtil.parse(timestampText, "yyyy-MM-dd-HH-mm-ss");
		// If the text does not parse, the current time is used instead, so timestampMillis may not
		// match timestampText.
		this.timestampMillis = (date == null ? System.currentTimeMillis() : date.getTime());
		this.backupSetName = backupSetName;
		this.stats = new SequenceCounter();
		this.fileTree = new DatabaseSetEvent(backupSet, event, backupSetName);
		// runner and dispatcher are given the same workQueue, which connects the upload work to
		// the dispatcher thread started in runDispatcher.
		this.runner = new BackupSetUploadTask(fileTree, event, backupSet, timestampText, workQueue, stats, context, encryptionKey);
		this.dispatcher = new BlockDispatcher(event, workQueue);

		// The timestamp file is named after the set id and sits in the set's home path.
		File timestampFile = new File(backupSet.getHomePath(), backupSet.getId());
		String userId = backupSet.getUserId();
		String authCode = backupSet.getAuthCode();
		String server = backupSet.getServer();
		this.scheduler = new TimestampRecorder(userId, authCode, server, timestampFile.getAbsolutePath(), timestampMillis, backupSet, event);

		event.addListener(eventListener);

		this.tempDir = getIpcFile(context, backupSet, timestampText);

		// get destination dir.
		this.destDir = backupSet.getDestinationDir();

		// fall back to the work directory if the destination is not usable.
		if (!backupSet.isDirValid(destDir))
		{
			destDir = backupSet.getWorkDir();
		}

		this.encryptionKey = encryptionKey;

		// A local copy needs both the global permission and the set's own local setting.
		this.localCopyEnabled = BackupContext.getDefault().isLocalCopyAllowed() && backupSet.getLocalCopySettings().isLocalEnabled();

		// The IPC thread is only created here. It is started after the checks in runMySqlBackup
		// and asked to stop in that method's finally block.
		this.backupSetTask = new BackupIpcThread(backupSet.getWorkDir(), event, jobType, "[Thread][BackupIpcThread]");
	}

	public final void run()
	{
		// The loggers start before the try, so failures are logged too. Order in finally: the end
		// record uses runner's stop status, fireCompletion sets logPrefix, and finishBackup fires
		// completion with that prefix.
		startLogging();

		try
		{
			runMySqlBackup();
		}
		catch (Throwable throwable)
		{
			// Any throwable, errors included, is reported as a log error and not rethrown, so the
			// finally steps always run.
			event.fireLogErrorEvent(throwable.getMessage());
		}
		finally
		{
			saveBackupSetInfo();
			fireCompletion(messages.getMessage(runner.getStopStatus()));
			finishBackup();
		}
	}

	/**
	 * Run the MySQL backup.
	 */
	private final void runMySqlBackup() throws Exception
	{
		enableBackupPrivilege2(backupSet);
		// lower priority
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try
		{
			if (stopped) { return; }

			// check if another backup session is running.
			if (backupSetTask.isRunningHeld() && jobType.equals(backupSetTask.readRunningTag()))
			{
				TimedLatch sleeper = new TimedLatch();
				sleeper.await(1000L);

				event.fireInterruptedByRunning("");
				return;
			}

			File error = new File(tempDir, "error");
			File warning = new File(tempDir, "warning");

			// A leftover warning or error marker sets the matching stop status, then the marker
			// and the whole temp directory are removed.
			if (warning.exists())
			{
				runner.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
				warning.delete();
				if (tempDir.exists()) FileUtil.deleteAll(tempDir);
			}

			if (error.exists())
			{
				runner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
				error.delete();
				if (tempDir.exists()) FileUtil.deleteAll(tempDir);
			}

			// In headless mode without JVM royalty, the job ends here with a warning status and no
			// backup is done.
			if (!this.context.getDestination().hasJvmRoyalty() && SystemEnvironment.IS_HEADLESS)
			{
				event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
				
				runner.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
				return;
			}

			// This exception is thrown outside the inner try, so it reaches run's catch and is
			// logged as an error.
			if (!this.context.getDestination().isMySqlModuleEnabled())
			{
				throw new Exception(messages.getMessage("BS_MYSQL_MODULE_NOT_ENABLED"));
			}

			backupSetTask.start();

			// The timestamp is recorded before any tree is built, and only if the job is not
			// stopped.
			applyTimestamp();

			try
			{
				// With verify-after set, only the local copy runs: no remote tree, no comparison
				// and no dispatcher. runLocalCopy(true) passes isDummy to the uploader.
				// buildLocalTree must come before runLocalCopy, because the copy compares
				// localFileTree with localTree.
				if (localCopyEnabled && backupSet.getLocalCopySettings().isVerifyAfter())
				{
					// check the path is valid
					if (!LocalBackupSettings.isValidPath(backupSet.getLocalCopySettings().getPath()))
					{
						String msg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getPath());
						event.fireLogErrorEvent(msg);
						event.fireLogLocalErrorEvent(msg);
					}
					else
					{
						IdMapping.debug("UploadMySQLCmd", "Skip offsite backup");

						// build tree only
						buildLocalTree();
						readLocalFiles();

						runLocalCopy(true);
					}

				}
				else
				{
					IdMapping.debug("UploadMySQLCmd", "With offsite backup");
					// start the thread for building remote file tree.
					startRemoteTreeBuild();
					buildLocalTree();

					// The local copy runs before the remote thread is joined, and an IOException
					// from it only logs a warning, so the offsite upload still goes ahead.
					if (localCopyEnabled)
					{
						IdMapping.debug("UploadMySQLCmd", "Local Copy Enable");
						// check the path is valid
						if (!LocalBackupSettings.isValidPath(backupSet.getLocalCopySettings().getPath()))
						{
							String msg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getPath());
							event.fireLogErrorEvent(msg);
							event.fireLogLocalErrorEvent(msg);
						}
						else
						{
							// read local file.
							readLocalFiles();

							try
							{
								runLocalCopy(false);
							}
							catch (java.io.IOException e)
							{
								event.fireLogWarnEvent(e.getMessage());
							}
						}
					}

					// wait for the remote tree to be completed.
					if (remoteThread != null) remoteThread.join();

					if (!remoteDone)
					{
						if (!this.stopped) { throw new java.io.IOException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), messages.getMessage("BS_FAILED"))); }
					}

					// get the backup set files to upload
					try
					{
						IdMapping.debug("UploadMySQLCmd", "BackupSetChangeFile");
						// begin and end bracket the comparison and dispatch, and end runs even
						// when either one throws.
						fileTree.begin();

						// compare and release both trees to reduce memory usage.
						releaseTrees();

						// start the dispatcher thread.
						runDispatcher();
					}
					finally
					{
						fileTree.end();
					}

				}
			}
			catch (java.io.IOException e)
			{
				event.fireLogWarnEvent(e.getMessage());
			}
			catch (Exception e)
			{
				event.fireLogErrorEvent(e.getMessage());
			}
		}
		finally
		{
			// Cleanup runs on every exit path, early returns included. Each tree is released only
			// if it was created, and the temp directory is removed last.
			backupSetTask.requestStop();

			if (localTree != null) localTree.dispose();
			// The remote tree builder must finish before its tree is released.
			if (remoteThread != null) remoteThread.join();
			if (remoteTree != null) remoteTree.release();
			if (localFileTree != null) localFileTree.dispose();

			if (tempDir.exists()) FileUtil.deleteAll(tempDir);
		}
	}

	/**
	 * Apply the timestamp to the backup.
	 */
	private final void applyTimestamp()
	{
		if (stopped) { return; }

		scheduler.record(timestampMillis);
	}

	/**
	 * Start building the remote file tree in a background thread.
	 */
	private final void startRemoteTreeBuild() throws java.io.IOException
	{
		if (stopped) { return; }

		SftIndexFile sftIndexFile = RemoteFileTree.createFileTable(destDir);
		this.remoteTree = new RemoteFileTree(sftIndexFile, "ROOT", event);
		this.remoteTree.flush();

		RemoteFileDownloader3 runnable = new RemoteFileDownloader3(this);

		// stopped is checked again just before the thread starts, so a stop during setup does not
		// start a builder thread.
		if (stopped) { return; }

		this.remoteThread = new Thread(runnable, "Remote Tree Builder");
		this.remoteThread.start();
	}

	/**
	 * Start to build the local file tree for uploading backup set files.
	 */
	private final void buildLocalTree() throws java.io.IOException
	{
		if (stopped) { return; }

		SftIndexFile sftIndexFile = DirectoryList.createTree(destDir);
		this.localTree = new MysqlBackupScanner(sftIndexFile, context, event);
		this.localTree.initialize();

		// scan returns the tree that replaces the scanner held in localTree.
		this.localTree = this.localTree.scan(backupSet, timestampMillis);
	}

	/**
	 * Compare the remote and local trees, then release them to reduce used memory.
	 */
	private final void releaseTrees() throws java.io.IOException
	{
		if (stopped) { return; }

		// Once the comparison is done, both trees are emptied and the garbage collector is asked
		// to run three times. These calls only request collection and do not force it.
		fileTree.compareTrees(remoteTree, localTree);
		localTree.clear();
		remoteTree.close();

		// request garbage collection
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Run the dispatcher.
	 */
	private final void runDispatcher() throws InterruptedException
	{
		if (stopped) { return; }

		// The dispatcher thread is started and runner runs on the current thread after a 500 ms
		// pause. The join keeps this method from returning until the dispatcher has finished.
		Thread dispatcherThread = new Thread(dispatcher, "MySQL BackupSet Dispatcher: '" + backupSet.getName() + "'");

		dispatcherThread.start();
		Thread.sleep(500);

		runner.run();
		dispatcherThread.join();
	}

	/**
	 * Start the backup loggers.
	 */
	private final void startLogging()
	{
		this.running = true;

		logger = new BackupLogger(backupSet.getId(), timestampText, this.context);
		logger.startLoggerThread();

		if (localCopyEnabled)
		{
			localLogger = new BackupToLocalLogger(backupSet, timestampText, context);
			localLogger.startLocalLogger();
		}
	}

	/**
	 * Finished the backup operation.
	 */
	private final void finishBackup()
	{
		this.running = false;

		if (logger != null) logger.stopLoggerThread();
		if (localLogger != null) localLogger.stopLoggerThread();

		try
		{
			// When available, a finish message goes to a pipe whose path is the slot path plus the
			// home directory's name. IO failures are printed and do not stop completion.
			if (windowsUtil != null)
			{
				String path = windowsUtil.getMessagePipeSlotPath() + java.io.File.separator + context.getHomeDir().getCanonicalFile().getName();

				StringBuffer msg = new StringBuffer();
				msg.append(messages.getMessage("BS_FINISH_BACKUP", backupSet.getName()));
				windowsUtil.sendPipe(path, msg.toString());
			}
		}
		catch (java.io.IOException exp)
		{
			exp.printStackTrace();
		}

		// logPrefix is "[info]" unless fireCompletion has already changed it, so fireCompletion
		// must run first.
		event.fireCompletedEvent(logPrefix);
		event.removeListener(eventListener);
	}

	/**
	 * Write the end entry of the backup and update the backup set.
	 */
	private final void saveBackupSetInfo()
	{
		BackupDestination destination = context.getDestination();
		String destinationType = destination.getDestinationType();
		String userName = destination.getUserName();

		// Write the end entry in the backup log.
		String stopStatus = runner.getStopStatus();
		String backupSetId = backupSet.getId();

		try
		{
			// Failures while writing the end record or updating the set are logged. The local end
			// event fires in every case.
			EndBackupRecord entry = new EndBackupRecord(destinationType, userName, backupSetId, timestampText, stats.nextValue(), stopStatus, context);
			entry.write(event);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			initBackupSetFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(stopStatus);
	}

	/**
	 * Fire the completion of the backup job.
	 */
	private final void fireCompletion(String stopStatus)
	{
		// The status is compared as localized message text. For example, the warning status
		// matches neither the error message nor the success message, so it sets "[warn]" and logs
		// a warning. Success keeps "[info]". The summary entry always uses index 100.
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(stopStatus))
		{
			logPrefix = "[erro]";
			event.fireLogErrorEvent(stopStatus);
		}
		else if (messages.getMessage("BS_STOP_SUCCESS").equals(stopStatus))
		{
			event.fireLogInfoEvent(stopStatus);
		}
		else
		{
			logPrefix = "[warn]";
			event.fireLogWarnEvent(stopStatus);
		}

		KeyValueEntry entry = new KeyValueEntry();
		entry.key = stopStatus;
		entry.value = "";
		entry.index = 100;
		event.fireLogBackupEvent(entry);
	}

	/**
	 * Read local files to compare with the backup destination
	 */
	private final void readLocalFiles() throws java.io.IOException, InterruptedException
	{
		if (stopped) { return; }

		KeyValueEntry entry;
		String msg;

		msg = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		event.fireLogInfoEvent(msg);
		// Each progress message goes to the info, local, backup and server logs. The same entry
		// object is reused and only its key changes.
		entry = new KeyValueEntry();
		entry.key = msg;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);

		// Write the start log entry for local copy.
		event.fireLogLocalInfoEvent(msg);

		// Write the start log entry for local copy for
		// server log
		event.fireLogServerInfoEvent(msg);

		SftIndexFile sftIndexFile = LocalFileTree.createTree(destDir);
		localFileTree = new LocalFileTree(sftIndexFile, event);
		localFileTree.initialize();

		msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		entry.key = msg;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);
		event.fireLogServerInfoEvent(msg);

		String path = backupSet.getLocalPath(context);
		// readFiles returns the tree that is kept. The cast assumes it is a LocalFileTree.
		localFileTree = (LocalFileTree) localFileTree.readFiles(backupSet, path);

		// The closing message joins the reading message with the completion text.
		msg = messages.getMessage("BS_GENERAL_MSG", msg, messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		entry.key = msg;
		entry.value = "";
		entry.index = -1;
		event.fireLogBackupEvent(entry);
		event.fireLogServerInfoEvent(msg);

	}

	/**
	 * Run the local copy
	 */
	private final void runLocalCopy(boolean isDummy) throws java.io.IOException, InterruptedException
	{
		if (stopped) { return; }

		// start local copy.
		copier = new DatabaseBackupTask2(backupSet, event, backupSetName, backupSet.getLocalCopySettings().isDeleteOld(), localCopyEnabled);
		// begin and end bracket the whole local copy, and end runs even on the early stop return
		// before retention.
		copier.begin();

		try
		{
			// localFileTree is emptied right after the comparison to reduce memory use, so nothing
			// later in the copy can read it.
			copier.compareTrees(localFileTree, localTree);
			localFileTree.clear();

			// request garbage collection
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			// start the upload process.
			runLocalUpload(isDummy);

			// run the retention
			String path = backupSet.getLocalPath(context);
			LocalFinalizer removal = new LocalFinalizer(context, backupSet, new File(path), event);
			if (stopped) { return; }
			removal.applyRetentionPolicy();

			String msg = messages.getMessage("BS_EXTRA_LOCAL_END");
			event.fireLogInfoEvent(msg);

			// Write the end log entry for local copy.
			event.fireLogLocalInfoEvent(msg);
			KeyValueEntry entry = new KeyValueEntry();
			entry.key = msg;
			entry.value = "";
			entry.index = -1;
			event.fireLogBackupEvent(entry);

			// Write the end log entry for local copy for
			// server log
			event.fireLogServerInfoEvent(msg);
		}
		finally
		{
			copier.end();
		}
	}

	private final void runLocalUpload(boolean isDummy) throws java.io.IOException, InterruptedException
	{
		// Any old directory named after the set id under the local copy path is removed first. The
		// local destination is created if it is missing.
		File dataList = new File(backupSet.getLocalCopySettings().getPath(), backupSet.getId());

		// delete the directory if it exists
		if (FileUtil.exists(dataList))
		{
			FileUtil.deleteAll(dataList);
		}

		String localPath = backupSet.getLocalPath(context);
		File localPathFile = new File(localPath);
		// check if the local destination path exists
		if (!FileUtil.exists(localPathFile))
		{
			// create the local destination path
			FileUtil.makeDirs(localPathFile, true);
		}

		RemoteFileEntry destination = context.getRemoteFileEntry();
		String type = destination.getType();
		String server = destination.getServer();

		FileSetResolver resolver = new FileSetResolver(type, server, context);
		// The included and excluded paths for the upload come from this resolver, so it must
		// resolve before the uploader is built.
		resolver.resolve(event);

		if (stopped) { return; }

		uploader = new Uploader(context, backupSet, timestampText, localPath, event, resolver.getIncludedPaths(), resolver.getExcludedPaths(), encryptionKey, true);
		uploader.upload(copier, isDummy);

		// save the BackupSet info
		java.io.File indexFile2 = IndexFileLocator.getIndexDir(localPath, backupSet.getId(), this.timestampText);
		if (!FileUtil.exists(indexFile2))
		{
			FileUtil.makeDirs(indexFile2, true);
		}
		BackupSetStorage.saveSetInfo(backupSet, localPath);
	}

	// --Accessors-------------------------------------------
	static final boolean isRunning(MySqlBackupCmd cmd)
	{
		return cmd.running;
	}

	static final BackupLogger getLogger(MySqlBackupCmd cmd)
	{
		return cmd.logger;
	}

	static final RequestGenerator getRunner(MySqlBackupCmd cmd)
	{
		return cmd.runner;
	}

	static final BackupSet getBackupSet(MySqlBackupCmd cmd)
	{
		return cmd.backupSet;
	}

	static final String getTimestampText(MySqlBackupCmd cmd)
	{
		return cmd.timestampText;
	}

	static final TimedLatch getSleeper(MySqlBackupCmd cmd)
	{
		return cmd.sleeper;
	}

	static final boolean setStopped(MySqlBackupCmd cmd, boolean stopped)
	{
		cmd.stopped = stopped;
		return stopped;
	}

	static final BackupToLocalLogger getLocalLogger(MySqlBackupCmd cmd)
	{
		return cmd.localLogger;
	}

	static final boolean isStopped(MySqlBackupCmd cmd)
	{
		return cmd.stopped;
	}

	static final SequenceCounter getStats(MySqlBackupCmd cmd)
	{
		return cmd.stats;
	}

	static final RemoteFileTree getRemoteTree(MySqlBackupCmd cmd)
	{
		return cmd.remoteTree;
	}

	static final boolean setRemoteDone(MySqlBackupCmd cmd, boolean remoteDone)
	{
		cmd.remoteDone = remoteDone;
		return remoteDone;
	}

}
