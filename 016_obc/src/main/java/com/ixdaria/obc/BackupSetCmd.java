/*
 * Runs one backup job for a single backup set. run() calls executeJob and then, whether it
 * completes, returns early or throws, sends the end-of-backup request, logs the final dispatcher
 * status and closes the indexers and event listener. executeJob checks the selected sources and a
 * recent run-marker file, starts the IPC thread, runs the before-backup step, runs net use for
 * each distinct UNC share on Windows, and optionally creates a volume shadow copy. It then either
 * builds only the local copy, or loads the remote file tree on a background thread while local
 * files are scanned, compares the two trees into a change file and hands it to a BackupDispatcher
 * that shares dispatchQueue with a BackupDispatcherTask thread. Helper threads receive this
 * instance and read or set the cancelled, finished, interrupted and remote-download flags through
 * the static accessors at the end of the class; every step method returns at once when cancelled
 * is set.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs a single backup job for one backup set.
 */
public class BackupSetCmd extends AbstractBackupTask
{
	private static final boolean useWindows = Config.IS_WINDOWS_NON9X;

	private String[][] slotNames = new String[][] {
		null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null, null, null, null, null
	};

	/**
	 * Each helper thread gets this instance and is started at a different point: runByOtherThread
	 * in the constructor, and only when windowsUtil exists; ipcThread after the run-marker check
	 * passes; shadowCopyThread only when the snapshot wait did not time out. A Thread can be
	 * started only once, so each instance supports one job run.
	 */
	private Thread ipcThread = new IpcThread(this, "[Thread][ipcThread]");
	private Thread shadowCopyThread = new ShadowCopyThread(this, "[Thread][ShadowCopy]");
	private Thread runByOtherThread = new RunByOtherThread(this, "[Thread][RunByOtherThrd]");
	/**
	 * Registered on backupEvent in the constructor and removed as the last step of cleanup(), so
	 * it still receives the completed event.
	 */
	private EventListener listener = new BackupSetListener(this);

	private static final boolean logEnabled = Config.IS_WINDOWS_NON9X_NON_NT;
	/**
	 * The os.version test is a string comparison, not a numeric one: "10.4" and "11.0" compare
	 * above "10.2", but "10.10" compares below it because '1' < '2' at the fourth character, so
	 * the regex admits 10.10 through 10.19.
	 */
	protected static boolean isMacOs = (Config.IS_MAC && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*")));
	/**
	 * In this class it only decides whether a console message is printed when a run is skipped
	 * because another backup holds the run marker.
	 */
	protected static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || Config.isRunningAsSystem();

	private ObcRes resources = AppContext.getObcRes();
	private boolean finished = false;
	private boolean cancelled = false;
	/**
	 * Both Sleepers are handed out through getWaiter and getScheduleWaiter; this class does not
	 * sleep on them itself.
	 */
	private Sleeper waiter = new Sleeper();
	private Sleeper scheduleWaiter = new Sleeper();
	/**
	 * Shared by the dispatcher built in the constructor and the BackupDispatcherTask started in
	 * dispatchBackup.
	 */
	private MessageQueue dispatchQueue = new LinkedTaskQueue(2);
	/**
	 * Built in the constructor rather than in executeJob, so run()'s finally block can read its
	 * status even when executeJob fails or returns before dispatching.
	 */
	private BackupDispatcher dispatcher = null;

	// Inputs
	private BackupSetInfo backupSet;
	private BackupSetEvent backupEvent;
	private Counter stats;
	private String jobTag;

	// File scan state
	private FileSetNode remoteTree;
	private FolderFileSet localTree;
	private ExtraLocalFileTree extraLocalTree;
	private FileIndexer indexer;
	private ExtraFileIndexer extraIndexer = null;
	/**
	 * Stays null unless startRemoteTreeBuild got past both cancel checks; executeJob joins it only
	 * when it is non-null.
	 */
	private Thread remoteTreeThread;
	private BackupJob2 changeFile;
	private BackupJob2 extraChangeFile;
	private AppContext context;

	/**
	 * Null until executeJob reaches its shadow-copy block, so getShadowCopy can return null to a
	 * helper thread that asks earlier.
	 */
	private ShadowCopy shadowCopy = null;
	/**
	 * Resolved against backupDir in executeJob, and its permissions are reset recursively in
	 * executeJob's finally block.
	 */
	private static final String ipcBackupSetDir = new StringBuffer().append("ipc").append(File.separator).append("BackupSet").toString();
	private boolean shadowCopyEnabled;
	private boolean vssSupported;

	private File backupDir;

	/**
	 * At most one of these three is set, by the static block below; the rest of the class tests
	 * windowsUtil for null to decide whether Windows pipe messages, privileges and UNC logins
	 * apply.
	 */
	protected static WindowsUtil windowsUtil = null;
	protected static NixUtil nixUtil = null;
	protected static MacUtil macUtil = null;

	private File rootDir;

	/**
	 * False on Mac, Windows and NetWare; chmodRecursive ORs it with IS_MAC, so chmod runs on every
	 * platform except Windows and NetWare.
	 */
	private static boolean useChmod = !(Config.IS_MAC || Config.IS_WINDOWS || Config.IS_NETWARE);

	/**
	 * logStatus replaces this with "[erro]" or "[warn]", and cleanup passes the final value to
	 * fireCompletedEvent, so logStatus must run before cleanup.
	 */
	private String logPrefix = "[info]";
	private LocalBackupProcessor report = null;
	private String reportTitle;
	private boolean localCopyEnabled = false;

	/**
	 * Written only through setInterrupted and read only through isInterrupted; no method here
	 * reads it directly.
	 */
	private boolean interrupted = false;
	/**
	 * Stays null when windowsUtil is null; otherwise it is the pipe slot path followed by the
	 * canonical name of the application directory.
	 */
	private String pipePath;

	/**
	 * Changed only through setRemoteDownloadDone; after the remote-tree thread is joined, a false
	 * value on a run that was not cancelled makes executeJob throw.
	 */
	private boolean remoteDownloadDone = false;

	/**
	 * Non-Windows: a Mac passing the isMacOs test gets MacUtil, any other non-NetWare system gets
	 * NixUtil, and NetWare gets neither. Windows: only non-9x systems get WindowsUtil, so 9x runs
	 * without pipe messages or UNC logins.
	 */
	static
	{
		if (!Config.IS_WINDOWS)
		{
			if (isMacOs)
			{
				macUtil = new MacUtil();
			}
			else if (!Config.IS_NETWARE)
			{
				nixUtil = NixUtil.getInstance();
			}
		}
		else
		{
			if (Config.IS_WINDOWS_NON9X)
			{
				windowsUtil = new WindowsUtil();
			}
		}
	}

	/**
	 * Delegates with a freshly generated job tag; use the other constructor to resume or tag a job
	 * with a known tag.
	 */
	public BackupSetCmd(AppContext appContext, String backupSetName, BackupSetEvent backupEvent, String reportTitle) throws IOException
	{
		this(appContext, backupSetName, generateJobTag(), backupEvent, reportTitle);
	}

	/**
	 * Field order matters here: jobTag and localCopyEnabled must be assigned before initIndexers,
	 * because the indexers are keyed by jobTag and localCopyEnabled decides whether the extra
	 * indexer is opened.
	 */
	public BackupSetCmd(AppContext appContext, String backupSetName, String jobTag, BackupSetEvent backupEvent, String reportTitle) throws IOException
	{
		super(backupEvent);

		context = appContext;

		// Throws IOException out of the constructor if the backup set cannot be read, before any
		// listener is registered.
		backupSet = appContext.getXmlCodec().getBackupSet(backupSetName);
		backupDir = appContext.getBackupDir();
		this.backupEvent = backupEvent;
		this.reportTitle = reportTitle;

		stats = new Counter();

		backupEvent.addListener(listener);
		shadowCopyEnabled = appContext.getXmlCodec().getBackupSet(backupSetName).isShadowCopyEnabled();
		vssSupported = appContext.getXmlCodec().isVssSupported();

		// Local copy runs only when both the global setting and the backup set's own local-copy
		// settings enable it.
		localCopyEnabled = AppContext.getSettings().isLocalCopyEnabled() && backupSet.getLocalCopySettings().isEnabled();

		this.jobTag = jobTag;

		initIndexers();

		// changeFile is still null here because it is built only in executeJob; dispatchBackup
		// supplies the real one through setChangeFile just before the dispatcher runs.
		dispatcher = new BackupDispatcher(changeFile, backupEvent, backupSet, jobTag, dispatchQueue, stats, appContext, reportTitle);
		rootDir = backupSet.getRootDir();
		// When the configured root fails validation the old root is used silently, so every tree
		// built later (remote, local and extra local) is rooted at the fallback.
		if (!backupSet.isValidRootDir(rootDir))
		{
			// fall back to the old root dir if the new root dir is not valid
			rootDir = backupSet.getOldRootDir();
		}

		// On Windows the pipe path must be set before runByOtherThread starts, since that thread
		// receives this instance and can read it through getPipePath.
		if (windowsUtil != null)
		{
			pipePath = new StringBuffer().append(windowsUtil.getPipeSlotPath()).append(File.separator).append(appContext.getAppDir().getCanonicalFile().getName()).toString();
			runByOtherThread.start();
		}
	}

	/**
	 * Catches any Throwable, including errors, so the finally block always runs; the message
	 * passed to fireLogErrorEvent can be null.
	 */
	public final void run()
	{
		try
		{
			BackupLogger.log("BackupSetCmd", "Execute...");

			executeJob();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			backupEvent.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			// Order matters: logEndBackup and logStatus both read the dispatcher status, and
			// logStatus sets logPrefix, which cleanup then passes to fireCompletedEvent.
			logEndBackup();
			logStatus(resources.getMessage(dispatcher.getStatus()));
			cleanup();
		}
	}

	private final void executeJob() throws IOException, InterruptedException
	{
		// The backup privilege and raised process priority are requested only when the context is
		// not low-privilege and WindowsUtil is available.
		if (!context.isLowPrivilege() && windowsUtil != null)
		{
			windowsUtil.enableBackupPrivilege();
			windowsUtil.setPriority(16384);
		}

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// OS description and version, for example "Windows 10 (10.0)", formatted into the banner
		// text under the key returned by getBannerKey.
		String osDescription = new StringBuffer().append(Config.OS_DESCRIPTION).append(" (").append(Config.getOsVersion()).append(")").toString();
		String componentName = context.getSettings().getBannerKey();
		String obcInfo = resources.formatMessage(componentName, osDescription, "5.5.5.0");
		backupEvent.fireLogInfoEvent(obcInfo);

		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = obcInfo;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);
		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

		backupEvent.fireLogServerInfoEvent(obcInfo);
		backupEvent.fireLogLocalInfoEvent(obcInfo);

		backupEvent.fireStartBackupEvent("");
		backupEvent.fireLogStartLocalEvent("");

		// Tells the Windows message pipe, at the message slot path plus the application directory
		// name, that this backup set has started; cleanup sends the matching finish message.
		if (windowsUtil != null)
		{
			String messagePipePath = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getAppDir().getCanonicalFile().getName()).toString();
			String message = resources.formatMessage("BS_START_BACKUP", backupSet.getName());
			windowsUtil.sendPipe(messagePipePath, message);
		}

		File file = new File(backupDir, ipcBackupSetDir);
		File cdp = backupSet.getCdpFile();

		// The finally block of this try runs on every early return below as well, so the ipc
		// directory, the trees, the after-backup step and the finished flag are handled on all
		// paths.
		try
		{
			// The whole job runs only if JVM royalty is enabled or the JVM is not headless;
			// otherwise the else branch logs a warning status and nothing is backed up.
			if (context.getXmlCodec().isJvmRoyaltyEnabled() || !Config.HEADLESS)
			{
				// Both source lists empty ends the job with a warning status before any thread or
				// before-backup step is started.
				if (backupSet.getSelectedSources().isEmpty() && backupSet.getExtraSources().isEmpty())
				{
					backupEvent.fireLogWarnEvent(resources.getMessage("NO_FILE_SELECTED_BACKUP"));
					backupEvent.fireLogLocalWarnEvent("NO_FILE_SELECTED_BACKUP");
					dispatcher.setStatus("BS_STOP_SUCCESS_WITH_WARNING");
					return;
				}

				// Example: a marker last modified 4 minutes ago is inspected; one modified 6
				// minutes ago is ignored and the job goes on.
				if (cdp.exists())
				{
					// the run marker only counts if it was written within the last 5 minutes
					long setBeforeFiveMin = System.currentTimeMillis() - 300000L;
					if (cdp.lastModified() > setBeforeFiveMin)
					{
						// skip this run if another (non-CDP) backup still holds the marker
						BufferedReader reader = new BufferedReader(new FileReader(cdp));
						try
						{
							String line = reader.readLine();
							// An empty file gives a null line, which is not "CDP", so it is
							// treated as a marker held by another job.
							if (!"CDP".equals(line))
							{
								// remove the marker, wait 10 sec and check whether the other job wrote it again
								cdp.delete();
								// If the other job is still running it is expected to rewrite the
								// marker within these 10 seconds; a marker that reappears means
								// this run is skipped.
								new Sleeper().sleep(10000L);
								if (cdp.exists())
								{
									backupEvent.fireInterruptedByRunning("");
									if (schedulerEnabled)
									{
										System.out.println("Backup is still running. Scheduled backup skipped.");
									}
									return;
								}
							}
						}
						finally
						{
							reader.close();
						}
					}
				}

				// Started only after the marker check, so a skipped run never starts the IPC
				// thread.
				ipcThread.start();

				if (context.getSettings().isBeforeBackupEnabled())
				{
					runBeforeBackup(backupSet.getBeforeBackupSettings());
				}

				if (windowsUtil != null)
				{
					// net use is attempted once per distinct share, not once per selected path.
					ArrayList uncPaths = uniqueUncPaths(backupSet.getSelectedSources());
					for (int i = 0; i < uncPaths.size(); i++)
					{
						String realUncPath = (String) uncPaths.get(i);

						String userName = backupSet.getNetworkUserName();
						// Without a network user name no login is attempted, and the shares are
						// accessed with the process's own credentials.
						if (userName != null && !"".equals(userName))
						{
							try
							{
								// prefix the login name with the domain if one is set
								String domainName = "";
								// With a domain set the login name becomes domain, File.separator,
								// user; without one the plain user name is used.
								if ("".equals(backupSet.getNetworkDomain()) || backupSet.getNetworkDomain() == null)
								{
									domainName = "";
								}
								else
								{
									domainName = backupSet.getNetworkDomain();
									userName = new StringBuffer().append(domainName).append(File.separator).append(backupSet.getNetworkUserName()).toString();
								}

								String password = backupSet.getNetworkPassword();
								windowsUtil.netUse(userName, password, realUncPath);
							}
							catch (IOException e)
							{
								// A failed login for one share is only printed, and the loop goes
								// on with the next share.
								System.out.println(new StringBuffer().append("[BackupSetCmd.executeJob][NetUse] \"").append(realUncPath).append("\" ").append(e.getMessage()).toString());
							}
						}
					}
				}

				try
				{
					// Created even when shadow copy is disabled, because scanLocalFiles and the
					// snapshot checks below call it unconditionally.
					shadowCopy = new ShadowCopy(backupEvent);

					if (shadowCopyEnabled && !vssSupported && Config.IS_WINDOWS_MODERN)
					{
						backupEvent.fireLogInfoEvent(resources.getMessage("SC_PAID_TO_ENABLE"));
						backupEvent.fireLogLocalInfoEvent(resources.getMessage("SC_PAID_TO_ENABLE"));
					}

					// A snapshot is attempted only when it is enabled for the set, VSS is
					// supported and the system is a modern Windows; in all other cases files are
					// read in place.
					if (shadowCopyEnabled && vssSupported && Config.IS_WINDOWS_MODERN)
					{
						File shadowCopyIPCDirectory = new File(backupSet.getWorkingDir(), new StringBuffer().append("ShadowCopy").append(File.separator).append("ipc").toString());
						// A running file modified within the last 5 minutes means another shadow
						// copy is in progress.
						File runningFile = new File(shadowCopyIPCDirectory, "running");

						if (shadowCopy.libraryLoaded)
						{
							//get the VolumeList from the Backupset.
							Collection volumeList = backupSet.getVolumeList();
							boolean isWaitTimeExceed = false;
							long shadowCopyTimeLag = System.currentTimeMillis();

							// An empty volume list, or no fixed drive left after filterVolumes,
							// skips the snapshot with no log message.
							if (volumeList.size() != 0)
							{
								// keep only the fixed drives the selected volumes lie on
								ArrayList filteredVolumeList = filterVolumes(volumeList);

								if (filteredVolumeList.size() != 0) {
									// wait while another shadow copy is running, for at most 10 minutes
									while (true)
									{
										if (cancelled)
										{
											return;
										}

										// Each wait sleeps 60 seconds, so after about ten waits
										// the 600000 ms limit is passed, the loop breaks and the
										// job continues without a snapshot.
										if (System.currentTimeMillis() - shadowCopyTimeLag > 600000L)
										{
											isWaitTimeExceed = true;
											break;
										}

										// The file is deleted before sleeping, so the next pass
										// waits again only if the other process has rewritten it
										// in the meantime.
										if (runningFile.exists() && runningFile.lastModified() > System.currentTimeMillis() - 300000L)
										{
											runningFile.delete();

											backupEvent.fireLogInfoEvent(resources.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
											backupEvent.fireLogInfoEvent(resources.getMessage("SC_WAITING"));

											backupEvent.fireLogLocalInfoEvent(resources.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
											backupEvent.fireLogLocalInfoEvent(resources.getMessage("SC_WAITING"));

											backupLogEvent.message = resources.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
											backupLogEvent.detail = "";
											backupLogEvent.percent = -1;

											backupEvent.fireLogBackupEvent(backupLogEvent);
											backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

											backupLogEvent.message = resources.getMessage("SC_WAITING");
											backupLogEvent.detail = "";
											backupLogEvent.percent = -1;

											backupEvent.fireLogBackupEvent(backupLogEvent);

											new Sleeper().sleep(60000L);
										}
										else
										{
											break;
										}
									}

									// The snapshot thread is started before the snapshot is
									// requested from getVolumeShadowName with the filtered drive
									// list.
									if (!isWaitTimeExceed)
									{
										shadowCopyThread.start();

										// logging for GUI
										backupEvent.fireStartSnapShotEvent("");

										VolumeShadowHelper.initialize();

										shadowCopy.getVolumeShadowName(filteredVolumeList, BackupLogger.DEBUG);
									}
									else //	if is timeout, trigger normal backup
									{
										backupEvent.fireLogInfoEvent(resources.getMessage("SC_NORMAL_RUN"));

										// backup status log
										backupLogEvent.message = resources.getMessage("SC_NORMAL_RUN");
										backupLogEvent.detail = "";
										backupLogEvent.percent = -1;

										backupEvent.fireLogBackupEvent(backupLogEvent);
										backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

										backupEvent.fireLogLocalInfoEvent(resources.getMessage("SC_NORMAL_RUN"));
									}
								}
							}
						}
					}

					// Local-copy-only path: no remote tree, change file or dispatch; the offsite
					// check result is only reported, and a missing destination ends the job.
					if (localCopyEnabled && backupSet.getLocalCopySettings().isSkipOffsite())
					{
						verifyOffsiteConnection();

						if (!BackupSetModeInfo.isAvailable(backupSet.getLocalCopySettings().getDestination()))
						{
							String logDes = resources.formatMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getDestination());
							backupEvent.fireLogErrorEvent(logDes);
							backupEvent.fireLogLocalErrorEvent(logDes);
							return;
						}

						BackupLogger.log("BackupSetCmd", "Skip offsite backup");

						// scanLocalFiles must come first because runExtraLocalBackup compares the
						// extra local tree against localTree.
						scanLocalFiles();
						scanExtraLocalFiles();
						runExtraLocalBackup();
					}
					else
					{
						BackupLogger.log("BackupSetCmd", "With offsite backup");

						// Starts loading the remote tree on its own thread so that it overlaps the
						// local scans below; it is joined before the trees are compared.
						startRemoteTreeBuild();

						scanLocalFiles();
						if (localCopyEnabled)
						{
							BackupLogger.log("BackupSetCmd", "Local Copy Enable");

							// Unlike the local-copy-only path, a missing local destination only
							// skips the local copy here and the offsite backup still runs.
							if (!BackupSetModeInfo.isAvailable(backupSet.getLocalCopySettings().getDestination()))
							{
								String logDes = resources.formatMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getDestination());
								backupEvent.fireLogErrorEvent(logDes);
								backupEvent.fireLogLocalErrorEvent(logDes);
							}
							else
							{
								scanExtraLocalFiles();

								// stop if the snapshot disappeared while scanning
								if (shadowCopy.IsSnapShotCreated())
								{
									if (!shadowCopy.isSnapShotExist())
									{
										backupEvent.fireLogErrorEvent(resources.getMessage("SC_MISSING"));
										backupEvent.fireLogLocalErrorEvent(resources.getMessage("SC_MISSING"));
										return;
									}
								}

								runExtraLocalBackup();
							}
						}

						// The remote tree must be fully loaded before generateChangeFile compares
						// it with the local tree.
						if (remoteTreeThread != null)
						{
							remoteTreeThread.join();
						}

						// Thrown out of executeJob, so run() logs it as an error; the finally
						// blocks still release the trees and mark the snapshot finished.
						if (!remoteDownloadDone && !cancelled)
						{
							String destMachine = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), resources.getMessage("BS_FAILED"));

							throw new IOException(destMachine);
						}

						try
						{
							BackupLogger.log("BackupSetCmd", "BackupSetChangeFile");

							// Assigned before the try so changeFile.end() in the finally block
							// always has an object to end.
							changeFile = new BackupJob2(backupSet, backupEvent);
							changeFile.begin();

							generateChangeFile();

							// stop if the snapshot disappeared while scanning
							if (shadowCopy.IsSnapShotCreated())
							{
								if (!shadowCopy.isSnapShotExist())
								{
									backupEvent.fireLogErrorEvent(resources.getMessage("SC_MISSING"));
									return;
								}
							}

							dispatchBackup();
						}
						finally
						{
							changeFile.end();
						}
					}
				}
				catch (ShadowExpt e)
				{
					//backup stop if start shadow copy failure
					backupEvent.fireLogErrorEvent(e.getMessage());
				}
				finally
				{
					// Runs on every path out of the try, including early returns and the timeout
					// branch, whenever a snapshot was created.
					if (shadowCopy != null)
					{
						if (shadowCopy.IsSnapShotCreated())
							shadowCopy.SetBackupfinish(true);
					}
				}
			}
			else
			{
				backupEvent.fireLogWarnEvent(resources.getMessage("NAS_ENABLE_JVM_ROYALTY"));
				dispatcher.setStatus("BS_STOP_SUCCESS_WITH_WARNING");
			}
		}
		finally
		{
			// chmod runs before the trees are released and before the after-backup step; an
			// exception from it skips those remaining steps.
			chmodRecursive(file.getAbsolutePath());

			if (localTree != null)
			{
				localTree.release();
			}

			if (remoteTree != null)
			{
				remoteTree.dispose();
			}

			if (extraLocalTree != null)
			{
				extraLocalTree.release();
			}

			if (context.getSettings().isAfterBackupEnabled())
			{
				// Runs even when the job returned early after the before-backup step was skipped
				// or never reached.
				runAfterBackup(backupSet.getAfterBackupSettings());
			}

			// Set last, so isFinished reports true to helper threads only after cleanup of the
			// trees and the after-backup step.
			finished = true;
		}
	}

	private final void startRemoteTreeBuild() throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// The remote tree's root node is named "ROOT" and is loaded synchronously here; only the
		// download runs on the new thread.
		FileSource sc = FileSetNode.newSource(rootDir);
		remoteTree = new FileSetNode(sc, "ROOT", backupEvent);
		remoteTree.load();

		Runnable runner = new RemoteFileDownloader(this);
		// Checked again after the load, so a cancel that arrives during loading prevents the
		// thread from starting and leaves remoteTreeThread null.
		if (cancelled)
		{
			return;
		}

		remoteTreeThread = new Thread(runner,"Remote Tree Builder");
		remoteTreeThread.start();
	}

	private final void scanLocalFiles() throws ShadowExpt, IOException
	{
		if (cancelled)
		{
			return;
		}

		// The tree is built from the same rootDir as the remote tree so the two can be compared
		// node by node.
		FileSource localSource = FolderFileSet.createSource(rootDir);
		localTree = new FolderFileSet(localSource, backupEvent);
		localTree.init();

		String logDes = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_START_READ_LOCAL_FILES"));
		backupEvent.fireLogInfoEvent(logDes);
		backupEvent.fireLogLocalInfoEvent(logDes);

		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = logDes;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);
		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

		// scan returns the tree that is kept; it reads through the shadow copy, which is non-null
		// here because executeJob creates it before any scan.
		localTree = localTree.scan(context, backupSet, shadowCopy);

		String MessageDes = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getMessage("BS_START_READ_LOCAL_FILES"), resources.getMessage("BS_COMPLETE"));
		backupEvent.fireLogInfoEvent(MessageDes);
		backupEvent.fireLogLocalInfoEvent(MessageDes);

		backupLogEvent.message = MessageDes;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);
		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));
	}

	/**
	 * Builds the tree of what is already stored in the local copy destination, for comparison with
	 * localTree in runExtraLocalBackup.
	 */
	private final void scanExtraLocalFiles() throws IOException, InterruptedException
	{
		if (cancelled)
		{
			return;
		}

		String logDes = resources.getMessage("BS_EXTRA_LOCAL_BEGIN");
		backupEvent.fireLogInfoEvent(logDes);

		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = logDes;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);

		backupEvent.fireLogLocalInfoEvent(logDes);

		backupEvent.fireLogServerInfoEvent(logDes);

		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

		FileSource extraLocalSource = ExtraLocalFileTree.createSource(rootDir);

		extraLocalTree = new ExtraLocalFileTree(extraLocalSource, backupEvent);
		extraLocalTree.init();

		logDes = resources.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		backupEvent.fireLogInfoEvent(logDes);
		backupEvent.fireLogLocalInfoEvent(logDes);

		backupLogEvent.message = logDes;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);

		backupEvent.fireLogServerInfoEvent(logDes);

		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));

		String retentionFolder = backupSet.getRetentionFolder(context);

		// The retention folder from getRetentionFolder is the same one writeReport and the
		// retention remover use later.
		extraLocalTree = (ExtraLocalFileTree) extraLocalTree.scanForLocalCopy(backupSet, retentionFolder);

		String extraLocalMessageDes = resources.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",logDes, resources.getMessage("BS_COMPLETE"));
		backupEvent.fireLogInfoEvent(extraLocalMessageDes);
		backupEvent.fireLogLocalInfoEvent(extraLocalMessageDes);

		backupLogEvent.message = extraLocalMessageDes;
		backupLogEvent.detail = "";
		backupLogEvent.percent = -1;

		backupEvent.fireLogBackupEvent(backupLogEvent);

		backupEvent.fireLogServerInfoEvent(extraLocalMessageDes);

		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));
	}

	/**
	 * Diffs the remote tree against the local tree into changeFile; both trees must be loaded, and
	 * changeFile begun, before this is called.
	 */
	private final void generateChangeFile() throws IOException
	{
		if (cancelled)
		{
			return;
		}

		try
		{
			BackupLogger.log("BackupSetCmd", "BackupSetChangeFile generate");

			BackupLogger.log("bscf", changeFile.toString());

			BackupLogger.log("ftRemote", remoteTree.describe( ));

			BackupLogger.log("ftLocal", localTree.describe( ));

			changeFile.compare(remoteTree, localTree);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Tree contents are dropped before dispatch, and the garbage collector and finalization
		// are then requested, to free memory for the dispatch stage.
		localTree.clear();
		remoteTree.reset( );

		System.gc();
		System.gc();
		System.gc();

		System.runFinalization();
	}

	/**
	 * Runs BackupDispatcherTask on its own thread and the dispatcher on the calling thread, both
	 * over dispatchQueue, and returns only when the task thread ends.
	 */
	private final void dispatchBackup() throws InterruptedException
	{
		if (cancelled)
		{
			return;
		}

		BackupDispatcherTask dispatcherTask = new BackupDispatcherTask(backupEvent, dispatchQueue);
		Thread dispatcherThread = new Thread(dispatcherTask, new StringBuffer().append("[Thread][BackupSet Dispatcher][").append(backupSet.getName()).append("]").toString());

		dispatcherThread.start();
		// Gives the task thread half a second to start before the dispatcher begins using the
		// shared queue.
		Thread.sleep(500);
		dispatcher.setChangeFile(changeFile);
		// Runs on the job thread, and its status is what run() later reports through logEndBackup
		// and logStatus.
		dispatcher.run();

		dispatcherThread.join();
	}

	private final void runExtraLocalBackup() throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// The retention policy and the localCopyEnabled flag come from the backup set's local copy
		// settings at the time of this call.
		extraChangeFile = new LocalFileListTask(backupSet, backupEvent, backupSet.getLocalCopySettings().getRetentionPolicy(), localCopyEnabled);

		extraChangeFile.begin();

		try
		{
			// The existing local copy is compared against the freshly scanned source tree; the
			// result drives the report and the copy to the job folder.
			extraChangeFile.compare(extraLocalTree, localTree);

			extraLocalTree.clear();

			System.gc();
			System.gc();
			System.gc();

			System.runFinalization();

			// copy files to the job folder after comparison and write the report
			writeReport();

			String retentionFolder = backupSet.getRetentionFolder(context);

			File retentionFile = new File(retentionFolder);

			// Expired retention data is removed only after the report for this job has been
			// written, and writeReport errors do not stop it because writeReport catches them.
			RetentionPolicyRemover remover = new RetentionPolicyRemover(context, backupSet, retentionFile, backupEvent);
			remover.removeExpired();

			String endExtraLocalDes = resources.getMessage("BS_EXTRA_LOCAL_END");
			backupEvent.fireLogInfoEvent(endExtraLocalDes);
			backupEvent.fireLogLocalInfoEvent(endExtraLocalDes);

			BackupLogEvent backupLogEvent = new BackupLogEvent();
			backupLogEvent.message = endExtraLocalDes;
			backupLogEvent.detail = "";
			backupLogEvent.percent = -1;

			backupEvent.fireLogBackupEvent(backupLogEvent);

			backupEvent.fireLogServerInfoEvent(endExtraLocalDes);

			backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));
		}
		finally
		{
			extraChangeFile.end();
		}
	}

	/**
	 * Failures are logged as errors and not thrown, so runExtraLocalBackup still removes expired
	 * data and ends the extra change file.
	 */
	private final void writeReport()
	{
		String retentionFolder = backupSet.getRetentionFolder(context);

		File backupFile = new File(retentionFolder);

		long readSpeed = 1500;

		// estimated time required to copy the files
		int totalFileListNode = extraChangeFile.getAddedCount() + extraChangeFile.getModifiedCount() + extraChangeFile.getDeletedCount() + extraChangeFile.getMovedCount();
		long additionFileListTime = totalFileListNode * readSpeed;
		long copySpendTime = extraChangeFile.getEstimatedTime() + additionFileListTime;

		try
		{
			// The retention folder is created with parent directories if missing, before the
			// processor writes into it.
			if (!FileUtil.exists(backupFile))
			{
				FileUtil.mkdirs(backupFile, true);
			}

			ConfigStore settings = context.getConfigStore();
			String loginName = settings.getLoginName();
			String loginPassword = settings.getPassword();

			// The encryption key and algorithm come from the stored login name and password, and
			// are passed to LocalBackupProcessor.
			EncryptionKeys encryptionKeys = new EncryptionKeys(loginName, loginPassword, context);
			encryptionKeys.load();

			//	get the monitor status and pass to report
			report = new LocalBackupProcessor(context, backupSet, jobTag, retentionFolder, backupEvent, encryptionKeys.getKey(), encryptionKeys.getAlgorithm(), reportTitle, true);

			// Processes the extra change file computed in runExtraLocalBackup; it must be called
			// after compare and before extraChangeFile.end().
			report.process( extraChangeFile, false );

			File reportFile = BackupPathUtil.getReportFile( retentionFolder, backupSet.getId( ), jobTag );
			
			if (!FileUtil.exists(reportFile))
			{
				FileUtil.mkdirs(reportFile, true);
			}

			// Backup set information is saved into the retention folder after the report has been
			// processed.
			BackupSetInfoStore.save(backupSet, retentionFolder);
		}
		catch (Exception e)
		{
			backupEvent.fireLogErrorEvent(e.getMessage());
			backupEvent.fireLogLocalErrorEvent(e.getMessage());
		}
	}

	/**
	 * The extra indexer is opened only for local copy; cleanup closes each indexer that is
	 * non-null.
	 */
	private final void initIndexers()
	{
		FileIndexer.prepare(backupSet.getId(), context);
		indexer = new FileIndexer(backupSet.getId(), jobTag, context);
		indexer.open( );

		if (localCopyEnabled)
		{
			extraIndexer = new ExtraFileIndexer(backupSet.getId(), jobTag, context);
			extraIndexer.openIndex( );
		}
	}

	/**
	 * Runs from run()'s finally block, so indexers are closed and the finish message is sent even
	 * after a failed job.
	 */
	private final void cleanup()
	{
		if (indexer != null)
		{
			indexer.close( );
		}

		if (extraIndexer != null)
		{
			extraIndexer.close( );
		}

		try
		{
			if (windowsUtil != null)
			{
				// Same message pipe path as the start message in executeJob, so the finish message
				// goes to the same listener.
				String messagePipePath = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getAppDir().getCanonicalFile().getName()).toString();

				String message = resources.formatMessage("BS_FINISH_BACKUP", backupSet.getName());
				windowsUtil.sendPipe(messagePipePath, message);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		// The completed event carries the prefix chosen by logStatus; the listener is removed only
		// after this event.
		backupEvent.fireCompletedEvent(logPrefix);
		backupEvent.removeListener(listener);
	}

	/**
	 * Sends the end-of-job request with the job and report ids from the XML codec, this job's tag,
	 * the dispatcher status and the counter value.
	 */
	private final void logEndBackup()
	{
		BaseXmlCodec r = context.getXmlCodec();

		String reportId = r.getReportId();
		String jobId = r.getJobId();
		String statusId = dispatcher.getStatus();
		String backupSetId = backupSet.getId();

		try
		{

			EndBackupRequest endBackup = new EndBackupRequest(reportId, jobId, backupSetId, jobTag, stats.getCount(), statusId, context );
			endBackup.send(backupEvent);

			// The last backup time is recorded and the settings saved only if the end request was
			// sent without an exception.
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveSettings(context);
		}
		catch (Exception e)
		{

			new StringBuffer().append("[BackupSetCmd.doEndBackup]: Error logging end to server. Exception = '").append(e.getMessage()).append("'").toString();

			backupEvent.fireLogErrorEvent(e.getMessage());
		}

		// Fired whether or not the end request succeeded.
		backupEvent.fireLogEndLocalEvent(statusId);
	}

	/**
	 * Returns the two-letter roots of the fixed drives that the given volumes lie on.
	 */
	public final ArrayList filterVolumes(Collection col)
	{
		ArrayList result = new ArrayList();

		HashMap hm = new HashMap();

		// Example: volume "C:\Data" matches a normalized drive "C:\" because the volume starts
		// with it, and a volume "C:" matches because the drive starts with it.
		String[] drives = DriveUtil.getDrives();
		for (Iterator i = col.iterator(); i.hasNext();)
		{
			String volume = (String) i.next();
			for (int j = 0; j < drives.length; j++)
			{
				String drive = DriveUtil.normalize(drives[j]);
				if (volume.startsWith(drive) || drive.startsWith(volume))
				{
					// The HashMap collapses several volumes on the same drive into one entry; each
					// volume adds at most the first drive it matches.
					hm.put(drive, "");
					break;
				}
			}
		}

		// keep fixed drives only
		for (Iterator i = hm.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			String drive = (String) entry.getKey();
			if (DriveUtil.getDriveType(drive) == 3)
			{
				// Only the first two characters of the drive root are kept, so drive roots must be
				// at least two characters; result order follows HashMap iteration and is not
				// fixed.
				result.add(drive.substring(0, 2));
			}
		}

		return result;
	}

	/**
	 * Change the permission of all files in the given directory
	 */
	public final void chmodRecursive(String dstFileName) throws IOException, InterruptedException
	{
		// Runs /bin/chmod -R 777 on the path and blocks until it exits, so the caller's finally
		// block waits for it.
		if (useChmod || Config.IS_MAC)
		{
			String chmodCommand = "/bin/chmod";
			String[] arguments = {
			    chmodCommand,
			    "-R",
			    "777",
			    dstFileName
			};
			Process process = Runtime.getRuntime().exec(arguments);
			process.waitFor();
		}
	}

	/**
	 * Asks the server whether the offsite check passes; any failure is reported through
	 * fireInterruptedBySystemEvent instead of being thrown.
	 */
	private final void verifyOffsiteConnection()
	{
		if (cancelled)
		{
			return;
		}

		try
		{
			ConfigStore config = context.getConfigStore();
			String userName = config.getLoginName();
			String password = config.getPassword();

			OffsiteCheckRequest checker = new OffsiteCheckRequest(userName, password, backupSet.getId(), jobTag, stats.getCount( ), context );

			InputStream in = checker.getResponse();

			BufferedReader r = new BufferedReader(new InputStreamReader(in));

			String l = r.readLine();

			// Only an exact first line equal to the OK reply passes; a null line from an empty
			// response is also treated as a failure.
			if (!"<Reply><OK/></Reply>".equals(l))
			{
				throw new Exception(l);
			}
		}
		catch (Exception e)
		{
			String logDes = resources.formatMessage("BS_LOG_START_ERROR", e.getMessage());
			backupEvent.fireInterruptedBySystemEvent(logDes);
		}
	}

	/**
	 * Chooses error, info or warning logging by comparing localized status text; any status other
	 * than the two named ones is logged as a warning.
	 */
	private final void logStatus(String status)
	{
		if (resources.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status))
		{
			logPrefix = "[erro]";
			backupEvent.fireLogErrorEvent(status);
		}
		else if (resources.getMessage("BS_STOP_SUCCESS").equals(status))
		{
			backupEvent.fireLogInfoEvent(status);
		}
		else
		{
			logPrefix = "[warn]";
			backupEvent.fireLogWarnEvent(status);
		}

		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = status;
		backupLogEvent.detail = "";
		// 100 marks completion, unlike the -1 used for the progress messages earlier in the job.
		backupLogEvent.percent = 100;

		backupEvent.fireLogBackupEvent(backupLogEvent);
		backupEvent.fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE_MESSAGE, backupLogEvent.message, 0, 0L));
	}

	/**
	 * Paths that do not start with two backslashes are dropped, so the result holds only UNC
	 * entries, each once.
	 */
	private final ArrayList uniqueUncPaths(ArrayList uncPaths)
	{
		ArrayList uniqueUncPaths = new ArrayList();

		//find the unique UNC path for executing net use
		for ( int i = 0; i < uncPaths.size(); i++ )
		{
			String realUncPath = (String) uncPaths.get( i );

			if ( realUncPath.startsWith( "\\\\" ) )
			{
				boolean contains = false;

				String[] splitted = StringEscaper.split( realUncPath, "\\" );
				// reduce the path to \\server\share
				if ( splitted.length >= 4 )
				{
					// Rebuilt with File.separator, and duplicates are found by exact string
					// equality, so paths to one share that differ in letter case stay separate
					// entries.
					realUncPath = ( new StringBuffer() ).append( "\\\\" ).append( splitted[2] ).append( File.separator ).append( splitted[3] ).toString();

					for ( int j = 0; j < uniqueUncPaths.size(); j++ )
					{
						if ( ( (String) uniqueUncPaths.get( j ) ).equals( realUncPath ) )
						{
							contains = true;

							break;
						}
					}
				}
				else
				{
					// Paths with fewer than four pieces are kept whole and deduplicated the same
					// way.
					contains = false;
					realUncPath = uncPaths.get( i ).toString();

					for ( int j = 0; j < uniqueUncPaths.size(); j++ )
					{
						if ( ( (String) uniqueUncPaths.get( j ) ).equals( realUncPath ) )
						{
							contains = true;

							break;
						}
					}
				}

				if ( !contains )
				{
					uniqueUncPaths.add( realUncPath );
				}
			}
		}

		return uniqueUncPaths;
	}

	/**
	 * Only stores the flag for helper threads, which read it through isInterrupted.
	 */
	public final void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}

	/**
	 * These static accessors expose private state of a given instance to the helper thread and
	 * listener classes that are constructed with this instance.
	 */
	static final BackupSetInfo getBackupSet(BackupSetCmd instance)
	{
		return instance.backupSet;
	}

	/**
	 * Returns the value just assigned; the step methods check this flag before each step and
	 * return at once.
	 */
	static final boolean setCancelled(BackupSetCmd instance, boolean cancelled)
	{
		return ( instance.cancelled = cancelled );
	}

	static final ObcRes getResources(BackupSetCmd instance)
	{
		return instance.resources;
	}

	static final Sleeper getWaiter(BackupSetCmd instance)
	{
		return instance.waiter;
	}

	static final String getJobTag(BackupSetCmd instance)
	{
		return instance.jobTag;
	}

	static final boolean isInterrupted(BackupSetCmd instance)
	{
		return instance.interrupted;
	}

	static final BackupSetEvent getBackupEvent(BackupSetCmd instance)
	{
		return instance.backupEvent;
	}

	static final boolean isCancelled(BackupSetCmd instance)
	{
		return instance.cancelled;
	}

	static final ShadowCopy getShadowCopy(BackupSetCmd instance)
	{
		return instance.shadowCopy;
	}

	static final boolean isFinished(BackupSetCmd instance)
	{
		return instance.finished;
	}

	static final String getPipePath(BackupSetCmd instance)
	{
		return instance.pipePath;
	}

	static final FileIndexer getIndexer(BackupSetCmd instance)
	{
		return instance.indexer;
	}

	static final BackupDispatcher getDispatcher(BackupSetCmd instance)
	{
		return instance.dispatcher;
	}

	static final AppContext getContext(BackupSetCmd instance)
	{
		return instance.context;
	}

	static final Sleeper getScheduleWaiter(BackupSetCmd instance)
	{
		return instance.scheduleWaiter;
	}

	static final ExtraFileIndexer getExtraIndexer(BackupSetCmd instance)
	{
		return instance.extraIndexer;
	}
	
	static final Counter getStats(BackupSetCmd instance)
	{
		return instance.stats;
	}
	
	static final FileSetNode getRemoteTree(BackupSetCmd instance)
	{
		return instance.remoteTree;
	}
	
	/**
	 * Returns the value just assigned; executeJob reads the flag after joining the remote-tree
	 * thread.
	 */
	static final boolean setRemoteDownloadDone(BackupSetCmd instance, boolean remoteDownloadDone)
	{
		return ( instance.remoteDownloadDone = remoteDownloadDone );
	}
	
}
