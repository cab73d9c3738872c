/*
 * Runs one local backup of a backup set when run executes, optionally from a Windows volume shadow
 * copy. The constructor resolves the set and its root path, opens the local and db logs, and
 * prepares the file-list task and a LocalBackupProcessor keyed from the configured user name and
 * password. doBackup then logs the start, maps UNC shares, waits for or starts a snapshot,
 * collects and reads files, builds the file list, runs the backup and commits the set. Whatever
 * the outcome, run reports the stop result, closes the logs and removes its listener. The
 * cancelled and finished flags reach the monitor, snapshot and listener helpers through the static
 * accessors at the end.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ixdaria.backup.ConfigurationFile;

public class ShadowCopyBackupJob extends AbstractBackupTask
{
	/**
	 * Started by doBackup right after the start events are fired.
	 */
	private Thread monitorThread = new BackupMonitorThread(this);

	/**
	 * Started only when a snapshot is actually taken, just before the volume shadow names are
	 * requested.
	 */
	private Thread shadowCopyThread = new ShadowCopyThread(this, "[Thread][ShadowCopy]");

	/**
	 * Registered in the constructor and removed in run's finally block, after the completed event
	 * is fired.
	 */
	private EventListener eventListener = new BackupEventListener(this);

	private ObcRes obcRes = AppContext.getResources();

	/**
	 * Set through setCancelled and checked before each phase; once it is true, later phases return
	 * without doing work.
	 */
	private boolean cancelled = false;

	/**
	 * Set in doBackup's finally block and read through isFinished.
	 */
	private boolean finished = false;

	private Sleeper sleeper = new Sleeper();

	private String backupSetRoot;

	private BackupSetInfo backupSet;

	private BackupSetEvent backupSetEvent;

	private String destination;

	private FolderFileSet fileCollector;

	private ExtraLocalFileTree extraFileCollector;

	private LocalBackupProcessor backupJob;

	private AppContext context;

	private ShadowCopy shadowCopy;

	private boolean shadowCopySupported;

	private boolean shadowCopyLicensed;

	private boolean snapshotFlag = false;

	protected int status = 0;

	private LocalBackupLog localLogger;

	/**
	 * Starts as "[info]"; reportStopStatus may change it to "[erro]" or "[warn]", and cleanupLogs
	 * passes it to fireCompletedEvent. run calls them in that order, so the level is final before
	 * it is sent.
	 */
	private String completionLevel = "[info]";

	private BackupJob2 backupTracker;

	//
	// Log file under the backup set's db folder
	//
	private ExtraFileIndexer dbLogger = null;

	private File workDir;

	protected static WindowsUtil windowsUtil = null;

	/**
	 * Left null on other platforms, and doBackup then skips mapping network shares.
	 */
	static
	{
		//
		// WindowsUtil is only loaded on Windows
		//
		if (Platform.IS_WINDOWS && Platform.IS_WINDOWS_NON9X)
			windowsUtil = new WindowsUtil();
	}

	public ShadowCopyBackupJob(AppContext context, String backupSetName, String destination, String rootPath,
			BackupSetEvent backupSetEvent) throws BackupException
	{
		super(backupSetEvent);

		this.context = context;

		backupSet = context.getSettings().getBackupSet(backupSetName);

		// Must be assigned before initLogs and the LocalBackupProcessor, because both are given
		// backupSetRoot.
		backupSetRoot = getBackupSetPath(context, rootPath);

		//
		// add listener to event
		this.backupSetEvent = backupSetEvent;
		backupSetEvent.addListener(eventListener);

		this.destination = destination;

		// The shadow copy switch is read from a second lookup of the set by name.
		shadowCopySupported = context.getSettings().getBackupSet(backupSetName).isShadowCopyEnabled();
		shadowCopyLicensed = context.getSettings().isShadowCopyLicensed();

		initLogs();

		backupTracker = new LocalFileListTask(backupSet, backupSetEvent, true, false);

		//
		// get working folder for recording file or folder.
		//
		workDir = backupSet.getWorkingDir();
		// Falls back to the set's default working directory when the configured one is not
		// writable.
		if (!backupSet.isWritableDir(workDir)) // fall back to the default directory
			workDir = backupSet.getDefaultWorkingDir();
		//

		ConfigurationFile config = context.getConfig();
		String keyPart1 = config.getUserName();
		String keyPart2 = config.getPassword();
		// The key and algorithm come from keys built from the configured user name and password
		// and then loaded.
		EncryptionKeys encryptionKeys = new EncryptionKeys(keyPart1, keyPart2, context);
		encryptionKeys.load();
		this.backupJob = new LocalBackupProcessor(context, backupSet, destination, backupSetRoot, backupSetEvent, encryptionKeys
				.getKey(), encryptionKeys.getAlgorithm(), "F", false);

	}

	/*************************************************************
	 * handle backup process
	 */
	public final void run()
	{
		// Any Throwable is printed and logged as an error; the finally block still runs, so the
		// stop result is always reported.
		try
		{
			doBackup();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			backupSetEvent.fireLogErrorEvent(t.getMessage());
		}
		finally
		{
			// The stop result is a resource key: reportStopStatus receives its translated text,
			// while the end-local event receives the raw key.
			String stopResult = backupJob.getStopResult();
			reportStopStatus(obcRes.getString(stopResult));
			fireEndLocal(stopResult);
			cleanupLogs();
			backupSetEvent.removeListener(eventListener);
		}
	}

	/*************************************************************
	 * Do backup
	 */
	private final void doBackup() throws IOException
	{
		// Created before the try block because the finally block below queries it; failures in
		// initBackupSet propagate to run.
		shadowCopy = new ShadowCopy(backupSetEvent);
		initBackupSet(backupSet);

		// low priority doBackup
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try
		{
			BackupLogEvent logEvent;
			String osInfo = Platform.OS_DESCRIPTION + " (" + Platform.getOsVersion() + ")";
			String versionString = AppContext.getProductInfo().getStartBackupMessage();
			String outMsg = obcRes.format(versionString, osInfo, "5.5.5.0");
			backupSetEvent.fireLogInfoEvent(outMsg);

			// log status to UI and local log
			backupSetEvent.fireLogLocalInfoEvent(outMsg);

			// set GUI output
			logEvent = new BackupLogEvent();
			logEvent.message = outMsg;
			logEvent.detail = "";
			logEvent.progress = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
			backupSetEvent.fireStartBackupEvent("");
			fireStartLocal();
			// start monitor thread
			monitorThread.start();

			if (AppContext.getProductInfo().isPreBackupEnabled())
			{
				runPreBackupCommands(backupSet.getPreBackupCommands());
			}

			if (windowsUtil != null)
			{
				// Map the network shares of the selected UNC paths,
				// each share root only once
				ArrayList uncPathList = getUncPaths(backupSet.getSelectedPaths());
				for (int i = 0; i < uncPathList.size(); i++)
				{
					String unc = (String) uncPathList.get(i);
					// Check the net-user name and password
					String username = backupSet.getNetUserName();
					if (username == null || "".equals(username))
					{
						continue;

					}
					else
					{
						try
						{
							if (false)
								throw new IOException();
							String domainName = backupSet.getNetDomain();
							if (!"".equals(domainName) && domainName != null)
							{
								username = domainName + File.separator + backupSet.getNetUserName();
							}
							String password = backupSet.getNetPassword();
							windowsUtil.netUse(username, password, unc);
						}
						catch (IOException ioe)
						{
							System.out.println("[BackupSetCmd.executeJob][NetUse] \"" + unc + "\" " + ioe.getMessage());
						}
					}
				}
			}

			boolean isWindowsModern = Platform.IS_WINDOWS_MODERN;

			// Wait while another VSS snapshot is in progress (its ipc "running" file
			// was modified within the last 5 minutes); after 10 minutes run without a snapshot
			if (shadowCopySupported && shadowCopyLicensed && isWindowsModern)
			{
				File shdIPCDir = new File((new StringBuffer(String.valueOf(backupSet.getHomeDir()))).append(File.separator)
						.append("ShadowCopy").append(File.separator).append("ipc").toString());
				File runningFile = new File(shdIPCDir, "running");
				if (ShadowCopy.libraryLoaded)
				{
					boolean snapshotTimeout = false;
					Collection snapshotPaths = backupSet.getSnapshotPaths();
					long start = System.currentTimeMillis();
					if (snapshotPaths.size() != 0)
					{
						ArrayList snapshotVolumes = getShadowVolumes(snapshotPaths);

						if (snapshotVolumes.size() != 0)
						{
							// Loops once a minute while the ipc running file was modified within
							// the last five minutes. A file touched 2 minutes ago means wait, and
							// one touched 6 minutes ago is ignored. After more than ten minutes it
							// gives up and runs without a snapshot. A cancel returns at once, but
							// the finally block still runs.
							while (true)
							{
								if (cancelled)
									return;
								if (System.currentTimeMillis() - start > 10 * 60 * 1000)
								{
									snapshotTimeout = true;
									break;
								}	
								else if (runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 5 * 60 * 1000)
								{
									backupSetEvent.fireLogInfoEvent(obcRes.getString("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
									logEvent.message = obcRes.getString("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
									logEvent.detail = "";
									logEvent.progress = -1;
									backupSetEvent.fireLogBackupEvent(logEvent);
									backupSetEvent.fireLogLocalInfoEvent(obcRes.getString("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
									backupSetEvent.fireLogInfoEvent(obcRes.getString("SC_WAITING"));
									backupSetEvent.fireLogLocalInfoEvent(obcRes.getString("SC_WAITING"));
									logEvent.message = obcRes.getString("SC_WAITING");
									logEvent.detail = "";
									logEvent.progress = -1;
									backupSetEvent.fireLogBackupEvent(logEvent);
									new Sleeper().sleep(1 * 60 * 1000);
								}
								else
									break;
							}
							if (!snapshotTimeout)
							{
								shadowCopyThread.start();
								backupSetEvent.fireStartSnapShotEvent("");
								VolumeShadowHelper.prepareSnapshot();
								shadowCopy.getVolumeShadowName(snapshotVolumes, snapshotFlag);
							}	
							else
							{
								backupSetEvent.fireLogInfoEvent(obcRes.getString("SC_NORMAL_RUN"));
								backupSetEvent.fireLogLocalInfoEvent(obcRes.getString("SC_NORMAL_RUN"));
								logEvent.message = obcRes.getString("SC_NORMAL_RUN");
								logEvent.detail = "";
								logEvent.progress = -1;
								backupSetEvent.fireLogBackupEvent(logEvent);
							}
						}
					}
				}
			}

			if (shadowCopySupported && !shadowCopyLicensed && isWindowsModern)
			{
				backupSetEvent.fireLogInfoEvent(obcRes.getString("SC_PAID_TO_ENABLE"));
				backupSetEvent.fireLogLocalInfoEvent(obcRes.getString("SC_PAID_TO_ENABLE"));
				logEvent.message = obcRes.getString("SC_PAID_TO_ENABLE");
				logEvent.detail = "";
				logEvent.progress = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
			}

			collectFiles();
			readExtraFiles();

			// A snapshot that was created but no longer exists ends the backup before any file is
			// processed.
			if (shadowCopy.IsSnapShotCreated())
			{
				if (!shadowCopy.isSnapShotExist())
				{
					backupSetEvent.fireLogInfoEvent("SnapShot Missing");
					logEvent.message = "SnapShot Missing";
					logEvent.detail = "";
					logEvent.progress = -1;
					backupSetEvent.fireLogBackupEvent(logEvent);
					return;
				}
			}

			processFiles();

			runJob();

			// add the saving of backupset to the engine
			File backupSetDir = BackupPathUtil.getBackupSetDir(backupSetRoot, backupSet.getId(), destination);
			// Ensures the backup set directory exists before the backup file manager opens it in
			// "rw" mode.
			if (!FileUtil.exists(backupSetDir))
				FileUtil.mkdirs(backupSetDir, true);
			BackupFileProcessor bfp = (BackupFileProcessor) AppContext.backupFileManager.open(backupSetRoot, backupSet
					.getId(), backupSet.getName(), "rw", backupSetEvent, backupSetEvent);

			try
			{
				bfp.commit(0, null);
			}
			finally
			{
				// Releasing in finally keeps the processor from staying open when commit throws.
				AppContext.backupFileManager.release(bfp);
			}

			BackupSetInfoStore.saveBackupSetInfo(backupSet, backupSetRoot);

		}
		catch (Exception e)
		{
			backupSetEvent.fireLogErrorEvent(e.getMessage());
			backupSetEvent.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			// tell the snapshot to finish
			if (shadowCopy.IsSnapShotCreated())
			{
				// Signals the snapshot side only when a snapshot was created, including after
				// errors and the early return for a missing snapshot.
				shadowCopy.SetBackupfinish(true);
			}

			if (AppContext.getProductInfo().isPostBackupEnabled())
			{
				// Post-backup commands run even after a failure or a cancel.
				runPostBackupCommands(backupSet.getPostBackupCommands());
			}

			finished = true;
			// Either collector may still be null if its phase was skipped because of a cancel.
			if (fileCollector != null)
				fileCollector.close();
			if (extraFileCollector != null)
				extraFileCollector.close();
		}
	}

	private final void collectFiles() throws IOException
	{
		collectFileList();
	}

	private final void collectFileList() throws IOException
	{
		if (cancelled)
			return;

		FileSource fileSource = FolderFileSet.createSource(workDir);
		fileCollector = new FolderFileSet(fileSource, backupSetEvent);
		fileCollector.init();

		String outMsg = obcRes.getString("BS_LOCAL_START_COLLECT_FILES");
		backupSetEvent.fireLogInfoEvent(outMsg);
		// log status to UI and local log
		backupSetEvent.fireLogLocalInfoEvent(outMsg);

		// set GUI output
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = outMsg;
		logEvent.detail = "";
		logEvent.progress = -1;
		backupSetEvent.fireLogBackupEvent(logEvent);

		try
		{
			// collect returns the collector to use from now on; if it throws, the field keeps the
			// initialized instance.
			fileCollector = fileCollector.collect(context, backupSet, shadowCopy);
			String completeMsg = obcRes.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", outMsg, obcRes
					.getString("BS_COMPLETE"));
			backupSetEvent.fireLogInfoEvent(completeMsg);

			// log status to UI and local log
			backupSetEvent.fireLogLocalInfoEvent(completeMsg);

			// set GUI output
			logEvent.message = completeMsg;
			logEvent.detail = "";
			logEvent.progress = -1;
			backupSetEvent.fireLogBackupEvent(logEvent);
		}
		catch (Exception exp)
		{
			// The exception message is used as a resource key. After a cancel, the failure is
			// dropped without a message.
			if (!cancelled)
			{
				backupSetEvent.fireLogInfoEvent(obcRes.getString(exp.getMessage()));
				backupSetEvent.fireLogLocalInfoEvent(obcRes.getString(exp.getMessage()));
				// set GUI output
				logEvent.message = obcRes.getString(exp.getMessage());
				logEvent.detail = "";
				logEvent.progress = -1;
				backupSetEvent.fireLogBackupEvent(logEvent);
			}
		}
	}

	private final void readExtraFiles() throws IOException, InterruptedException
	{
		if (cancelled)
			return;

		FileSource fileSource = ExtraLocalFileTree.createSource(workDir);
		extraFileCollector = new ExtraLocalFileTree(fileSource, backupSetEvent);
		extraFileCollector.init();

		String outMsg = obcRes.getString("BS_EXTRA_LOCAL_START_READING_FILES");
		backupSetEvent.fireLogInfoEvent(outMsg);
		// log status to UI and local log
		backupSetEvent.fireLogLocalInfoEvent(outMsg);

		// set GUI output
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = outMsg;
		logEvent.detail = "";
		logEvent.progress = -1;
		backupSetEvent.fireLogBackupEvent(logEvent);

		// Replaced by the instance readFiles returns, which processFiles then passes to
		// buildFileList.
		extraFileCollector = (ExtraLocalFileTree) extraFileCollector
				.readFiles(backupSet, backupSetRoot);
		outMsg = obcRes
				.format("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", outMsg, obcRes.getString("BS_COMPLETE"));
		backupSetEvent.fireLogInfoEvent(outMsg);

		// log status to UI and local log
		backupSetEvent.fireLogLocalInfoEvent(outMsg);

		// set GUI output
		logEvent.message = outMsg;
		logEvent.detail = "";
		logEvent.progress = -1;
		backupSetEvent.fireLogBackupEvent(logEvent);
	}

	private final void processFiles() throws IOException
	{
		if (cancelled)
			return;

		try
		{
			// begin is paired with end in runJob's finally block; errors from building the list
			// are only printed, and both collectors are disposed either way.
			backupTracker.begin();
			backupTracker.buildFileList(extraFileCollector, fileCollector);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		fileCollector.dispose();
		extraFileCollector.dispose();
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	private final void runJob() throws IOException, InterruptedException
	{
		if (cancelled)
		{
			return;
		}
		try
		{
			// end runs even when the backup throws, closing the tracker opened in processFiles.
			backupJob.runBackup(backupTracker, true);
		}
		finally
		{
			backupTracker.end();
		}
	}

	/*************************************************************
	 * init logs
	 */
	private final void initLogs()
	{
		// check local location log
		this.localLogger = new LocalBackupLog(backupSet.getId(), destination, context);
		localLogger.open();

		String dbLogPath = "";

		// The db log lands at backupSetRoot/db/BackupSet/<set id>/<destination>.log; destination
		// "D1" gives a file named D1.log.
		File dbLogDir = new File(backupSetRoot, "db");

		// check BackupSet folder
		dbLogDir = new File(dbLogDir, "BackupSet");
		// check Backup ID folder
		dbLogDir = new File(dbLogDir, backupSet.getId());

		dbLogPath = destination + ".log";

		dbLogger = new ExtraFileIndexer(new File(dbLogDir, dbLogPath), backupSet.getId(), destination);
		dbLogger.open();
	}

	/*************************************************************
	 * cleanup logs here regardless of status
	 */
	private final void cleanupLogs()
	{

		if (localLogger != null)
			localLogger.close();

		if (dbLogger != null)
			dbLogger.close();
		// Fired last, after both logs are closed, with the level chosen by reportStopStatus.
		backupSetEvent.fireCompletedEvent(completionLevel);

	}

	/*************************************************************
	 * Get the backup list for the shadow copy from selected backup set return list
	 * of backup volume
	 */
	public final ArrayList getShadowVolumes(Collection dontcare)
	{
		// For each selected path, the first drive root that starts it (or that it starts, as "C:"
		// does for a root "C:\") is kept once as a HashMap key. Only roots whose getDriveType is 3
		// survive, cut to their first two characters, so "C:\Data\a" with root "C:\" yields "C:".
		// The output order follows the map, not the input.
		ArrayList list = new ArrayList();
		HashMap table = new HashMap();

		String[] root = DriveUtil.getDriveRoots();
		Iterator iter = dontcare.iterator();
		int len = root.length;
		while (iter.hasNext())
		{
			String tTemp = (String) iter.next();
			for (int i = 0; i < len; i++)
			{
				String rTemp = DriveUtil.getRootPath(root[i]);
				if (tTemp.startsWith(rTemp) || rTemp.startsWith(tTemp))
				{
					table.put(rTemp, "");
					break;
				}
			}
		}

		Iterator iter2 = table.entrySet().iterator();

		while (iter2.hasNext())
		{
			Map.Entry m = (Map.Entry) iter2.next();
			String pathName = (String) m.getKey();
			if (DriveUtil.getDriveType(pathName) == 3)
				list.add(pathName.substring(0, 2));

		}

		return list;
	}

	/*************************************************************
	 * Print out the backup result
	 * 
	 * @param stopResult from local backup processor
	 */
	private final void reportStopStatus(String stopResult)
	{
		// Success with errors sets the error level, plain success keeps info, and any other
		// result, such as a failed or cancelled run, is treated as a warning.
		if (obcRes.getString("BS_STOP_SUCCESS_WITH_ERROR").equals(stopResult))
		{
			completionLevel = "[erro]";
			// set GUI output
			backupSetEvent.fireLogErrorEvent(stopResult);
		}
		else if (obcRes.getString("BS_STOP_SUCCESS").equals(stopResult))
		{
			backupSetEvent.fireLogInfoEvent(stopResult);
		}
		else
		{
			completionLevel = "[warn]";

			// set GUI output
			backupSetEvent.fireLogWarnEvent(stopResult);
		}

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = stopResult;
		logEvent.detail = "";
		// Progress 100 marks the UI output as complete whatever the outcome.
		logEvent.progress = 100;
		backupSetEvent.fireLogBackupEvent(logEvent);

	}

	/*************************************************************
	 * Collect the distinct UNC share roots of the given paths
	 * 
	 * @param uncp The list containing the paths
	 */
	private final ArrayList getUncPaths(ArrayList uncp)
	{
		ArrayList uncPathList = new ArrayList();
		for (int i = 0; i < uncp.size(); i++)
		{
			String path = (String) uncp.get(i);
			// Only paths starting with two backslashes are treated as UNC. The parts at indexes 2
			// and 3 of the split are the server and share, so \\srv\docs\a and \\srv\docs\b give
			// the single root \\srv\docs.
			if (path.startsWith("\\\\"))
			{
				boolean rootPresent = false;
				String[] tempList = StringEscaper
						.split(path, "\\");
				// the third part is the server name, the fourth part the share name
				String rootPart = "\\\\" + tempList[2] + File.separator + tempList[3];
				for (int j = 0; j < uncPathList.size(); j++)
				{
					// If one back equal to the rootPart
					// The path is already defined.
					if (((String) uncPathList.get(j)).equals(rootPart))
					{
						rootPresent = true;
						break;
					}
				}
				// If not define, add to path list.
				if (!rootPresent)
					uncPathList.add(rootPart);
			}
		}
		return uncPathList;
	}

	/*************************************************************
	 * Build the backup set path from the root path, the server address
	 * without port and the user name
	 */
	public final String getBackupSetPath(AppContext context, String rootPath)
	{
		StringBuffer pathBuf = new StringBuffer();
		ConfigurationFile config = context.getConfig();
		String instanceName = config.getServerAddress();
		int index = instanceName.indexOf(":");
		// Drops a port suffix, so "host:8080" becomes "host", and the result is
		// rootPath/host/userName.
		if (index != -1)
			instanceName = instanceName.substring(0, index);
		pathBuf.append(rootPath + File.separator + instanceName + File.separator + config.getUserName());
		return pathBuf.toString();
	}

	/*************************************************************
	 * fire update Local status
	 */
	private final void fireStartLocal()
	{
		// The start-local event is suppressed after a cancel, while fireEndLocal always fires from
		// run.
		if (cancelled)
			return;

		backupSetEvent.fireLogStartLocalEvent("");
	}

	/*************************************************************
	 * fire done Local 
	 */
	private final void fireEndLocal(String msg)
	{
		backupSetEvent.fireLogEndLocalEvent(msg);
	}

	/**
	 * Static accessors let the helper threads and listener created in the field initializers, each
	 * given this job, read and change its private state.
	 */
	static final BackupSetInfo getBackupSet(ShadowCopyBackupJob bcbj)
	{
		return bcbj.backupSet;
	}

	static final BackupSetEvent getBackupSetEvent(ShadowCopyBackupJob bcbj)
	{
		return bcbj.backupSetEvent;
	}

	static final boolean isCancelled(ShadowCopyBackupJob bcbj)
	{
		return bcbj.cancelled;
	}

	static final Sleeper getSleeper(ShadowCopyBackupJob bcbj)
	{
		return bcbj.sleeper;
	}

	static final boolean isFinished(ShadowCopyBackupJob bcbj)
	{
		return bcbj.finished;
	}

	static final LocalBackupLog getLocalLogger(ShadowCopyBackupJob bcbj)
	{
		return bcbj.localLogger;
	}

	static final LocalBackupProcessor getBackupJob(ShadowCopyBackupJob bcbj)
	{
		return bcbj.backupJob;
	}

	/**
	 * Returns the value it was passed, not the previous one.
	 */
	static final boolean setCancelled(ShadowCopyBackupJob bcbj, boolean cancelled)
	{
		bcbj.cancelled = cancelled;
		return cancelled;
	}

	static final ObcRes getObcRes(ShadowCopyBackupJob bcbj)
	{
		return bcbj.obcRes;
	}

	static final ShadowCopy getShadowCopy(ShadowCopyBackupJob bcbj)
	{
		return bcbj.shadowCopy;
	}

	static final ExtraFileIndexer getDbLogger(ShadowCopyBackupJob bcbj)
	{
		return bcbj.dbLogger;
	}

}
