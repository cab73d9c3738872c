/*
 * Runs one local backup of a backup set and reports its outcome through the task's event object.
 * The constructor looks up the set, turns the backup time string into a start time, and builds the
 * two logger threads, the local target path, the spool folder, the report writer and the Uploader
 * that holds the stop status. run() drives the backup. runBackup() logs the start, runs the
 * pre-commands and the image task, then scans, reads, builds change lists, writes the report and
 * processes a local session. The cancelled flag, set through setCancelled, is checked as each step
 * begins.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class BackupSetRunner3 extends BackupTask {
	private EventListener listener;
	/**
	 * Volatile because setCancelled may flip it from another thread. Each step checks it only on
	 * entry, so a step already under way runs to its end.
	 */
	private volatile boolean cancelled = false;
	private BackupSet backupSet;
	private String timestamp, sourceName;
	private Uploader backupStatus;
	private long startTime, nextCheckTime;
	private BareMetalPaths progressTracker;
	private String localPath;
	private String completionTag;
	private String stopStatusKey;
	private File spoolDir;
	private BaremetalScanner spoolTask;
	private LocalFileTree readerTask;
	private SeedLoadLogger fileCollector;
	private BackupToLocalLogger dataCollector;
	private LocalBackupSetTask reportWriter;
	private File dataDir;

	/**
	 * The backup time must match "yyyy-MM-dd-HH-mm-ss". If it cannot be parsed, startTime falls
	 * back to the current clock, and the raw string is still used to name folders and loggers.
	 */
	public BackupSetRunner3(BackupContext context, String requestSetId, String backupTimeStr,
			String sourceName, String localPath, BackupSetEvent obcEvent) throws IOException {
		super(context, obcEvent);
		this.listener = new BackupLogEventAdapter(this);
		this.fileCollector = null;
		this.completionTag = "[info]";
		this.stopStatusKey = "BS_STOP_SUCCESS";
		this.dataCollector = null;
		this.backupSet = context.getBackupSetManager().getBackupSet(requestSetId);
		backupSet.setBaseDir(localPath);
		this.timestamp = backupTimeStr;
		this.sourceName = sourceName;
		Date dateTime = DateUtil.parseDate(backupTimeStr, "yyyy-MM-dd-HH-mm-ss");
		this.startTime = dateTime == null ? System.currentTimeMillis() : dateTime.getTime();
		this.fileCollector = new SeedLoadLogger(backupSet.getBackupSetId(), backupTimeStr, context);
		this.dataCollector = new BackupToLocalLogger(backupSet, backupTimeStr, context);
		this.localPath = buildLocalPath(context, localPath);
		this.spoolDir = getSpoolDir(context, backupSet, backupTimeStr);
		this.reportWriter = new LocalBackupSetTask(backupSet, obcEvent, true, false);
		this.dataDir = backupSet.getDataDir();
		// If the set's data folder fails isValidDataDir, the backup set folder is scanned and read
		// instead.
		if (!backupSet.isValidDataDir(dataDir)) dataDir = backupSet.getBackupSetFolder();
		RemoteFileEntry re = context.getRemoteEntry();
		String userName = re.getUserName(), accountId = re.getAccountId();
		FileSetResolver resolver = new FileSetResolver(userName, accountId, context);
		resolver.setListener(obcEvent);
		// The Uploader built here keeps the stop status, and run() reads that status in its
		// finally block whether or not the backup succeeded.
		this.backupStatus = new Uploader(context, backupSet, backupTimeStr,
				this.localPath, obcEvent, resolver.getResolvedUser(),
				resolver.getResolvedPassword(), "F", false);
	}

	/**
	 * The listener is added first and removed last. Between them, the finally block reports the
	 * status, fires the end-local event, stops the loggers and fires the completed event, in that
	 * order, even after a failure.
	 */
	public final void run() {
		this.event.addListener(listener);
		try {
			startCollectors();
			runBackup();
		} catch (Throwable e) {
			// Any Throwable is logged as an error and swallowed. The status reported afterwards is
			// whatever the Uploader holds at that point.
			this.event.fireLogErrorEvent(e.getMessage());
		} finally {
			String stopStatus = backupStatus.getStopStatus();
			// reportStatus must run before completeBackup, because it sets the completionTag that
			// completeBackup sends.
			reportStatus(this.messages.getMessage(stopStatus));
			fireEndLocal(stopStatus);
			completeBackup();
			this.event.removeListener(listener);
		}
	}

	private final void runBackup() throws IOException, InterruptedException {
		enableBackupPrivilege2(backupSet);
		// The lowered priority stays on this thread after the method returns.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try {
			String productName = context.getInstance().getProductName();
			String msg = messages.getMessage(productName, SystemEnvironment.kI_OS_DESCRIPTION, "5.5.7.4");
			event.fireLogInfoEvent(msg);
			event.fireLogLocalInfoEvent(msg);
			KeyValueEntry logEvent = new KeyValueEntry();
			logEvent.key = msg;
			logEvent.value = "";
			logEvent.index = -1;
			event.fireLogBackupEvent(logEvent);
			event.fireStartBackupEvent("");
			fireStartLocal();
			runPreCommands(backupSet.getPreCommands());
			msg = messages.getMessage("BS_SHADOW_PROTECT_BACKUP_START_SPOOL");
			event.fireLogInfoEvent(msg);
			logEvent = new KeyValueEntry();
			logEvent.key = msg;
			logEvent.value = "";
			logEvent.index = -1;
			event.fireLogBackupEvent(logEvent);
			event.fireLogServerInfoEvent(msg);
			BackupImageTask task = new BackupImageTask(this.progressTracker, context,
					backupSet.getBackupSetId(), timestamp, sourceName, event);
			task.run();
			File bsDir = new File(backupSet.getBackupSetFolder(), timestamp);
			File sFailed = new File(bsDir, "SpoolFailed");
			// A "SpoolFailed" marker under the set folder's timestamp subfolder ends the run with
			// BS_STOP_SUCCESS_WITH_ERROR. The marker is deleted so it is not seen again. The outer
			// finally still runs the post-commands and the spool cleanup.
			if (sFailed.exists()) {
				backupStatus.setStopStatus("BS_STOP_SUCCESS_WITH_ERROR");
				sFailed.delete();
				return;
			}
			try {
				Thread.sleep(400);
			} catch (Exception e) {
			}
			nextCheckTime = System.currentTimeMillis() + 1000;
			updateProgress();
			// The order matters. finalizeBackup compares the trees built by collectFiles and
			// readFiles, and finishReport reads the stopStatusKey that finalizeBackup may have set
			// to error.
			collectFiles();
			readFiles();
			finalizeBackup();
			finishReport();
			File localDir = BackupFileSystem.getLocalBackupDir(localPath, backupSet.getBackupSetId(),
					timestamp);
			if (!FileUtil.exists(localDir)) FileUtil.makeDirs(localDir, true);
			// The session is opened read-write, and the finally block always closes it, even when
			// process fails.
			BackupSetSession session = (BackupSetSession) BackupContext.sessionManager.openSession(localPath,
					backupSet.getBackupSetId(), backupSet.getOwnerId(), "rw", event, event);
			try {
				session.process(0, null);
			} finally {
				BackupContext.sessionManager.closeSession(session);
			}
			BackupSetStorage.saveSetInfo(backupSet, localPath);
		} finally {
			runPostCommands(backupSet.getPostCommands());
			if (spoolTask != null) spoolTask.release();
			if (spoolDir.exists()) FileUtil.deleteRecursive(spoolDir);
		}
	}

	private final void updateProgress() {
		if (cancelled) return;
		if (progressTracker != null) progressTracker.setMaxSize(nextCheckTime);
	}

	private final void collectFiles() throws IOException {
		collectLocalFiles();
	}

	private final void collectLocalFiles() throws IOException {
		if (cancelled) return;
		SftIndexFile oldFiles = DirectoryList.createTree(dataDir);
		spoolTask = new BaremetalScanner(oldFiles, context, backupSet, event);
		spoolTask.prepare();
		String msg = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");
		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		KeyValueEntry logEvent = new KeyValueEntry();
		logEvent.key = msg;
		logEvent.value = "";
		logEvent.index = -1;
		event.fireLogBackupEvent(logEvent);
		// scanBaremetal returns the scanner that finalizeBackup later passes to
		// generateChangeFiles and closes.
		spoolTask = spoolTask.scanBaremetal(backupSet, startTime, progressTracker);
		String msgAsComplete = messages.getMessage("BS_COMPLETE");
		String endMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg,
				msgAsComplete);
		event.fireLogInfoEvent(endMsg);
		event.fireLogLocalInfoEvent(endMsg);
		logEvent.key = endMsg;
		logEvent.value = "";
		logEvent.index = -1;
		event.fireLogBackupEvent(logEvent);
	}

	/**
	 * Error outranks warning. If both the "error" and "warning" files exist in the spool folder,
	 * the key ends as BS_STOP_SUCCESS_WITH_ERROR, and an error key set earlier is never lowered to
	 * warning. The file lists are saved and closed even if runBackup throws.
	 */
	private final void finishReport() throws IOException, InterruptedException {
		if (cancelled) return;
		try {
			File errorLog = new File(spoolDir, "error");
			File warningLog = new File(spoolDir, "warning");
			if (warningLog.exists() && !"BS_STOP_SUCCESS_WITH_ERROR".equals(stopStatusKey))
				this.stopStatusKey = "BS_STOP_SUCCESS_WITH_WARNING";
			if (errorLog.exists()) this.stopStatusKey = "BS_STOP_SUCCESS_WITH_ERROR";
			backupStatus.setStopStatus(stopStatusKey);
			backupStatus.runBackup(reportWriter, true);
		} finally {
			reportWriter.saveAndCloseFileLists();
		}
	}

	private final void startCollectors() {
		if (this.fileCollector != null) this.fileCollector.startLoggerThread();
		if (this.dataCollector != null) this.dataCollector.startLoggerThread();
	}

	private final void completeBackup() {
		if (this.fileCollector != null) this.fileCollector.stop();
		if (this.dataCollector != null) this.dataCollector.stop();
		event.fireCompletedEvent(this.completionTag);
	}

	/**
	 * The message is compared with localized texts. The success-with-error text gives "[erro]" and
	 * an error log, plain success keeps "[info]", and any other text, such as the warning status,
	 * gives "[warn]". The summary entry uses index 100, while progress entries use -1.
	 */
	private final void reportStatus(String stopStatus) {
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(stopStatus)) {
			this.completionTag = "[erro]";
			event.fireLogErrorEvent(stopStatus);
		} else if (messages.getMessage("BS_STOP_SUCCESS").equals(stopStatus)) {
			event.fireLogInfoEvent(stopStatus);
		} else {
			this.completionTag = "[warn]";
			event.fireLogWarnEvent(stopStatus);
		}
		KeyValueEntry logEvent = new KeyValueEntry();
		logEvent.key = stopStatus;
		logEvent.value = "";
		logEvent.index = 100;
		event.fireLogBackupEvent(logEvent);
	}

	/**
	 * Any ":port" suffix is dropped from the server address. For example, local path "/data",
	 * server "host:8080" and user "u" give "/data/host/u" when the separator is "/".
	 */
	public final String buildLocalPath(BackupContext context, String localPath) {
		RemoteFileEntry re = context.getRemoteEntry();
		String serverName = re.getServerAddress();
		int idx = serverName.indexOf(":");
		if (idx != -1) serverName = serverName.substring(0, idx);
		String path = localPath + File.separator + serverName + File.separator + re.getUserName();
		return path;
	}

	private final void fireStartLocal() {
		if (cancelled) return;
		event.fireLogStartLocalEvent("");
	}

	private final void fireEndLocal(String stopStatus) {
		event.fireLogEndLocalEvent(stopStatus);
	}

	private final void readFiles() throws IOException, InterruptedException {
		if (cancelled) return;
		SftIndexFile oldFiles = LocalFileTree.createTree(dataDir);
		this.readerTask = new LocalFileTree(oldFiles, event);
		this.readerTask.prepare();
		String msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		KeyValueEntry logEvent = new KeyValueEntry();
		logEvent.key = msg;
		logEvent.value = "";
		logEvent.index = -1;
		event.fireLogBackupEvent(logEvent);
		this.readerTask = (LocalFileTree) this.readerTask.browse(backupSet, localPath);
		String msgAsComplete = messages.getMessage("BS_COMPLETE");
		String endMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg,
				msgAsComplete);
		event.fireLogInfoEvent(endMsg);
		event.fireLogLocalInfoEvent(endMsg);
		logEvent.key = endMsg;
		logEvent.value = "";
		logEvent.index = -1;
		event.fireLogBackupEvent(logEvent);
	}

	/**
	 * A failure while loading or generating the change lists is logged and marks the run as error,
	 * but it does not stop it. Both trees are then closed before the report is written. A
	 * cancelled run returns early, before the trees are closed.
	 */
	private final void finalizeBackup() throws IOException {
		if (cancelled) return;
		try {
			this.reportWriter.loadFileLists();
			this.reportWriter.generateChangeFiles(this.readerTask, this.spoolTask);
		} catch (Exception e) {
			e.printStackTrace();
			this.stopStatusKey = "BS_STOP_SUCCESS_WITH_ERROR";
			event.fireLogErrorEvent(e.getMessage());
		}
		this.spoolTask.close();
		this.readerTask.close();
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * These static accessors give other code in the package access to private fields. setCancelled
	 * returns the value it stored.
	 */
	static final SeedLoadLogger getFileCollector(BackupSetRunner3 runner) {
		return runner.fileCollector;
	}

	static final Uploader getBackupStatus(BackupSetRunner3 runner) {
		return runner.backupStatus;
	}

	static final boolean setCancelled(BackupSetRunner3 runner, boolean cancelled) {
		return runner.cancelled = cancelled;
	}

	static final BackupToLocalLogger getDataCollector(BackupSetRunner3 runner) {
		return runner.dataCollector;
	}
}
