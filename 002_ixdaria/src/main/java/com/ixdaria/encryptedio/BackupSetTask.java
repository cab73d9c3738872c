/*
 * Runs one backup session for a single backup set and can feed two pipelines: a local copy or seed
 * load written into a file store, and a remote upload whose requests go through a dispatcher. The
 * constructor reads the set's settings and fixes the flags that pick the pipelines. run() starts a
 * heartbeat thread, opens the session logs, runs runBackupFlow and then an optional delta merge,
 * and always ends by deleting temp folders, logging the end, reporting the stop result and closing
 * the logs. runBackupFlow sets up the shadow copy, then builds the local pipeline (file store,
 * local tree, copy task, seed-load change file) and the remote pipeline (remote tree, request
 * generator, change file), and uploadBackupFiles feeds one sorted source list into each pipeline
 * that exists. Objects built in earlier steps are kept in fields and used by later ones, and the
 * volatile cancelled flag is checked between steps so a run can end early.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ListenerRegistry;
import com.ixdaria.backup.TolerantGzipInputStream;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.BackupIpcThread;
import com.ixdaria.backup.ShadowCopyIpcThread;
import com.ixdaria.backup.SystemInfo;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.AbortException;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;
import com.ixdaria.obc.core.bset.file.ImpersonationHelper;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.rpc.BackupMode;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.StartBackup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Backupset task.
 */
public class BackupSetTask extends BackupCommandBase
{
	/**
	 * Passed to deleteTempFile by shouldSkipRun, started only after that check says the run may go
	 * ahead, and shut down in runBackupFlow's outer finally.
	 */
	private BackupIpcThread ipcThread = null;

	/**
	 * Created only when useSnapshotWatcher is true. setupShadowCopy polls it only when shadow copy
	 * is enabled and the edition is paid, which is the same condition, so it is never null there.
	 */
	private ShadowCopyIpcThread snapshotWatcher = null;

	/**
	 * Started first and shut down last in run(), so it is active for the whole session, including
	 * cleanup.
	 */
	private PipeHeartbeatThread requestGenerator = null;

	/**
	 * Added to the event at the start of run() and removed in its finally, so it receives only the
	 * events of this session.
	 */
	private EventListener logHandler = new LogEventHandler(this);

	private static final boolean debugMode = SystemInfo.isDebug;

	/**
	 * True when the system property is "true" in any letter case, or when SystemInfo reports
	 * scheduler mode as the default. It selects the scheduler label, the share mapping and
	 * impersonation step, the SCHEDULED RPC mode and the console message printed when a run is
	 * skipped.
	 */
	public static final boolean schedulerMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemInfo.isSchedulerDefault();

	protected volatile boolean stopped = false;

	/**
	 * Read at the start of most steps and between them, so a cancel set from another thread takes
	 * effect at the next check and does not interrupt a step already running.
	 */
	protected volatile boolean cancelled = false; // cancel request

	/**
	 * Used only as a timed wait of at most one minute between polls of the snapshot watcher in
	 * setupShadowCopy.
	 */
	protected Sleeper logLock = new Sleeper();

	/**
	 * Static, so one limiter instance is shared by every task in the JVM and passed to each
	 * request generator and dispatcher.
	 */
	protected static BackupLimiter rateLimiter = new RateLimiterImpl(2);

	protected RequestGenerator fileBackupTask = null;

	protected BackupSet backupSet;

	protected BackupDestination runInfo;

	protected String sessionName;

	protected BackupLog preBackup;

	protected JournalLog offsiteTask = null;

	protected BackupSetChangeFile uploadTask;

	protected BackupSetChangeFileLocal seedLoadTask;

	protected ShadowCopy shadowCopy = null;

	protected boolean shadowCopyEnabled;

	protected boolean paidEdition;

	private boolean useSnapshotWatcher = false;

	/**
	 * True only on platforms that are none of Mac, Windows or the "other" OS. setPermissions also
	 * runs chmod on Mac, where this flag is false.
	 */
	protected static boolean needChmod = !SystemInfo.isMac && !SystemInfo.isWindows && !SystemInfo.isOtherOs;


	/**
	 * Starts as "info". reportStopResult changes it to "erro" or "warn", and finishBackup passes
	 * it to the completed event, so reportStopResult must run before finishBackup, as it does in
	 * run().
	 */
	protected String logStatus = "info";

	// The event under the name the task's helper classes read it by.
	protected final BackupSetEvent backupEvent;

	protected BackupToLocalTask localBackupTask = null;

	protected String backupMode;

	protected boolean offsiteEnabled = false;

	protected boolean remoteMode = false;

	protected String backupType;

	protected File backupSetDir;

	protected RemoteBdb remoteFileTree = null;

	protected LocalBdbRebuildTask localFileTree = null;

	private VirtualMachineFile offsiteFileStore = null;

	protected Thread remoteTreeThread;

	protected Thread requestThread;

	protected Thread localCopyThread = null;

	protected boolean running = true;

	/**
	 * Sent to the server in EndBackup, used for the local end event, and turned into the message
	 * text that reportStopResult classifies.
	 */
	public String stopMessageKey = "BS_STOP_SUCCESS";

	/**
	 * False only when the local copy is enabled and set to local-only, or after enableSeedLoad.
	 * When false, no remote file list is fetched and no upload task is built.
	 */
	public boolean needsRemoteSync = false;

	public String localDestPath;

	public boolean seedLoadMode = false;

	/**
	 * Holds the progress listener only while uploadBackupFiles runs. Registration and removal are
	 * paired in that method's try/finally.
	 */
	private ListenerRegistry executionGuard = new ListenerRegistry();

	protected String getSchedulerLabel()
	{
		return schedulerMode ? "SCHEDULER" : "";
	}

	/**
	 * Uses a timestamp from getTimestamp as the session name and FILE as the backup type.
	 */
	public BackupSetTask(BackupContext context, String backupSetId, BackupSetEvent event, String backupMode)
	{
		this(context, backupSetId, BackupSetTask.getTimestamp(), event, backupMode);
	}

	public BackupSetTask(BackupContext context, String backupSetId, String sessionName, BackupSetEvent event, String backupMode)
	{
		this(context, backupSetId, sessionName, "FILE", event, backupMode);
	}

	/**
	 * Worked cases for needsRemoteSync: if the local copy is off, it is true; if the local copy is
	 * on and local-only, it is false; if the local copy is on and not local-only, it is true.
	 * useSnapshotWatcher repeats the isShadowCopySupported test that shadowCopyEnabled already
	 * includes, so it equals shadowCopyEnabled && paidEdition. The total retry time of
	 * RetryingSender is static and is reset every time a task is created.
	 */
	public BackupSetTask(BackupContext backupContext, String backupSetId, String sessionName, String backupType, BackupSetEvent event, String backupMode)
	{
		super(backupContext, event);
		this.backupEvent = event;
		this.backupSet = backupContext.getSettings().getBackupSet(backupSetId);
		this.backupMode = backupMode;
		this.runInfo = new BackupDestination();
		shadowCopyEnabled = SystemInfo.isShadowCopySupported && backupContext.getSettings().getBackupSet(backupSetId).isShadowCopyEnabled();
		paidEdition = backupContext.getSettings().isPaidEdition();
		useSnapshotWatcher = shadowCopyEnabled && paidEdition && SystemInfo.isShadowCopySupported;
		offsiteEnabled = BackupContext.getEdition().isLocalCopySupported() && backupSet.getLocalCopySetting().isEnabled();
		needsRemoteSync = !offsiteEnabled || !backupSet.getLocalCopySetting().isLocalOnly();
		localDestPath = backupSet.getLocalCopyPath();

		this.sessionName = sessionName;
		this.backupType = backupType;
		this.requestGenerator = new PipeHeartbeatThread(context);

		this.backupSetDir = getBackupFile(backupContext, backupSet, sessionName);

		this.ipcThread = new BackupIpcThread("[Thread][BackupIpcThread]",
				backupSet.getDataFile(), getSchedulerLabel(), event);

		if (useSnapshotWatcher)
		{
			this.snapshotWatcher = new ShadowCopyIpcThread(backupContext, event);
		}

		RetryingSender.resetTotalRetryTime();
	}

	@Override
	public void run()
	{
		// The catch turns any Throwable into an interrupted-by-system event plus an error log, so
		// the finally block always runs. mergeDeltas runs only when runBackupFlow returns
		// normally, and that includes its early returns.
		event.addListener(logHandler);
		try
		{
			requestGenerator.start();
			prepareBackup();

			ObcLog.log("BackupSetCmd", "Execute...");
			runBackupFlow();
			mergeDeltas();
		}
		catch (Throwable error)
		{
			event.fireInterruptedBySystemEvent("");
			event.fireLogErrorEvent(formatError(error));
		}
		finally
		{
			// Cleanup order matters: logEndBackup and reportStopResult must finish before
			// finishBackup fires the completed event with logStatus, and the listener is removed
			// last so those final events still reach it.
			FileOps.delete(backupSetDir);
			FileOps.delete(backupSet.getTempDir());

			logEndBackup();
			reportStopResult(resource.getMessage(stopMessageKey));
			finishBackup();
			requestGenerator.shutdown();
			event.removeListener(logHandler);
		}
	}

	private void runBackupFlow() throws MSVMExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException, InterruptedException, SQLException
	{
		// A failed impersonation returns before the outer try is entered, so none of its cleanup
		// runs in that case: tasks are not stopped, permissions are not set and the IPC thread is
		// not shut down.
		ImpersonationHelper.prepare(backupSet, event);

		if (networkShare != null)
		{
			networkShare.setPriority(16384);
		}

		logBackupStart();

		if (schedulerMode)
		{
			netUseAllShares(backupSet);

			if (context.isStopOnImpersonationFailure())
			{
				if (!ImpersonationHelper.impersonate(backupSet, event))
				{
					event.fireLogErrorEvent("Impersonation failed when failed impersonation is enabled. Backup is stopped.");
					stopped = true;
					return;
				}
			}
		}

		// The working directory is logged to the backup progress view and to the local, server and
		// general logs. Every progress event in this class uses percent -1, except the stop
		// result, which uses 100.
		String workingDrvLetter = backupSet.getWorkingDir();

		String msg = resource.getMessage("BS_USING_WORKING_DIR");
		BackupLogInfo logEvent = new BackupLogInfo();
		logEvent.message = msg;
		logEvent.target = workingDrvLetter;
		logEvent.percent = -1;
		event.fireLogBackupEvent(logEvent);

		String logMsg = resource.getMessage("BS_GENERAL_MSG", msg, workingDrvLetter);
		event.fireLogLocalInfoEvent(logMsg);
		event.fireLogServerInfoEvent(logMsg);
		event.fireLogInfoEvent(logMsg);

		if (networkShare != null)
		{
			String fileName = networkShare.getMessagePipeSlotPath() + File.separator + context.getInstanceFile().getCanonicalFile().getName();

			networkShare.sendPipe(fileName, resource.getMessage("BS_START_BACKUP", backupSet.getName()));
		}

		try
		{
			// This return and the two after it are inside the outer try, so its finally still
			// stops tasks, sets permissions, marks the task stopped and shuts down the IPC thread.
			if (!context.getSettings().isJvmRoyaltyPaid() && SystemInfo.isNas)
			{
				event.fireLogWarnEvent(resource.getMessage("NAS_ENABLE_JVM_ROYALTY"));
				return;
			}
			onPrepare();

			// The run is treated as empty only when there are no selected sources, no filters and
			// no extra source. Any one of these is enough for the backup to go on.
			if (backupSet.getSelectedSources().isEmpty() && backupSet.getFilters().isEmpty() && !backupSet.hasExtraSource())
			{
				event.fireLogWarnEvent(resource.getMessage("NO_FILE_SELECTED_BACKUP"));
				event.fireLogLocalWarnEvent("NO_FILE_SELECTED_BACKUP");
				return;
			}

			// shouldSkipRun fills skipEvent with the type of the backup already running, and that
			// type is passed to skipRunning as its stop message.
			RunningBackupInfo skipEvent = new RunningBackupInfo();
			if (shouldSkipRun(skipEvent))
			{
				skipRunning(skipEvent.getBackupType());
				return;
			}
			ipcThread.start();

			onStart();
			// When shadow copy is disabled, setupShadowCopy still creates the ShadowCopy object.
			// Later code therefore sees it as non-null with no snapshot created.
			setupShadowCopy();

			try
			{
				if (!running)
				{ // shadow copy exception
					return;
				}
				// Delta is always on for Mac, whatever the set's own setting is.
				boolean deltaFlag = backupSet.isDeltaEnabled() || SystemInfo.isMac;

				if (!cancelled && offsiteEnabled)
				{
					if (!needsRemoteSync)
					{
						sendStartRequest();
					}

					// An invalid local destination only logs an error and skips the local
					// pipeline. The remote sync below still runs if it is enabled.
					if (!ExtraLocalBackup.isSeparatorValid(localDestPath))
					{
						String err = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", localDestPath);
						event.fireLogErrorEvent(err);
						event.fireLogLocalErrorEvent(err);
					}
					else
					{
						ObcLog.log("BackupSetCmd", "Skip offsite backup");

						try
						{
							// Order matters here: localBackupTask must exist before
							// createSeedLoadTask, which passes it in, and readLocalFiles must load
							// localFileTree first for the same reason. Any failure is logged and
							// the run goes on. A partly built pipeline stays inactive because
							// uploadBackupFiles runs the local copy only when seedLoadTask is
							// non-null.
							offsiteFileStore = (VirtualMachineFile) BackupContext.fileStoreManager.open(localDestPath, backupSet.getId(), backupSet.getName(), "rw", new com.ixdaria.afc.event.EventHandler());
							File localSessionDir = new File(offsiteFileStore.getHome(), sessionName);

							if (!FileOps.exists(localSessionDir))
							{
								FileOps.mkdirs(localSessionDir);
							}

							readLocalFiles(offsiteFileStore);
							createLocalBackupTask(offsiteFileStore);

							localBackupTask.init();

							createSeedLoadTask(deltaFlag);
						}
						catch (Exception e)
						{
							e.printStackTrace();

							String msg1 = "Unable to do " + (seedLoadMode ? "Seed Load" : "LocalCopy") + ", Error = " + e.getMessage();
							event.fireLogErrorEvent(msg1);
							event.fireLogLocalErrorEvent(msg1);
						}
					}
				}

				// The remote tree must be loaded before createUploadTask, and fileBackupTask must
				// be built and initialised before it too, because both are passed to the upload
				// change file.
				if (!cancelled && needsRemoteSync)
				{
					fetchRemoteFileList();
					if (cancelled)
					{
						return;
					}

					createFileBackupTask();
					fileBackupTask.init();

					createUploadTask(deltaFlag);
				}

				// Runs whichever pipelines were built. If neither was built, it only checks the
				// sources.
				uploadBackupFiles();
			}
			catch (AbortException abortException)
			{
				// do nothing, simply return
			}
			catch (ShadowExpt ex)
			{
				event.fireLogErrorEvent(ex.getMessage());
			}
			catch (Exception ex)
			{
				// An InterruptedIOException is logged and the run goes on. Any other exception is
				// rethrown after both finally blocks and reaches the catch in run().
				if (ex instanceof InterruptedIOException)
				{
					event.fireLogErrorEvent(ex.getMessage());
				}
				else
				{
					throw ex;
				}
			}
			finally
			{
				if (localFileTree != null)
				{
					localFileTree.close();
				}

				if (remoteFileTree != null)
				{
					remoteFileTree.close();
				}

				// Each resource is released only if it was created, because an early return or
				// exception can leave any of them null.
				if ((shadowCopy != null) && shadowCopy.IsSnapShotCreated())
				{
					shadowCopy.SetBackupfinish(true);
				}

				if (useSnapshotWatcher)
				{
					snapshotWatcher.shutdown(); // stop Shadow Event
				}

				onFinish();
			}
		}
		finally
		{
			// Stops the tasks and closes the file store even when the inner block rethrew.
			// cleanupAfterBackup runs after the data folder permissions are set.
			if (fileBackupTask != null)
			{
				fileBackupTask.stop();
			}

			if (localBackupTask != null)
			{
				localBackupTask.stop();
			}

			if (offsiteFileStore != null)
			{
				BackupContext.fileStoreManager.close(offsiteFileStore);
			}

			setPermissions(backupSet.getDataFile().getParentFile().getAbsolutePath());
			cleanupAfterBackup();

			this.stopped = true;
			ipcThread.shutdown();
		}
	}

	/**
	 * The loader runs on its own thread, but the thread is joined at once, so this method blocks
	 * until the list is loaded. RemoteListLoader receives this task, and remoteFileTree must be
	 * non-null after the join because finishLoading is called on it unless the run was cancelled.
	 */
	protected void fetchRemoteFileList() throws InterruptedException
	{
		if (cancelled)
		{
			return;
		}

		// Retrieve the file list from the destination
		String msg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"));

		RemoteListLoader runTask = new RemoteListLoader(this, msg);
		if (cancelled)
		{
			return;
		}

		remoteTreeThread = new Thread(runTask, "Remote Tree Builder");
		remoteTreeThread.start();

		remoteTreeThread.join();
		if (cancelled)
		{
			return;
		}

		remoteFileTree.finishLoading();

		String msg2 = resource.getMessage("BS_GENERAL_MSG", msg, resource.getMessage("BS_COMPLETE"));
		BackupLogInfo logEvent = new BackupLogInfo();
		logEvent.message = msg2;
		logEvent.target = "";
		logEvent.percent = -1;
		event.fireLogBackupEvent(logEvent);

		event.fireLogInfoEvent(msg2);
	}

	private void readLocalFiles(VirtualMachineFile vmFile) throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// Retrieve the file list from local destination instead of offsite destination
		String msg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("BS_EXTRA_LOCAL_START_READING_FILES"));
		// The local copy label is added only in normal local copy mode. A seed load keeps the
		// plain message.
		if (!seedLoadMode)
		{
			msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), msg);
		}
		BackupLogInfo logEvent = new BackupLogInfo();
		logEvent.message = msg;
		logEvent.target = "";
		logEvent.percent = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogLocalInfoEvent(msg);
		event.fireLogInfoEvent(msg);
		event.fireLogServerInfoEvent(msg);

		// The final flag is true except in seed-load mode. The tree is loaded and finished on this
		// thread before the completion message is built, and that message reuses the same log
		// event object.
		localFileTree = new LocalBdbRebuildTask(vmFile, context, backupSet, backupSet.getTempDir()
				.getAbsolutePath(), event, !seedLoadMode, sessionName, msg);
		localFileTree.load();
		localFileTree.finishLoading();

		String msg2 = resource.getMessage("BS_GENERAL_MSG", msg, resource.getMessage("BS_COMPLETE"));
		logEvent.message = msg2;
		logEvent.target = "";
		logEvent.percent = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogLocalInfoEvent(msg2);
		event.fireLogInfoEvent(msg2);
		event.fireLogServerInfoEvent(msg2);
	}

	protected void uploadBackupFiles() throws IOException, InterruptedException, SQLException
	{
		if (cancelled)
		{
			return;
		}

		// Shadow paths are used only when the set asks for shadow copy and the platform supports
		// it. Otherwise each source path is checked as it stands.
		final boolean checkSource = backupSet.isShadowCopyEnabled();

		BackupProgressListener fileListener = new BackupProgressListener(this);
		executionGuard.register(fileListener);

		boolean directCopy = true;
		try
		{
			// Sorted in natural String order. The loop does not remove entries, so a path that is
			// warned about as missing stays in the list handed to the pipelines and is only left
			// out of the directCopy decision.
			final ArrayList sourceList = collectSourceFiles(backupSet);
			Collections.sort(sourceList);

			for (int i = 0; (i < sourceList.size()) && !cancelled; i++)
			{
				String pathName = (String) sourceList.get(i);
				File file = new File(pathName);
				File shadowFile;

				if (checkSource && SystemInfo.isShadowCopySupported)
				{
					String shadowPathName = shadowCopy.VolumeToShadowPath(pathName);

					// A drive root such as "C:\" is turned into a File with a "\" child under the
					// shadow path, so that the existence test uses the root of the shadow volume.
					if (pathName.endsWith(":\\"))
					{
						shadowFile = new File(shadowPathName, "\\");
					}
					else
					{
						shadowFile = new File(shadowPathName);
					}

					// A path counts as present when it is the bare UNC prefix, a special path, or
					// an existing file. Only a path that fails all three is warned about and
					// skipped.
					boolean notExists = !(shadowPathName.equals("\\\\") || FileOps.isSpecialPath(shadowPathName) || FileOps.exists(shadowFile));
					if (notExists)
					{
						String displayPath = pathName;
						// When the original path exists but its shadow does not, the warning shows
						// both, for example "C:\data -> <shadow path>", so the lost shadow can be
						// seen.
						if (FileOps.exists(file) && !pathName.equals(shadowFile.getPath()))
						{
							displayPath = pathName + " -> " + shadowFile.getPath();
						}

						String errMsg = resource.getMessage("BS_FILE_DOES_NOT_EXIST", displayPath);
						event.fireLogWarnEvent(errMsg);
						continue;
					}
				}
				else
				{
					String displayPath = pathName;
					shadowFile = new File(displayPath);

					boolean notExists = !(displayPath.equals("\\\\") || FileOps.isSpecialPath(displayPath) || FileOps.exists(shadowFile));
					if (notExists)
					{
						String errMsg = resource.getMessage("BS_FILE_DOES_NOT_EXIST", shadowFile.getPath());
						event.fireLogWarnEvent(errMsg);
						continue;
					}
				}

				// directCopy starts true and, once false, never goes back. It becomes false when
				// delta is off and at least one path exists, or in debug mode when a path maps to
				// a drive root under the local destination or is a volume root.
				if (!backupSet.isDeltaEnabled())
				{
					directCopy = false;
				}
				else
				{
					if (debugMode && (isDriveRoot(shadowCopy.ShadowPathToVolume(shadowFile.getAbsolutePath())) || isVolumeRoot(shadowFile.getAbsolutePath())))
					{
						directCopy = false;
					}
				}
			}

			// The same file source feeds the local pipeline first and then the remote one.
			ShadowCopyFileSource fileSource = new ShadowCopyFileSource(shadowCopy, resource, backupSet, event, directCopy);

			if (cancelled)
			{
				return;
			}

			if (seedLoadTask != null)
			{
				if (!seedLoadMode)
				{
					String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_BEGIN"));
					BackupLogInfo logEvent = new BackupLogInfo();
					logEvent.message = msg;
					logEvent.target = "";
					logEvent.percent = -1;
					event.fireLogBackupEvent(logEvent);

					event.fireLogLocalInfoEvent(msg);
					event.fireLogInfoEvent(msg);
					event.fireLogServerInfoEvent(msg);
				}

				try
				{
					// The copy task runs on its own thread while this thread feeds the seed-load
					// change file. endInput is in a finally so it is signalled even when feeding
					// throws, and only then is the thread joined.
					localCopyThread = new Thread(localBackupTask, "BackupToLocal");
					localCopyThread.start();
					uploadFiles(fileSource, sourceList, seedLoadTask);
				}
				finally
				{
					seedLoadTask.endInput();
				}
				localCopyThread.join();

				event.fireSetTotalLocalCopyPercentEvent(new Integer(100));

				// After the feed ends, the task is waited on, the destination folder and zip path
				// are created as folders if missing, the decrypt info is written, and the jobs are
				// removed. Any failure is logged to both error logs without stopping the remote
				// pipeline.
				localBackupTask.waitForCompletion();

				File localDestFolder = new File(localDestPath);

				try
				{
					if (!FileOps.exists(localDestFolder))
					{
						FileOps.createDirectory(localDestFolder, true);
					}

					File zipFile = LocalCopyPaths.getZipFile(localDestPath, backupSet.getId(), sessionName);

					if (!FileOps.exists(zipFile))
					{
						FileOps.createDirectory(zipFile, true);
					}

					DecryptSetInfo.writeInfo(backupSet, localDestPath);

					localBackupTask.removeJobs();
					seedLoadTask.close();

					if (!seedLoadMode)
					{
						String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_END"));
						BackupLogInfo logEvent = new BackupLogInfo();
						logEvent.message = msg;
						logEvent.target = "";
						logEvent.percent = -1;
						event.fireLogBackupEvent(logEvent);

						event.fireLogLocalInfoEvent(msg);
						event.fireLogInfoEvent(msg);
						event.fireLogServerInfoEvent(msg);
					}
				}
				catch (Exception e3)
				{
					event.fireLogErrorEvent(e3.getMessage());
					event.fireLogLocalErrorEvent(e3.getMessage());
				}
				finally
				{
					seedLoadTask.close();
				}
			}

			if (cancelled)
			{
				return;
			}

			if (uploadTask != null)
			{
				Object lockObject = null;
				Thread dispatcherThread = null;
				try
				{
					// Two worker threads are started: the request generator and the dispatcher
					// that draws from it under the shared rate limiter. There is a half-second
					// pause before files are fed.
					BackupSetDispatcher dispatcher = new BackupSetDispatcher(event, rateLimiter, fileBackupTask);

					requestThread = new Thread(fileBackupTask, "RequestGenerator");
					requestThread.start();

					dispatcherThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
					dispatcherThread.start();

					Thread.sleep(500);

					uploadFiles(fileSource, sourceList, uploadTask);
				}
				finally
				{
					// endInput is signalled even when feeding fails. The dispatcher thread is
					// joined and the request generator is waited on through waitForCompletion, and
					// only then is the upload change file closed.
					if (uploadTask != null)
					{
						uploadTask.endInput();
					}
				}

				if (dispatcherThread != null)
				{
					dispatcherThread.join();
				}

				event.fireSetTotalPercentEvent(new Integer(100));

				fileBackupTask.waitForCompletion();

				uploadTask.close();

				System.gc();
				System.gc();
				System.gc();
				System.runFinalization();
			}
		}
		catch (Exception ex)
		{
			// Any exception in either pipeline is reported as an error event and not rethrown, so
			// runBackupFlow goes on to its own cleanup.
			if (ObcLog.enabled)
			{
				ex.printStackTrace();
			}

			event.fireErrorEvent("[BackupSetCmd.uploadBackupFiles][" + ex.getClass().getName() + "] Error=" + ex.getMessage());
		}
		finally
		{
			// Reports a snapshot that was created during the run but no longer exists at the end.
			// The progress listener is removed whatever the outcome.
			if ((shadowCopy != null) && shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist())
			{
				event.fireLogErrorEvent(resource.getMessage("SC_MISSING"));
				event.fireLogLocalErrorEvent(resource.getMessage("SC_MISSING"));
			}
			executionGuard.unregister(fileListener);
		}
	}

	/**
	 * Old logs for the set are removed before the new session log is opened. The journal log opens
	 * only when offsiteEnabled is set, so enableSeedLoad has to be called before run() to affect
	 * it.
	 */
	protected void prepareBackup()
	{
		BackupLog.removeOld(backupSet.getId(), context);
		preBackup = new BackupLog(backupSet.getId(), sessionName, context);
		preBackup.open();

		if (offsiteEnabled)
		{
			offsiteTask = new JournalLog(backupSet.getId(), sessionName, localDestPath);
			offsiteTask.open();
		}
	}

	/**
	 * The logs are closed before the finish message is sent. An IOException from the pipe message
	 * is only printed, so the completed event with the current logStatus is still fired.
	 */
	protected void finishBackup()
	{
		if (preBackup != null)
		{
			preBackup.close();
		}

		if (offsiteTask != null)
		{
			offsiteTask.close();
		}

		try
		{
			if (networkShare != null)
			{
				String fileName = networkShare.getMessagePipeSlotPath() + File.separator + context.getInstanceFile().getCanonicalFile().getName();

				networkShare.sendPipe(fileName, resource.getMessage("BS_FINISH_BACKUP", backupSet.getName()));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		event.fireCompletedEvent(logStatus);
	}

	/**
	 * The end request carries the stop message key and job id. The last backup time is updated and
	 * saved only if that request does not throw, and any failure is logged as an error. The local
	 * end event is fired in every case.
	 */
	protected void logEndBackup()
	{
		BackupSetSettings setSetting = context.getSettings();
		String user = setSetting.getUserName();
		String pwd = setSetting.getPassword();

		String setId = backupSet.getId();
		try
		{
			new EndBackup(user, pwd, setId, sessionName, runInfo.getJobId(), stopMessageKey, context).log(event);

			// Set the last backup time as now.
			backupSet.setLastBackupTime(System.currentTimeMillis());
			// log the above setting to the xml file.
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		event.fireLogEndLocalEvent(stopMessageKey);
	}

	/**
	 * return the driver letters from user selection
	 *
	 * @param userSelection
	 *            Collection
	 * @return Collection
	 */
	public ArrayList getDriveLetters(Collection userSelection)
	{
		ArrayList sourceDriveLetters = new ArrayList();
		HashMap tempSourcePaths = new HashMap();

		Iterator it = userSelection.iterator();
		String[] driveLetters = DriveUtil.getDriveLetters();

		while (it.hasNext())
		{ // if more than one folder selected in the same drive, only one record will be stored
			String fileName = (String) it.next();

			for (int i = 0; i < driveLetters.length; i++)
			{
				String lettersWithUNCPath = DriveUtil.getDrivePath(driveLetters[i]);

				if (fileName.startsWith(lettersWithUNCPath) || lettersWithUNCPath.startsWith(fileName))
				{
					tempSourcePaths.put(lettersWithUNCPath, new Integer(DriveUtil.getDriveType(lettersWithUNCPath)));
					break;
				}
			}
		}

		Set pathSet = tempSourcePaths.entrySet();
		it = pathSet.iterator();

		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();

			String pathKey = (String) entry.getKey();
			Integer drivePathvalue = (Integer) entry.getValue();
			int driveType = drivePathvalue.intValue();

			if (driveType == 3)
			{
				sourceDriveLetters.add(pathKey.substring(0, 2)); // only the drive letters
			}
		}

		return sourceDriveLetters;
	}

	/**
	 * True only when the path's parent is exactly localDestPath/<set id> and its name equals one
	 * of DriveUtil's drive letters. With encoded drive names, a two-character name such as "C_" is
	 * first turned into "C:\" before the comparison.
	 */
	public boolean isDriveRoot(String filePath)
	{
		if (new File(localDestPath, backupSet.getId()).getAbsolutePath().equals(new File(filePath).getParent()))
		{
			String fileName = new File(filePath).getName();
			if (BackupContext.useEncodedDriveNames && (fileName.length() == 2) && (fileName.charAt(1) == '_'))
			{
				fileName = fileName.substring(0, 1) + ":\\";
			}

			String[] driveLetters = DriveUtil.getDriveLetters();
			for (int i = 0; i < driveLetters.length; i++)
			{
				if (fileName.equals(driveLetters[i]))
					return true;
			}

		}
		return false;
	}

	/**
	 * Runs "chmod -R 777" on the path and blocks until it ends. The exit status is not checked.
	 */
	public void setPermissions(String path) throws IOException, InterruptedException
	{
		if (needChmod || SystemInfo.isMac)
		{
			String[] cmdArray = { "/bin/chmod", "-R", "777", path };
			Process chmodProc = Runtime.getRuntime().exec(cmdArray);
			chmodProc.waitFor();
		}
	}

	/**
	 * The first reply line must equal the OK reply. Any other line is thrown as an exception with
	 * that line as its message, and every failure is turned into an interrupted-by-system event,
	 * not thrown to the caller.
	 */
	protected void sendStartRequest()
	{
		if (cancelled)
		{
			return;
		}
		try
		{
			ClientCredentials user = context.getUserAccount();
			String userId = user.getLoginName();
			String pwd = user.getPassword();

			StartBackup request = new StartBackup(userId, pwd, backupSet.getId(), sessionName, getRpcMode(), runInfo.getJobId(), context);
			InputStream is = request.send();

			BufferedReader in = new BufferedReader(new InputStreamReader(is));

			try
			{
				String line = in.readLine();

				if (!"<Reply><OK/></Reply>".equals(line))
				{
					throw new Exception(line);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			String errorMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(errorMsg);
		}
	}

	/**
	 * Classifies by the localized message text and not the key: the with-error text sets the
	 * status to "erro" and logs an error, the plain success text logs info, and any other text
	 * sets "warn". The final progress event always reports 100 percent.
	 */
	protected void reportStopResult(String stopMsg)
	{
		if (resource.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(stopMsg))
		{
			logStatus = "erro";
			event.fireLogErrorEvent(stopMsg);
		}
		else if (resource.getMessage("BS_STOP_SUCCESS").equals(stopMsg))
		{
			event.fireLogInfoEvent(stopMsg);
		}
		else
		{
			logStatus = "warn";
			event.fireLogWarnEvent(stopMsg);
		}

		BackupLogInfo logEvent = new BackupLogInfo(); // report stop result at 100%
		logEvent.message = stopMsg;
		logEvent.target = "";
		logEvent.percent = 100;
		event.fireLogBackupEvent(logEvent);
	}

	protected void onStart()
	{
	}

	/**
	 * Build order matters: the request generator must exist before createUploadTask, and both use
	 * the shared rate limiter.
	 */
	protected void createFileBackupTask() throws BytesException
	{
		fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	}

	protected void createUploadTask(boolean deltaFlag) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
	{
		uploadTask = new BackupSetChangeFile(context, backupSet, remoteFileTree, event, deltaFlag, fileBackupTask);
	}

	protected void createSeedLoadTask(boolean deltaFlag) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
	{
		seedLoadTask = new BackupSetChangeFileLocal(context, backupSet, localFileTree, event, offsiteEnabled, deltaFlag, localBackupTask);
	}

	/**
	 * A run is skipped only when deleteTempFile reports a run already in progress and that run's
	 * type is not "CDP". For example, a type of "CDP" never causes a skip, while any other type,
	 * or null, does.
	 */
	protected boolean shouldSkipRun(RunningBackupInfo skipEvent)
	{
		if (deleteTempFile(ipcThread, skipEvent) && isNotCdpMode(skipEvent.getBackupType()))
		{
			return true;
		}
		return false;
	}

	protected boolean isNotCdpMode(String backupType)
	{
		return !"CDP".equals(backupType);
	}

	/**
	 * Fires the interrupted-by-running event, prints a console line in scheduler mode, then calls
	 * the onSkip hook with the running backup's type.
	 */
	protected void skipRunning(String stopmsg)
	{
		event.fireInterruptedByRunning("");
		if (schedulerMode)
		{
			System.out.println("Backup is still running. Scheduled backup skipped.");
		}
		onSkip(stopmsg);
	}

	protected void cleanupAfterBackup() throws IOException, InterruptedException
	{
		// This local needChmod hides the static field of the same name. Here the edition alone
		// decides whether the lock folder permissions are changed.
		boolean needChmod = BackupContext.getEdition().isChmodRequired();
		if (needChmod)
		{
			String backupSetLockFolderPath = backupSet.getLockFolderPath();
			setPermissions(backupSetLockFolderPath);
		}
	}

	protected void setupShadowCopy() throws MSVMExpt, IOException
	{
		if (BackupContext.getEdition().isDriveRootCheckRequired())
		{
			isDriveRoot(backupSet.getSelectedFolder());
		}
		// Created whether or not shadow copy is enabled, so later code can call methods on it. A
		// snapshot is requested only on the paid path below.
		shadowCopy = new ShadowCopy(event);

		if (shadowCopyEnabled)
		{
			if (ShadowCopy.libraryLoaded)
			{
				Collection selectedFiles = backupSet.getSelectedFiles(SystemInfo.isWindows);
				boolean waitOrSkipWatchEvent = false;
				long waitStartTime = System.currentTimeMillis();

				// An unpaid edition only logs a notice and runs without a snapshot. The watcher
				// polling happens only when the selection maps to at least one drive of type 3.
				if (selectedFiles.size() != 0)
				{
					if (!paidEdition)
					{
						event.fireLogInfoEvent(resource.getMessage("SC_PAID_TO_ENABLE"));
						event.fireLogLocalInfoEvent(resource.getMessage("SC_PAID_TO_ENABLE"));
					}
					else
					{
						ArrayList sourceDriveLetters = getDriveLetters(selectedFiles);
						if (sourceDriveLetters.size() != 0)
						{
							while (true)
							{
								if (cancelled)
								{
									return;
								}

								long currentTime = System.currentTimeMillis();
								long timeElapsed = currentTime - waitStartTime; // ms

								// While another snapshot is in progress, the task logs a waiting
								// message and waits at most one minute before polling again. Once
								// 600000 ms, that is 10 minutes, have passed since the start, it
								// gives up waiting.
								if (timeElapsed > 600000) // time out after waiting for 10 mins
								{
									waitOrSkipWatchEvent = true;
									break;
								}
								else
								{
									if (!snapshotWatcher.isSnapshotInProgress())
									{
										break;
									}
									else
									{
										String vssEvent = resource.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
										String msg = resource.getMessage("SC_WAITING");

										BackupLogInfo logEvent = new BackupLogInfo();
										logEvent.message = vssEvent;
										logEvent.target = "";
										logEvent.percent = -1;
										event.fireLogBackupEvent(logEvent);

										logEvent.message = msg;
										event.fireLogBackupEvent(logEvent);

										event.fireLogLocalInfoEvent(vssEvent);
										event.fireLogLocalInfoEvent(msg);
										event.fireLogInfoEvent(vssEvent);
										event.fireLogInfoEvent(msg);

										logLock.awaitSignal(1 * 60 * 1000); // wait for 1 min
									}
								}
							}

							// After a timeout, the backup goes on without a snapshot and says so.
							// Otherwise the watcher is started and shadow volume names are
							// requested for the collected drive letters. A cancel inside the loop
							// returns before either branch.
							if (waitOrSkipWatchEvent)
							{
								String msg = resource.getMessage("SC_NORMAL_RUN");

								BackupLogInfo logEvent = new BackupLogInfo();
								logEvent.message = msg;
								logEvent.target = "";
								logEvent.percent = -1;
								event.fireLogBackupEvent(logEvent);
								event.fireLogLocalInfoEvent(msg);
								event.fireLogInfoEvent(msg);
								event.fireLogServerInfoEvent(msg);
							}
							else
							{
								snapshotWatcher.start();
								event.fireStartSnapShotEvent("");
								shadowCopy.getVolumeShadowName(sourceDriveLetters, ObcLog.enabled);
							}
						}
					}
				}
			}
		}
	}

	protected void onSkip(String stopmsg)
	{
	}

	// let the thread execute gently
	protected void logBackupStart()
	{
		// The priority stays lowered for the rest of this thread's run, including cleanup. The
		// message key comes from the edition and is formatted with the product and platform name.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		String obcName = SystemInfo.productName + " (" + SystemInfo.getPlatformDescription() + ")";
		String msgKey = BackupContext.getEdition().getRunMessageKey();
		String msg = resource.getMessage(msgKey, obcName, "6.9.0.0");

		BackupLogInfo logEvent = new BackupLogInfo();
		logEvent.message = msg;
		logEvent.target = "";
		logEvent.percent = -1;
		event.fireLogBackupEvent(logEvent);

		event.fireLogLocalInfoEvent(msg);
		event.fireLogInfoEvent(msg);
		event.fireLogServerInfoEvent(msg);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");
	}

	protected void createLocalBackupTask(VirtualMachineFile offsiteFileStore)
	{
		// The final flag is the opposite of seedLoadMode, matching the flag given to the local
		// tree in readLocalFiles.
		localBackupTask = new BackupToLocalTask(offsiteFileStore, context, backupSet, sessionName, event, backupMode, !seedLoadMode);
	}

	protected void mergeDeltas() throws IOException
	{
		// A merge is sent only when the set needs one and the settings enable it. If the setting
		// is off, this is reported as info and not as an error.
		if (!backupSet.isMergeRequired())
		{
			return;
		}
		if (!context.getSettings().isDeltaMergeEnabled())
		{
			event.fireInfoEvent(resource.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
			return;
		}
		ClientCredentials user = context.getUserAccount();
		MergeSetting arg = backupSet.getMergeSetting();
		InputStream is = new DeltaMergeRequest(context, user.getLoginName(), user.getPassword(), backupSet.getId(), arg.getValue()).send();
		try
		{
			is = new TolerantGzipInputStream(is);

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try
			{
				String line = reader.readLine();

				if ("<Reply><OK/></Reply>".equals(line))
				{
					return;
				}
				event.fireLogErrorEvent(resource.getMessage("BS_LOG_SERVER_ERROR", line));
			}
			catch (Exception e)
			{
				event.fireLogErrorEvent(e.getMessage());
			}
			finally
			{
				reader.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * This method generates the list of files which will be backup.
	 * It include sub-folders and filter files.
	 *
	 * @param bSet
	 * @return ArrayList of String objects, representing file path.
	 */
	private ArrayList collectSourceFiles(BackupSet bSet)
	{
		ArrayList sourceList = new ArrayList(128);
		ArrayList backupFiles = bSet.getSelectedSources();
		for (int i = 0; i < backupFiles.size(); i++)
		{
			String pathName = (String) backupFiles.get(i);

			// Paths that do not start with the UNC prefix pass straight through. The bare prefix
			// "\\", and a host with no share such as "\\host", whose parent is "\\", are warned
			// about and skipped.
			if (pathName.startsWith("\\\\") == false)
			{
			}
			else if ("\\\\".equals(pathName))
			{ // bare UNC prefix
				String backupMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", pathName);
				event.fireLogWarnEvent(backupMsg);
				continue;
			}
			else if ("\\\\".equals(new File(pathName).getParent()))
			{ // UNC host without a share
				String backupMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", pathName);
				event.fireLogWarnEvent(backupMsg);
				continue;
			}

			if (FileOps.exists(new File(pathName)) == false)
			{ // cannot get the file
				String backupMsg = resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", pathName);
				event.fireLogWarnEvent(backupMsg);
			}
			else
			{
				if (SystemInfo.isWindows)
				{
					try
					{
						// On Windows, paths are made canonical. If that fails, the message is
						// printed and the original path is kept.
						pathName = (new File(pathName)).getCanonicalPath();
					}
					catch (IOException ex)
					{
						System.out.println(ex.getMessage());
					}
				}
				sourceList.add(pathName);
			}
		}

		ArrayList backupFilters = bSet.getFilters();
		for (int i = 0; i < backupFilters.size(); i++)
		{
			FileFilter filter = (FileFilter) backupFilters.get(i);
			// Both include and exclude filters add paths: the top directory if one is set, or else
			// every path of the filter.
			if (filter.isIncludeFilter() || filter.isExcludeFilter())
			{
				String sPathNameTemp = filter.getTopDir();
				ArrayList sPathNames;

				if ("".equals(sPathNameTemp))
				{
					sPathNames = filter.getPaths();
				}
				else
				{
					sPathNames = new ArrayList();
					sPathNames.add(sPathNameTemp);
				}

				String sPathName = null;

				for (Iterator j = sPathNames.iterator(); j.hasNext();)
				{
					sPathName = (String) j.next();

					// In case the path contain a backslash, e.g. C:\ instead of C:
					if ((new File(sPathName)).getParentFile() != null)
					{
						if (sPathName.endsWith(File.separator))
						{
							sPathName = sPathName.substring(0, sPathName.length() - 1);
						}
					}

					// a UNC host path has no parent file, so a special condition is made here
					// (i.e. there is another statement in below that handles all other cases for network folder)
					if (sPathName.startsWith("\\\\") == false)
					{
					}
					else if ("\\\\".equals(sPathName))
					{ // bare UNC prefix
						String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
						event.fireLogWarnEvent(backupMsg);
						continue;
					}
					else if ("\\\\".equals(new File(sPathName).getParent()))
					{ // UNC host without a share
						String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
						event.fireLogWarnEvent(backupMsg);
						continue;
					}

					File sPathNameFile = new File(sPathName);
					boolean cannotGetFile = !FileOps.exists(sPathNameFile);

					if (cannotGetFile)
					{ // cannot get the file
						if (sPathNameFile.getParentFile() == null)
						{ // e.g. C:\ for M/S Window
							String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
							event.fireLogWarnEvent(backupMsg);
						}
						else
						{
							String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
							event.fireLogWarnEvent(backupMsg);
						}
						continue;
					}
					else if (SystemInfo.isWindows || SystemInfo.useCanonicalFilterPath)
					{
						try
						{
							sPathName = sPathNameFile.getCanonicalPath();
						}
						catch (Exception e)
						{
							sPathName = sPathNameFile.getAbsolutePath();
						}
					}

					// Existence is checked again after canonicalization, because the new path can
					// differ from the one checked above.
					cannotGetFile = !FileOps.exists(new File(sPathName));
					if (cannotGetFile)
					{ // cannot get the file
						if (sPathNameFile.getParentFile() == null)
						{
							String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
							event.fireLogWarnEvent(backupMsg);
						}
						else
						{
							String backupMsg = resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", sPathName);
							event.fireLogWarnEvent(backupMsg);
						}
					}
					else
					{
						sourceList.add(sPathName);
					}
				}
			}
		}
		// The combined list of selected and filter paths is handed to the backup set to filter
		// before it is returned.
		bSet.filterSources(sourceList, SystemInfo.isWindows);
		return sourceList;
	}

	protected void onPrepare()
	{
	}

	protected void enableSeedLoad(String seedLoadDestPath)
	{
		// This must be called before run(): prepareBackup reads offsiteEnabled, and runBackupFlow
		// reads needsRemoteSync and localDestPath.
		offsiteEnabled = true; // it will used as local backup
		needsRemoteSync = false; // seed load will not sync with remote
		seedLoadMode = true;
		localDestPath = BackupSet.getSeedLoadPath(context, seedLoadDestPath);
	}

	protected void uploadFiles(BackupFileSource fileSource, ArrayList sourceList, BackupSetChangeFile uploadTask) throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// Used by both pipelines. The seed-load change file is passed in through this parameter
		// type as well.
		new ShallUploadSyncer(uploadTask, fileSource, event).start(backupSet, sourceList);
	}

	protected void onFinish()
	{
	}

	protected BackupMode getRpcMode()
	{
		// Continuous mode comes first, so a continuous set is reported as CONTINUOUS even when the
		// scheduler started it.
		if (backupSet.isContinuous())
			return BackupMode.CONTINUOUS;
		else if (schedulerMode)
			return BackupMode.SCHEDULED;
		else
			return BackupMode.MANUAL;
	}

	private static final boolean isVolumeRoot(String filePath)
	{
		if (SystemInfo.isMac)
		{
			String VOLUMES = "/Volumes/";

			if ("/".equals(filePath) || VOLUMES.equals(filePath))
			{
				return true;
			}

			// On Mac, a directory one level below "/Volumes/" counts as a volume root, for example
			// "/Volumes/Data" or "/Volumes/Data/", while "/Volumes/Data/x" does not.
			String trimmedPath = StringUtil.removeTrailing(filePath, "/");
			if (trimmedPath.startsWith(VOLUMES) && (trimmedPath.length() > VOLUMES.length()) && (trimmedPath.indexOf("/", VOLUMES.length() + 1) == -1) // e.g./Volumes/Applications
					&& new File(filePath).isDirectory())
			{
				return true;
			}
		}

		if (SystemInfo.isWindows)
		{
			final String PREFIX = "\\\\";
			final String EXTENDED_PREFIX = PREFIX + "?\\";

			// For a UNC path that is not in the extended form, the leading prefix and trailing
			// separator are removed and the remaining separators are counted. For example,
			// "\\host\share\" becomes "host\share", which has no second separator, so it is a
			// root, while "\\host\share\dir" is not.
			if (filePath.startsWith(PREFIX) && (filePath.startsWith(EXTENDED_PREFIX) == false))
			{
				filePath = StringUtil.removeLeading(filePath, PREFIX);
				filePath = StringUtil.removeTrailing(filePath, "\\");
				int foundIndex = filePath.indexOf("\\");
				if (foundIndex == -1)
				{
					return true;
				}

				foundIndex = filePath.indexOf("\\", foundIndex + 1);
				if (foundIndex == -1)
				{
					return true;
				}
			}
		}
		else if (SystemInfo.isOtherOs || needChmod)
		{
		}
		return false;
	}

	public static String formatError(Throwable error)
	{
		// With logging enabled, the full stack trace is returned. Otherwise the cause chain is
		// joined as "[Cls] msg, caused by [Cls2] msg2", following getCause until it returns null.
		if (ObcLog.enabled)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
			PrintStream ps = new PrintStream(bos);
			try
			{
				error.printStackTrace(ps);
			}
			finally
			{
				ps.close();
			}
			return bos.toString();
		}
		else
		{
			StringBuffer sb = new StringBuffer(1024);
			Throwable iter = error;

			do
			{
				if (iter != error)
				{
					sb.append(", caused by ");
				}
				sb.append("[");
				sb.append(iter.getClass().getName());
				sb.append("] ");
				sb.append(iter.getMessage());
			}
			while ((iter = iter.getCause()) != null);

			return sb.toString();
		}
	}

}
