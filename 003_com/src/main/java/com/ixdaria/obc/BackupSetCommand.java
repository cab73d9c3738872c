/*
 * Runs one backup job for a backup set and reports its progress through events, logs and, when the
 * Windows helper is present, message pipes. The constructor works out the shadow copy and local
 * copy flags, starts the logger threads and builds the request generator and IPC helpers. run()
 * calls executeJob and then, in every case, reports the end to the server, logs the stop status
 * and shuts the loggers down. executeJob checks preconditions, guards against a second run, maps
 * network shares and may take a volume snapshot. It then takes either the local-copy-only path or
 * the normal path: build the remote tree on its own thread, read local files, optionally copy
 * locally, generate change lists and dispatch them. The stopped flag, set from outside through
 * setStopped, is checked at the start of each step so that a stop skips the remaining work but
 * still passes through the cleanup blocks.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackupSetCommand extends BackupTask
{
	private static final boolean verbose = SystemEnvironment.IS_WINDOWS_NT_OR_LATER;

	/**
	 * Guards the running file in the backup directory: it is checked for another run before the
	 * job starts, started only after that check, and asked to stop in executeJob's outer cleanup.
	 */
	private BackupIpcThread backupIpc;
	/**
	 * Created only when shadowCopyEnabled is true, and every use of it sits behind that flag or
	 * inside the snapshot branch that needs the flag.
	 */
	private ShadowIpcServer shadowIpc = null;
	/**
	 * Started in the constructor only when windowsUtil is non-null.
	 */
	private Thread otherThread = new HeartbeatThread(this, "[Thread][RunByOtherThrd]");
	/**
	 * Added to the event support in the constructor and removed in finishBackup at the end of run.
	 */
	private EventListener eventListener = new BackupJobEventListener(this);

	private static final boolean traceEnabled = SystemEnvironment.IS_WINDOWS_2000_OR_LATER;
	/**
	 * True when the system property equals "true" in any letter case, or when running under the
	 * system account; it is passed to BackupIpcThread and decides whether a skipped scheduled run
	 * prints a console message.
	 */
	protected static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemEnvironment.isSystemAccount();

	private boolean finished = false;
	/**
	 * Set through setStopped; each step method and the snapshot wait loop return early when it is
	 * true.
	 */
	private boolean stopped = false;
	private TimedLatch sleeper = new TimedLatch();
	/**
	 * The same queue, created with argument 2, is given to both the RequestGenerator and the
	 * BlockDispatcher started in runDispatcher.
	 */
	private EventPipe taskQueue = new BoundedTaskQueue(2);
	/**
	 * Its stop status is set on the early exits of executeJob and read in run's cleanup, so it
	 * must be non-null once the constructor returns.
	 */
	private RequestGenerator dispatcher = null;

	private BackupSet backupSet;
	/**
	 * Supplies the sequence values sent with the start request in verifyRemoteReply and the end
	 * request in recordBackupEnd, and is also shared with the RequestGenerator.
	 */
	private SequenceCounter progress;
	private String sessionId;
	/**
	 * Server-side listing built in startRemoteTreeBuild and filled by the remote tree builder
	 * thread.
	 */
	private RemoteFileTree remoteTree;
	/**
	 * Source files of the backup set, replaced by the result of buildTree in readLocalFiles.
	 */
	private DirectoryList localTree;
	/**
	 * Files already at the local copy destination, read in readExtraLocalFiles.
	 */
	private LocalFileTree extraLocalTree;

	private BackupSetLogger changeStore;
	private BackupToLocalLogger offsiteCopier = null;
	private Thread remoteTreeThread;

	/**
	 * Still null when the RequestGenerator is built; the instance created in executeJob reaches
	 * the generator later through setNodeSet.
	 */
	private BackupParams changeFile;
	private BackupParams extraChangeFile;

	/**
	 * Created in executeJob; the cleanup checks it for null because an exception can occur before
	 * it is created.
	 */
	private ShadowCopy shadowCopy = null;
	private boolean premium; // check if backupset is premium
	private boolean hasLicense; // check if the backup destination has license
	private boolean shadowCopyEnabled = false;
	private File dataDir;
	private File fileSetDir;

	// if platform is neither mac nor windows nor netware, then chmod -R 777 must be called
	private static boolean chmodRequired = !SystemEnvironment.IS_MAC && !SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_NETWARE;
	/**
	 * Starts as [info]; fireStopStatus changes it to [erro] or [warn], and finishBackup passes it
	 * with the completed event.
	 */
	private String logPrefix = "[info]";
	private Uploader report = null;
	private String jobLabel;
	/**
	 * True only when global settings allow local copies and the backup set enables them.
	 */
	private boolean localCopyEnabled = false;
	private String pipePath;
	/**
	 * Set through setRemoteDownloaded; after the remote tree thread is joined, a false value with
	 * no stop turns into a failure.
	 */
	private boolean remoteDownloaded = false;

	/**
	 * Delegates with a freshly generated session id.
	 */
	public BackupSetCommand(BackupContext context, String byBackupSetId, BackupSetEvent eventSupport, String jobLabel) throws IOException
	{
		this(context, byBackupSetId, eventSupport, jobLabel, generateSessionId());
	}

	/**
	 * Takes the session id before the event support and delegates to the constructor that takes it
	 * last.
	 */
	public BackupSetCommand(BackupContext context, String byBackupSetId, String logSessionId, BackupSetEvent eventSupport, String jobLabel) throws IOException
	{
		this(context, byBackupSetId, eventSupport, jobLabel, logSessionId);
	}

	/**
	 * Order matters: sessionId and localCopyEnabled must be set before initStores, which uses
	 * both, and initStores runs before the RequestGenerator is built. Example: a premium set on a
	 * licensed destination under Windows XP or later gets shadowCopyEnabled true and a
	 * ShadowIpcServer; if any one of those three is missing, shadowIpc stays null.
	 */
	public BackupSetCommand(BackupContext context, String byBackupSetId, BackupSetEvent eventSupport, String jobLabel, String logSessionId) throws IOException
	{
		super(context, eventSupport);

		this.backupSet = context.getDestination().getBackupSet(byBackupSetId);
		this.dataDir = context.getDataDir();
		this.jobLabel = jobLabel;
		this.progress = new SequenceCounter();

		eventSupport.addListener(eventListener);
		this.premium = context.getDestination().getBackupSet(byBackupSetId).isPremium();
		this.hasLicense = context.getDestination().isLicensed();
		this.shadowCopyEnabled = premium && hasLicense && SystemEnvironment.IS_WINDOWS_XP_OR_LATER; // check license/premium
		// Both the global allowance and the per-set setting must be true; initStores reads this
		// flag to decide whether to start the local copy logger.
		this.localCopyEnabled = BackupContext.getGlobalSettings().isLocalCopyAllowed() && backupSet.getLocalBackupSettings().isLocalEnabled();
		this.sessionId = logSessionId;

		initStores();
		// changeFile is still null at this point.
		this.dispatcher = new RequestGenerator(changeFile, eventSupport, backupSet, sessionId, taskQueue, progress, context, jobLabel);
		this.fileSetDir = backupSet.getFileSetDir();

		// Falls back to the backup directory when the stored fileset directory is not valid.
		if (!backupSet.isValidFileSetDir(fileSetDir)) // if not found
			this.fileSetDir = backupSet.getBackupDir(); // read/create from backup/fileset

		if (windowsUtil != null)
		{
			// The pipe path is the helper's slot directory plus the canonical name of the job
			// directory.
			pipePath = windowsUtil.getPipeSlotPath() + File.separator + context.getJobDir().getCanonicalFile().getName();
			otherThread.start();
		}

		// Constructed here but not started until executeJob has ruled out another running job.
		backupIpc = new BackupIpcThread(this.backupSet.getBackupDir(), eventSupport, schedulerEnabled, "[Thread][BackupIpcThread]");

		// if backupset is premium and destination is licensed and OS is Windows XP or later, then it is
		// allowed to run with ShadowCopy mode
		if (shadowCopyEnabled)
		{
			// The snapshot IPC directory sits under the set's storage directory.
			File ipcDir = new File(this.backupSet.getStorageDir(), "ShadowCopy" + File.separator + "ipc");

			shadowIpc = new ShadowIpcServer(ipcDir, eventSupport, false, "[Thread][ShadowCopyIpcThread]");
		}

		// Resets a static total, so the wait time it holds covers this job only.
		BlockRequestSender.resetTotalWaitTime();
	}

	/**
	 * Entry point of the job thread. Any throwable from executeJob is printed and logged as an
	 * error instead of being thrown on; the cleanup then reports the end to the server, logs the
	 * stop status and closes the loggers, in that order.
	 */
	public final void run()
	{
		try
		{
			IdMapping.debug("BackupSetCmd", "Execute...");
			executeJob();
		}
		catch (Throwable t)
		{
			t.printStackTrace();

			this.event.fireLogErrorEvent(t.getMessage());
		}
		finally
		{
			recordBackupEnd();
			// The stop status is a message key, which is translated here before fireStopStatus
			// compares it.
			fireStopStatus(messages.getMessage(dispatcher.getStopStatus()));
			finishBackup();
		}
	}

	private final void executeJob() throws IOException, InterruptedException
	{
		// The backup privilege and process priority are changed only when the job is not running
		// as a service and the Windows helper is present.
		if (!context.isService() && windowsUtil != null)
		{
			windowsUtil.enableBackupPrivilege();

			windowsUtil.setPriority(16384); // BELOW_NORMAL_PRIORITY_CLASS
		}

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// Example: an OS description of Windows with version 10.0 gives the text "Windows (10.0)".
		String info = new StringBuffer().append(SystemEnvironment.OS_DESCRIPTION).append(" ").append("(").append(SystemEnvironment.getOsVersion()).append(")").toString();

		String info2 = messages.getMessage(BackupContext.getGlobalSettings().getAppName(), info, "5.5.7.4");

		event.fireLogInfoEvent(info2);

		// This entry object is filled again and fired again for the later messages in this method.
		KeyValueEntry logEntry = new KeyValueEntry();
		logEntry.key = info2;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

		// Display verbose log to the server side
		event.fireLogServerInfoEvent(info2);

		// Display verbose log to the client side's local log
		event.fireLogLocalInfoEvent(info2);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");

		if (windowsUtil != null)
		{
			String msgPipePath = windowsUtil.getMessagePipeSlotPath() + File.separator + context.getJobDir().getCanonicalFile().getName();
			windowsUtil.sendPipe(msgPipePath, messages.getMessage("BS_START_BACKUP", backupSet.getName()));
		}

		// From here on, every exit, including the early returns, passes through the outer cleanup
		// below, which releases the trees, runs post commands and stops the IPC thread.
		try
		{
			// check if it is NAS engine and Jvm Royalty has been purchased
			if (!context.getDestination().isJvmRoyaltyEnabled() && SystemEnvironment.IS_HEADLESS) // is for NAS engine and jvm-royalty not enable by user
			{
				// The JVM royalty check fails on a headless engine, so the job ends with a warning
				// status and no files are read.
				event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));

				dispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
				return;
			}

			// With no files and no directories selected, the job ends with a warning status.
			if (backupSet.getSelectedFiles().isEmpty() && backupSet.getSelectedDirs().isEmpty())
			{
				event.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
				event.fireLogLocalWarnEvent("NO_FILE_SELECTED_BACKUP");

				dispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
				return;
			}

			// prevent duplicate run of the backup job
			if (backupIpc.isRunningHeld())
			{
				// Stays empty if the tag cannot be read, and an empty tag is handled like any tag
				// other than CDP.
				String runningTag = "";

				try
				{
					runningTag = backupIpc.readRunningTag();
				}
				catch (Throwable t)
				{
				}

				// A CDP tag lets this job go ahead at once. For any other tag the running file is
				// deleted and the job waits 10 seconds; if the file exists again after the wait,
				// the other job still holds it, so this run is reported as interrupted and ends.
				if (!"CDP".equals(runningTag))
				{
					File runningTagFile = backupIpc.getRunningFile();
					runningTagFile.delete();

					new TimedLatch().await(10000L); // give the running job time to stop

					if (runningTagFile.exists())
					{
						event.fireInterruptedByRunning("");

						if (schedulerEnabled)
							System.out.println("Backup is still running. Scheduled backup skipped.");

						return;
					}
				}
			}

			// Started only after the duplicate check, so this job claims the running file only
			// once no other job holds it.
			backupIpc.start();

			if (BackupContext.getGlobalSettings().hasPreCommands())
			{
				runPreCommands(backupSet.getPreCommands());
			}

			// call NETUSE so user can backup network drive
			if (windowsUtil != null)
			{
				// Only UNC paths from the selected files are mapped, reduced to their server and
				// share roots.
				ArrayList list = getUniqueNetworkPaths(backupSet.getSelectedFiles());

				for (int i = 0; i < list.size(); i++)
				{
					String path = (String) list.get(i);

					String username = backupSet.getUserName();

					// if no username, skip calling net use
					if (username != null && !"".equals(username))
					{
						try
						{
							if (!"".equals(backupSet.getDomainName()) && backupSet.getDomainName() != null)
								username = backupSet.getDomainName() + File.separator + backupSet.getUserName();

							String password = backupSet.getPassword();
							windowsUtil.netUse(username, password, path);
						}
						catch (IOException e)
						{
							// A failure on one share is printed, and the loop goes on to the next
							// share.
							System.out.println("[BackupSetCmd.executeJob][NetUse] \"" + path + "\" " + e.getMessage());
						}
					}
				}
			}

			try
			{
				// Created on every run, even when no snapshot is taken, because the checks that
				// follow call IsSnapShotCreated on it.
				shadowCopy = new ShadowCopy(event);

				// if shadow copy is not enable
				// and os is windows xpor later version
				// remind user
				if (!shadowCopyEnabled)
				{
					if (premium && SystemEnvironment.IS_WINDOWS_XP_OR_LATER)
					{
						event.fireLogInfoEvent(messages.getMessage("SC_PAID_TO_ENABLE"));
						event.fireLogLocalInfoEvent(messages.getMessage("SC_PAID_TO_ENABLE"));
						logEntry.key = messages.getMessage("SC_PAID_TO_ENABLE");
						logEntry.value = "";
						logEntry.index = -1;

						event.fireLogBackupEvent(logEntry);
					}
				}
				else if (ShadowCopy.enabled)
				{
					// if shadow copy is enable, wait up to 10 min for another snapshot to finish
					Collection snapShotPath = backupSet.getSnapshotPaths();

					boolean snapShotNotFinished = false; // set when another snapshot is still running after the wait
					long start = System.currentTimeMillis();

					if (snapShotPath.size() != 0)
					{
						ArrayList volumeList = getVolumesToSnapshot(snapShotPath);

						// Nothing is waited for or snapshotted unless at least one selected path
						// maps to a fixed drive.
						if (volumeList.size() != 0)
						{
							// Each pass checks for a stop, then for the 10-minute cap of 600000
							// ms, then whether another snapshot holds the IPC; a held IPC means
							// logging and a 60-second wait, so the loop makes about ten waits
							// before giving up.
							while (true)
							{
								if (stopped)
									return;

								if (System.currentTimeMillis() - start > 60000L * 10L) // if exceed 10 min
								{
									snapShotNotFinished = true;
									break;
								}
								else if (shadowIpc.isRunningHeld())
								{
									event.fireLogInfoEvent(messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
									event.fireLogInfoEvent(messages.getMessage("SC_WAITING"));
									event.fireLogLocalInfoEvent(messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
									event.fireLogLocalInfoEvent(messages.getMessage("SC_WAITING"));
									logEntry.key = messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
									logEntry.value = "";
									logEntry.index = -1;

									event.fireLogBackupEvent(logEntry);

									event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

									logEntry.key = messages.getMessage("SC_WAITING");
									logEntry.value = "";
									logEntry.index = -1;

									event.fireLogBackupEvent(logEntry);

									new TimedLatch().await(60000L);
								}
								else
								{
									break;
								}
							}

							// The snapshot is taken only when the loop ended because no other
							// snapshot held the IPC.
							if (!snapShotNotFinished)
							{
								shadowIpc.start();

								event.fireStartSnapShotEvent("");

								// Called before the volume shadow names are requested for the
								// chosen drives.
								FileBase.prepare();
								shadowCopy.getVolumeShadowName(volumeList, IdMapping.debugEnabled);
							}
							else
							{
								// When the wait timed out, the backup goes on without a snapshot
								// and the user is told.
								event.fireLogInfoEvent(messages.getMessage("SC_NORMAL_RUN"));
								logEntry.key = messages.getMessage("SC_NORMAL_RUN");
								logEntry.value = "";
								logEntry.index = -1;

								event.fireLogBackupEvent(logEntry);

								event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

								event.fireLogLocalInfoEvent(messages.getMessage("SC_NORMAL_RUN"));
							}
						}
					}
				}

				// Local-copy-only branch: the start is logged with the server, the local and
				// destination trees are read and the local copy runs; no remote tree is built and
				// nothing is dispatched.
				if (localCopyEnabled && backupSet.getLocalBackupSettings().isVerifyAfter())
				{
					// A failed or rejected reply fires an interrupted event, but this branch still
					// goes on.
					verifyRemoteReply();

					// An invalid destination path ends the job with an error; the cleanup blocks
					// still run.
					if (!LocalBackupSettings.isValidPath(backupSet.getLocalBackupSettings().getPath()))
					{
						String errorMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalBackupSettings().getPath());
						event.fireLogErrorEvent(errorMsg);
						event.fireLogLocalErrorEvent(errorMsg);
						return;
					}
					else
					{
						IdMapping.debug("BackupSetCmd", "Skip offsite backup");
						readLocalFiles();
						readExtraLocalFiles();
						runExtraLocalBackup();
						return;
					}
				}
				else
				{
					// else normal steps
					IdMapping.debug("BackupSetCmd", "With offsite backup");
					// The remote tree builds on its own thread while this thread reads local
					// files.
					startRemoteTreeBuild();
					readLocalFiles();

					if (localCopyEnabled)
					{
						IdMapping.debug("BackupSetCmd", "Local Copy Enable");

						// An invalid local destination logs an error, but the remote part of the
						// backup still runs.
						if (!LocalBackupSettings.isValidPath(backupSet.getLocalBackupSettings().getPath()))
						{
							String errorMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalBackupSettings().getPath());
							event.fireLogErrorEvent(errorMsg);
							event.fireLogLocalErrorEvent(errorMsg);
						}
						else
						{
							readExtraLocalFiles();

							// if has snapshot created but not exist
							if (shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist())
							{
								event.fireLogErrorEvent(messages.getMessage("SC_MISSING"));
								event.fireLogLocalErrorEvent(messages.getMessage("SC_MISSING"));
								return;
							}

							// Must run before generateChangeFile, which closes localTree, because
							// the local copy compares against that tree.
							runExtraLocalBackup();
						}
					}

					if (remoteTreeThread != null)
					{
						// Waits for the builder thread so that remoteTree is complete before it is
						// compared.
						remoteTreeThread.join();
					}

					if (!remoteDownloaded && !stopped)
					{
						// This IOException passes through the cleanup blocks and is caught and
						// logged in run.
						throw new IOException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), messages.getMessage("BS_FAILED")));
					}

					try
					{
						IdMapping.debug("BackupSetCmd", "BackupSetChangeFile");
						// The new change file reaches the RequestGenerator through setNodeSet in
						// runDispatcher.
						changeFile = new BackupParams(backupSet, event);
						changeFile.loadFileLists();

						generateChangeFile();

						// if has snapshot created but not exist
						if (shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist())
						{
							event.fireLogErrorEvent(messages.getMessage("SC_MISSING"));
							return;
						}

						runDispatcher();
					}
					finally
					{
						// Saves the file lists even when generation or dispatch threw.
						changeFile.saveAndCloseFileLists();
					}
				}
			}
			catch (ShadowExpt se)
			{
				// A snapshot failure is logged and ends the job through the cleanup blocks.
				event.fireLogErrorEvent(se.getMessage());
				return;
			}
			finally
			{
				// Tells the snapshot the backup is over whenever one was created, whichever way
				// the job ends.
				if (shadowCopy != null && shadowCopy.IsSnapShotCreated())
				{
					shadowCopy.SetBackupfinish(true);
				}
				if (shadowCopyEnabled)
				{
					shadowIpc.requestStop();
				}
			}
		}
		finally
		{
			// On every platform except Windows and NetWare, opens the IPC BackupSet directory
			// under the data directory to all users.
			chmodRecursive(new File(dataDir, "ipc" + File.separator + "BackupSet").getAbsolutePath());

			// Each tree may be null when its step was skipped by a stop or an early return.
			if (localTree != null)
				localTree.release();

			if (remoteTree != null)
				remoteTree.release();

			if (extraLocalTree != null)
				extraLocalTree.release();

			if (BackupContext.getGlobalSettings().hasPostCommands())
			{
				runPostCommands(backupSet.getPostCommands());
			}

			finished = true; // finished backup, stop monitoring
			backupIpc.requestStop();
		}
	}

	/**
	 * Builds the remote tree over an index file in the fileset directory, then starts a thread
	 * running RemoteFileDownloadTask2 with this command. Stop is checked both before and after
	 * setup so that a stopped job starts no thread; remoteTreeThread then stays null and
	 * executeJob skips the join.
	 */
	private final void startRemoteTreeBuild() throws IOException
	{
		if (stopped)
			return;

		SftIndexFile serverList = RemoteFileTree.createFileTable(fileSetDir);
		remoteTree = new RemoteFileTree(serverList, "ROOT", event);
		remoteTree.flush();

		RemoteFileDownloadTask2 task = new RemoteFileDownloadTask2(this);

		if (stopped)
			return;

		remoteTreeThread = new Thread(task, "Remote Tree Builder");
		remoteTreeThread.start();
	}

	/**
	 * Creates the local tree over an index file in the fileset directory, logs the start, builds
	 * the tree from the backup set with the shadow copy passed in, and logs completion to the
	 * info, local, backup and dialog channels.
	 */
	private final void readLocalFiles() throws ShadowExpt, IOException
	{
		if (stopped)
			return;

		SftIndexFile localList = DirectoryList.createTree(fileSetDir);
		localTree = new DirectoryList(localList, event);
		localTree.flush();

		String msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));

		event.fireLogInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);

		KeyValueEntry logEntry = new KeyValueEntry();
		logEntry.key = msg;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

		// The returned tree replaces the field, so the later compare, close and release calls act
		// on the built tree.
		localTree = localTree.buildTree(context, backupSet, shadowCopy);

		String msg2 = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_START_READ_LOCAL_FILES"), messages.getMessage("BS_COMPLETE"));

		event.fireLogInfoEvent(msg2);
		event.fireLogLocalInfoEvent(msg2);
		logEntry.key = msg2;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));
	}

	/**
	 * Lists the files already at the local copy destination path into extraLocalTree, logging the
	 * begin, start and completion messages to the info, local, backup, server and dialog channels.
	 */
	private final void readExtraLocalFiles() throws IOException, InterruptedException
	{
		if (stopped)
			return;

		String msg = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");

		event.fireLogInfoEvent(msg);

		KeyValueEntry logEntry = new KeyValueEntry();
		logEntry.key = msg;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireLogLocalInfoEvent(msg);

		event.fireLogServerInfoEvent(msg);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

		SftIndexFile localList = LocalFileTree.createTree(fileSetDir);
		extraLocalTree = new LocalFileTree(localList, event);
		extraLocalTree.flush();

		msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");

		event.fireLogInfoEvent(msg);

		event.fireLogLocalInfoEvent(msg);

		logEntry.key = msg;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireLogServerInfoEvent(msg);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));

		String backupPath = backupSet.getBackupPath(context);

		extraLocalTree = (LocalFileTree) extraLocalTree.browse(backupSet, backupPath);

		// The message just sent is reused as the first part, so the completion line repeats the
		// reading message together with the complete marker.
		msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, messages.getMessage("BS_COMPLETE"));

		event.fireLogInfoEvent(msg);

		event.fireLogLocalInfoEvent(msg);

		logEntry.key = msg;
		logEntry.value = "";
		logEntry.index = -1;

		event.fireLogBackupEvent(logEntry);

		event.fireLogServerInfoEvent(msg);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));
	}

	/**
	 * Compares the remote and local trees into changeFile, then closes both trees, requests
	 * garbage collection and rethrows any failure.
	 */
	private final void generateChangeFile() throws IOException
	{
		if (stopped)
			return;

		// Holds the failure until the trees are closed; a non-IOException is wrapped in an
		// IOException that keeps only its message.
		IOException failure = null;

		try
		{
			IdMapping.debug("BackupSetCmd", "BackupSetChangeFile generate");
			IdMapping.debug("bscf", changeFile.toString());
			IdMapping.debug("ftRemote", remoteTree.getName3());
			IdMapping.debug("ftLocal", localTree.getName3());

			changeFile.generateChangeFiles(remoteTree, localTree);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			failure = (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage());
		}

		// The trees are closed even when generation failed, because that exception is only
		// rethrown after they are closed. The gc calls ask the JVM to reclaim tree memory before dispatch.
		localTree.close();
		remoteTree.close();

		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();

		if (failure != null)
			throw failure;
	}

	/**
	 * Starts a BlockDispatcher thread on the shared task queue and waits 500 ms. It then hands
	 * changeFile to the RequestGenerator, runs the generator on this thread and joins the
	 * dispatcher thread before returning.
	 */
	private final void runDispatcher() throws InterruptedException
	{
		if (stopped)
			return;

		BlockDispatcher dispatcher2 = new BlockDispatcher(event, taskQueue);
		Thread thread = new Thread(dispatcher2, "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
		thread.start();

		Thread.sleep(500);
		dispatcher.setNodeSet(changeFile);
		dispatcher.run();

		thread.join();
	}

	/**
	 * Compares the destination tree with the source tree into extraChangeFile, closes the
	 * destination tree, copies through generateReport and then applies the retention policy to the
	 * backup path, unless a stop arrives first. The file lists are saved in every case.
	 */
	private final void runExtraLocalBackup() throws IOException
	{
		if (stopped)
			return;

		extraChangeFile = new BackupSetFileListTask(backupSet, event, backupSet.getLocalBackupSettings().isDeleteOld(), localCopyEnabled);
		extraChangeFile.loadFileLists();

		try
		{
			extraChangeFile.generateChangeFiles(extraLocalTree, localTree);

			extraLocalTree.close();

			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();

			generateReport();

			String backupPath = backupSet.getBackupPath(context);

			RetentionPolicyTask task = new RetentionPolicyTask(context, backupSet, new File(backupPath), event);

			if (stopped)
				return;

			task.applyRetentionPolicy();

			String msg = messages.getMessage("BS_EXTRA_LOCAL_END");

			event.fireLogInfoEvent(msg);

			event.fireLogLocalInfoEvent(msg);

			KeyValueEntry logEntry = new KeyValueEntry();
			logEntry.key = msg;
			logEntry.value = "";
			logEntry.index = -1;

			event.fireLogBackupEvent(logEntry);

			event.fireLogServerInfoEvent(msg);

			event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));
		}
		finally
		{
			extraChangeFile.saveAndCloseFileLists();
		}
	}

	/**
	 * Copies the changed files to the local backup path. It creates the directory if needed,
	 * resolves the server host and key, runs an Uploader over extraChangeFile, creates the session
	 * index directory and saves the set information.
	 */
	private final void generateReport()
	{
		String backupPath = backupSet.getBackupPath(context);

		File backupDir = new File(backupPath);

		long averageTimePerFile = 1500;
		int totalFiles = extraChangeFile.getDeletedFileCount() + extraChangeFile.getMovedFileCount() + extraChangeFile.getPermissionFileCount() + extraChangeFile.getUnchangedFileCount();
		long totalEstimatedMillis = extraChangeFile.getTotalSize() + averageTimePerFile * totalFiles;

		try
		{
			if (!FileUtil.checkDir(backupDir))
			{
				FileUtil.makeDir(backupDir, true);
			}

			RemoteFileEntry remoteEntry = context.getRemoteEntry();
			String serverAddress = remoteEntry.getServerHost();
			String serverKey = remoteEntry.getServerKey();

			FileSetResolver resolver = new FileSetResolver(serverAddress, serverKey, context);
			resolver.resolve(event);

			if (!stopped)
			{
				report = new Uploader(context, backupSet, sessionId, backupPath, event, resolver.getServerHost(), resolver.getServerKey(), jobLabel, true);
				report.runBackup(extraChangeFile, false);

				File indexDir = BackupFileSystem.resolveIndexFile(backupPath, backupSet.getId(), sessionId);

				if (!FileUtil.checkDir(indexDir))
				{
					FileUtil.makeDir(indexDir, true);
				}

				BackupSetStorage.saveSetInfo(backupSet, backupPath);
			}

		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
	}

	/**
	 * Moves earlier logs into the backup directory and starts the change logger thread, plus the
	 * local copy logger thread when local copy is enabled; it relies on sessionId and
	 * localCopyEnabled already being set.
	 */
	private final void initStores()
	{
		BackupSetLogger.moveLogsToBackupDir(backupSet.getId(), context);

		changeStore = new BackupSetLogger(backupSet.getId(), sessionId, context);
		changeStore.startLoggerThread();

		if (localCopyEnabled)
		{
			offsiteCopier = new BackupToLocalLogger(backupSet, sessionId, context);
			offsiteCopier.startLoggerThread();
		}
	}

	/**
	 * Stops the logger threads, sends the finish message on the message pipe when the helper is
	 * present, fires the completed event with logPrefix and removes this job's listener. A pipe
	 * failure is only printed, so the completed event still fires.
	 */
	private final void finishBackup()
	{
		if (changeStore != null)
			changeStore.stop();

		if (offsiteCopier != null)
			offsiteCopier.stop();

		try
		{
			if (windowsUtil != null)
			{
				String msgPipePath = windowsUtil.getMessagePipeSlotPath() + File.separator + context.getJobDir().getCanonicalFile().getName();
				windowsUtil.sendPipe(msgPipePath, messages.getMessage("BS_FINISH_BACKUP", backupSet.getName()));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		event.fireCompletedEvent(logPrefix);
		event.removeListener(eventListener);
	}

	/**
	 * Sends the end request with the next sequence value and the stop status, then records the
	 * last backup time and initialises the backup set file. Any failure is logged, and the local
	 * end event fires either way.
	 */
	private final void recordBackupEnd()
	{
		BackupDestination destination = context.getDestination();
		String serverAddress = destination.getServerAddress();
		String authKey = destination.getServerKey();
		String stopStatus = dispatcher.getStopStatus();
		String backupSetId = backupSet.getId();

		try
		{
			EndBackupTask task = new EndBackupTask(serverAddress, authKey, backupSetId, sessionId, progress.nextValue(), stopStatus, context);
			task.isServerReplyOk(event); // no action on response of Endbackup request
			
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
	 * Maps each path to the first logical drive whose UNC form prefixes it, or which it prefixes,
	 * and the map drops duplicates. Only fixed drives are kept, each cut to its first two
	 * characters. Example: if a drive's UNC form is C:\ and a path is C:\data, that drive is kept
	 * and, if fixed, C: is returned. Paths matching no drive are ignored.
	 */
	public final ArrayList getVolumesToSnapshot(Collection unionpath)
	{
		ArrayList ret = new ArrayList();

		HashMap map = new HashMap(); // for extracting unique drive letter;

		String[] drives = DriveUtil.getLogicalDrives();

		for (Iterator it = unionpath.iterator(); it.hasNext();)
		{
			String path = (String) it.next();

			for (int x = 0; x < drives.length; x++)
			{
				String drive = DriveUtil.getUNC(drives[x]);

				if (path.startsWith(drive) || drive.startsWith(path))
				{
					map.put(drive, "");
					break;
				}
			}
		}
		// keep fixed drives only
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();

			String drivePath = (String) entry.getKey();

			if (DriveUtil.getDriveType(drivePath) == 3) // DRIVE_FIXED
				ret.add(drivePath.substring(0, 2));
		}

		return ret;
	}

	// TODO dependency to system's chmod
	public final void chmodRecursive(String dir) throws IOException, InterruptedException
	{
		// Together, the two flags are true on every platform except Windows and NetWare; the call
		// waits for chmod to end, and its exit status is not checked.
		if (chmodRequired || SystemEnvironment.IS_MAC)
		{
			String chmodCmd[] =
			{ "/bin/chmod", "-R", "777", dir };
			Process chmod = Runtime.getRuntime().exec(chmodCmd);
			chmod.waitFor();
		}
	}

	/**
	 * Sends the start request with the next sequence value and reads the first reply line.
	 * Anything other than the exact OK reply, including an empty stream or a thrown error, fires
	 * an interrupted-by-system event with the text.
	 */
	private final void verifyRemoteReply()
	{
		if (stopped)
			return;

		try
		{
			RemoteFileEntry remoteEntry = context.getRemoteEntry();
			String serverAddress = remoteEntry.getServerHost();
			String serverKey = remoteEntry.getServerKey();

			LogStartBackupRequest rqst = new LogStartBackupRequest(serverAddress, serverKey, backupSet.getId(), sessionId, progress.nextValue(), context);

			InputStream reply = rqst.execute();

			BufferedReader in = new BufferedReader(new InputStreamReader(reply));
			String response;
			try
			{
				response = in.readLine();
			}
			finally
			{
				in.close();
			}

			if (!"<Reply><OK/></Reply>".equals(response))
				throw new Exception(response);

		}
		catch (Exception e)
		{
			String msg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(msg);
		}
	}

	/**
	 * Takes an already translated status and compares it with the translated keys: the error
	 * status sets [erro], the success status logs info and leaves the prefix unchanged, and any
	 * other status sets [warn]. The backup log entry is fired with index 100.
	 */
	private final void fireStopStatus(String status)
	{
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status))
		{
			logPrefix = "[erro]";
			event.fireLogErrorEvent(status);
		}
		else if (messages.getMessage("BS_STOP_SUCCESS").equals(status))
		{
			event.fireLogInfoEvent(status);
		}
		else
		{
			logPrefix = "[warn]";
			event.fireLogWarnEvent(status);
		}

		KeyValueEntry logEntry = new KeyValueEntry();
		logEntry.key = status;
		logEntry.value = "";
		logEntry.index = 100;

		event.fireLogBackupEvent(logEntry);

		event.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, logEntry.key, 0, 0));
	}

	/**
	 * Keeps only paths that start with two backslashes and cuts each to \\server\share, taking
	 * names[2] and names[3] as server and share. Example: \\srv\share\dir\f becomes \\srv plus the
	 * separator plus share. Shorter paths are kept whole; duplicates are skipped with a linear
	 * search, and empty input gives an empty list.
	 */
	private final ArrayList getUniqueNetworkPaths(ArrayList paths)
	{
		ArrayList list = new ArrayList();

		for (int i = 0; i < paths.size(); i++)
		{
			String path = (String) paths.get(i);

			if (path.startsWith("\\\\")) // if it is windows file system
			{
				boolean found = false;

				String[] names = FileNames.split(path, "\\");

				if (names.length >= 4)
					path = "\\\\" + names[2] + File.separator + names[3];

				for (int j = 0; j < list.size(); j++)
				{
					if (((String) list.get(j)).equals(path))
					{
						found = true;
						break;
					}
				}

				if (!found)
					list.add(path);
			}
		}

		return list;
	}

	/**
	 * Marks the given job stopped, for its stop event handlers.
	 */
	static final void setStopped(BackupSetCommand owner, boolean stopped)
	{
		owner.stopped = stopped;
	}

	/**
	 * Marks the remote listing of the given job as downloaded, for its remote tree builder.
	 */
	static final void setRemoteDownloaded(BackupSetCommand owner, boolean downloaded)
	{
		owner.remoteDownloaded = downloaded;
	}
}
