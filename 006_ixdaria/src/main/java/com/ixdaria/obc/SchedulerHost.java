/*
 * Runs one backup set from start to finish on the calling thread. The constructor resolves the
 * set, its local-copy settings and its IPC helper threads; run() then drives initTasks,
 * executeBackup and runDeltaMerge, and its finally block always sends the end command and the
 * completion reports. executeBackup checks impersonation, the selection and whether the run may
 * start, prepares shadow copies, and can then do two stages. The first scans into a local or
 * seed-load destination; the second builds the remote file list. Each stage creates its scanner
 * task, and uploadBackupFiles then feeds the collected source paths through whichever scanners
 * exist. State passes between stages through shared fields such as cancelled, offsite, remoteOnly,
 * seedLoad and the task objects, and subclasses hook in through beforeBackup, onInit, onFinish,
 * onSkip and switchToOffsite.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.BaseBackupTask;
import com.ixdaria.backup.TolerantGzipInputStream;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.UtilEvent;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;
import com.ixdaria.obc.core.bset.file.FileStreamSource;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.bset.file.StopBackupException;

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

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SchedulerHost extends BaseBackupTask
{
	/**
	 * Built in the constructor from the set's IPC directory; started in executeBackup only after
	 * the canStart check, and shut down in that method's outermost finally.
	 */
	private BackupIpcThread ipcThread = null;

	/**
	 * Created only when snapShotEnabled. The wait loop in prepareShadowCopy runs only after
	 * shadowEnabled and paid are both true, which together imply snapShotEnabled, so the thread is
	 * non-null there.
	 */
	private ShadowCopyIpcThread shadowCopyIpcThread = null;

	/**
	 * Started only in the constructor, and only when windowsUtil is present.
	 */
	private Thread otherThread = new SchedulerPipeThread(this, "[Thread][RunByOtherThrd]");

	private EventListener listener = new BackupSetLogListener(this);

	private static final boolean DEBUG_MODE = Platform.DEBUG_MODE;

	/**
	 * True when the system property equals "true" in any letter case, or when the platform reports
	 * the scheduler service; it drives the impersonation check, the upload mode and the console
	 * skip message.
	 */
	public static final boolean SCHEDULER_MODE = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || Platform.isSchedulerService();

	/**
	 * Returns "SCHEDULER" in scheduler mode and an empty string otherwise; the result is handed to
	 * BackupIpcThread.
	 */
	protected String getSchedulerName()
	{
		String timePrecision = "";
		if (SCHEDULER_MODE)
		{
			timePrecision = "SCHEDULER";
		}
		return timePrecision;
	}

	/**
	 * Set true when executeBackup ends, and also when it aborts on an impersonation failure.
	 */
	protected boolean stopped = false;

	/**
	 * Checked between stages so that each long step returns early once it is true; nothing in this
	 * class sets it.
	 */
	protected boolean cancelled = false;

	/**
	 * Used by prepareShadowCopy to pause 60 seconds between polls while another snapshot is in
	 * progress.
	 */
	protected com.ixdaria.afc.util.Sleeper waiter = new com.ixdaria.afc.util.Sleeper();

	/**
	 * Static, so every instance shares it; it is handed to both FileRequestGenerator and
	 * BackupSetDispatcher.
	 */
	protected static BackupOptions pool = new ThreadPoolFactory(2);

	/**
	 * Created by createFileTask on the remote path only; executeBackup closes it in a finally
	 * block whenever it is non-null.
	 */
	protected FileRequestGenerator fileTask = null;

	protected BackupSet backupSet;

	/**
	 * Its digest is sent both in the start request and in the end command.
	 */
	protected BackupOptions2 digestHolder;

	protected String destination;

	protected BackupLogger sourceTask;

	protected RemoteCacheTask remoteCache = null;

	/**
	 * Scanner for the remote upload, created by createDeltaTask; the remote stage of
	 * uploadBackupFiles runs only when this is non-null.
	 */
	protected BackupSetChangeFile localCopier;

	/**
	 * Scanner for the local copy, created by createLocalCopyTask; the local stage of
	 * uploadBackupFiles runs only when this is non-null.
	 */
	protected BackupSetChangeFileLocal copyTask;

	/**
	 * Assigned by prepareShadowCopy on every run that reaches it, even when shadow copy is
	 * disabled, so uploadBackupFiles can call it without a null check.
	 */
	protected ShadowCopy shadowCopy = null;

	protected boolean shadowEnabled;

	protected boolean paid;

	/**
	 * Requires shadow copy to be enabled, paid and supported; it controls both the creation and
	 * the shutdown of shadowCopyIpcThread.
	 */
	private boolean snapShotEnabled = false;

	/**
	 * True only when none of the Mac, Windows or other-OS flags are set.
	 */
	protected static boolean unixMode = !Platform.IS_MAC && !Platform.IS_WINDOWS
			&& !Platform.IS_OTHER_OS;

	/**
	 * Stays "info" unless logStopResult changes it to "erro" or "warn"; finishBackup passes it to
	 * fireCompletedEvent.
	 */
	protected String status = "info";

	/**
	 * Writer for the local destination: it runs on copyThread during the local copy and is then
	 * finished and committed.
	 */
	protected FileBackupJob readTask = null;

	protected String tempPath;

	/**
	 * True when the edition supports local copy and retention is enabled; switchToOffsite forces
	 * it to true.
	 */
	protected boolean offsite = false;

	protected String pipePath;

	protected boolean started = false;

	protected String fileType;

	protected File tempDir;

	protected RemoteBdb vaultTask = null;

	protected LocalBackupBdb localScan = null;

	/**
	 * Opened from bdbStore during the local stage and closed in executeBackup's finally so the
	 * store is not held open.
	 */
	private FileStreamSource seedFile = null;

	/**
	 * remoteTreeThread runs the remote list fetcher, fileThread runs fileTask and copyThread runs
	 * readTask.
	 */
	protected Thread remoteTreeThread, extraThread = null, fileThread, copyThread = null;

	/**
	 * executeBackup returns before any scanning when this is false; nothing in this class clears
	 * it.
	 */
	protected boolean running = true;

	/**
	 * Uses getDefaultDestination() as the destination and "FILE" as the file type.
	 */
	public SchedulerHost(AppContext context, String backupSetID,
			BackupSetEvent event, String tempPath) throws IOException
	{
		this(context, backupSetID, getDefaultDestination(), event, tempPath);
	}

	public SchedulerHost(AppContext context, String backupSetID,
			String destination, BackupSetEvent event, String tempPath) throws IOException
	{
		this(context, backupSetID, destination, "FILE", event, tempPath);
	}

	/**
	 * All field setup happens here. Calls made later, such as the start and end commands and the
	 * scanners, depend on destination, localDest, offsite and remoteOnly as computed below.
	 */
	public SchedulerHost(AppContext context, String backupSetID,
			String destination, String fileType, BackupSetEvent event,
			String tempPath) throws IOException
	{
		super(context, event);

		this.backupSet = context.getOptions().getBackupSet(backupSetID);
		this.tempPath = tempPath;
		this.digestHolder = new BackupOptions2();
		// Shadow copy needs both platform support and the set's own flag.
		this.shadowEnabled = Platform.SHADOW_COPY_SUPPORTED
				&& context.getOptions().getBackupSet(backupSetID).isShadowCopyEnabled();
		this.paid = context.getOptions().isShadowCopyPaid();
		this.snapShotEnabled = this.shadowEnabled && this.paid
				&& Platform.SHADOW_COPY_SUPPORTED;
		this.offsite = AppContext.getEdition().isLocalCopySupported()
				&& backupSet.getRetention().isEnabled();
		// Worked example: with offsite true and retention local-only, remoteOnly is false || false
		// = false, so only the local stage runs. With offsite false, remoteOnly is always true.
		this.remoteOnly = (!this.offsite)
				|| (!backupSet.getRetention().isLocalOnly());
		// Computed even when offsite is false; switchToOffsite replaces it.
		this.localDest = BackupSet.buildStoragePath(
				this.context, this.backupSet.getRetention().getPath());
		this.destination = destination;
		this.fileType = fileType;

		// The pipe path is the pipe slot path, then a separator, then the name of the canonical
		// home directory. For a home directory named "app", the path ends in the separator
		// followed by "app".
		if (windowsUtil != null)
		{
			StringBuffer pipePath = new StringBuffer(128);
			pipePath.append(windowsUtil.getPipeSlotPath()).append(File.separator)
					.append(context.getHomeDir().getCanonicalFile().getName());
			this.pipePath = pipePath.toString();
			otherThread.start();
		}

		// This directory is deleted in run()'s finally once the backup ends.
		this.tempDir = getDestinationFile(context, backupSet, destination);

		this.ipcThread = new BackupIpcThread("[Thread][BackupIpcThread]",
				backupSet.getIpcDir(), getSchedulerName(), event);

		if (snapShotEnabled)
		{
			shadowCopyIpcThread = new ShadowCopyIpcThread(context, event);
		}

		ProcessHelper.init();

	}

	public void run()
	{
		// The listener stays attached for the whole run, including the end reports in finally, and
		// is removed last.
		event.addListener(listener);

		try
		{
			initTasks();

			AppLog.log("BackupSetCmd", "Execute...");

			// Early returns inside executeBackup still count as normal completion, so
			// runDeltaMerge runs after them too.
			executeBackup();

			runDeltaMerge();
		}
		catch (Throwable t)
		{
			event
					.fireInterruptedBySystemEvent("");
			event.fireLogErrorEvent(getErrorDetails(t));
		}
		finally
		{
			// Order matters: logStopResult sets status before finishBackup reads it for the
			// completed event.
			FileOps.deleteDir(tempDir);

			completeBackupSet();

			logStopResult(resource.getMessage(stopMessageKey));

			finishBackup();

			event.removeListener(listener);
		}
	}



	private void executeBackup() throws MSExMessageExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, MSVMExpt,
			VMwareLoadNativeLibraryException, ObcCmdException,
			RestoreListException, ShadowProtectNotInstalledException,
			IOException, InterruptedException, SQLException, ParserConfigurationException, SAXException
	{
		// Backup privileges are enabled before anything touches the source files.
		BackupRequestTask.enableBackupPrivilege2(this.backupSet,
				this.event);

		if (windowsUtil != null)
		{
			windowsUtil.setPriority(16384);
		}

		logStartup();

		// Impersonation is attempted only in scheduler mode. A failure stops the run only when the
		// context asks for it; otherwise the backup continues.
		boolean impersonationNotOK = SCHEDULER_MODE
				&& !BackupRequestTask
						.enableImpersonation(this.backupSet, this.event);
		if ((impersonationNotOK) && (this.context.isStopOnImpersonationFailure()))
		{
			String msg = "Impersonation failed when failed impersonation is enabled. Backup is stopped.";
			this.event.fireLogErrorEvent(msg);
			this.event.fireLogServerErrorEvent(msg);
			this.stopped = true;
			return;
		}

		// Unlike the constructor's pipePath, this path is built on the message pipe slot and is
		// used to announce the start.
		String pipePath = null;
		if (windowsUtil != null)
		{
			StringBuffer sb = new StringBuffer(128);
			sb.append(windowsUtil.getMessagePipeSlotPath())
					.append(File.separator).append(
							context.getHomeDir().getCanonicalFile().getName());
			pipePath = sb.toString();

			windowsUtil.sendPipe(pipePath, resource
					.getMessage("BS_START_BACKUP", this.backupSet
							.getLabel()));
		}

		try
		{
			// Backup runs when JVM royalty is enabled or the platform is not a NAS; otherwise only
			// a warning is logged.
			if ((this.context.getOptions().isJvmRoyaltyEnabled()) || (!Platform.IS_NAS))
			{
				onInit();

				// Stops when nothing is selected: no included paths, no filter rules and no other
				// sources. The outer finally still runs.
				if ((backupSet.getIncludedPaths().isEmpty()) && (backupSet.getFilterRules().isEmpty())
						&& (!backupSet.hasOtherSources()))
				{
					this.event.fireLogWarnEvent(resource
							.getMessage("NO_FILE_SELECTED_BACKUP"));

					this.event.fireLogLocalWarnEvent("NO_FILE_SELECTED_BACKUP");

					return;
				}

				BackupSetVersion backupSetVersion = new BackupSetVersion();
				String message;
				// When canStart returns true, the run is reported as interrupted by a running
				// backup and goes no further.
				if (canStart(backupSetVersion))
				{
					skipRunningBackup(backupSetVersion.getType());
					return;
				}

				try
				{
					// Started only after the checks above, so a run that is skipped never starts
					// it.
					this.ipcThread.start();

					this.beforeBackup();

					// Shadow copies are prepared before any scan so that source paths can be
					// mapped to snapshot paths.
					prepareShadowCopy();

					try
					{
						if (!running)
						{
							return;
						}

						// On Mac this is true whatever the set's own snapshot flag says.
						boolean isSnapShotEnabled = (this.backupSet.isSnapshotEnabled())
								|| (Platform.IS_MAC);

						if (!cancelled && offsite)
						{
							if (!remoteOnly)
							{
								sendStartCommand();
							}

							// A missing local destination logs an error and skips the local stage,
							// but the remote stage below still runs.
							if (!FileUtilCheck.exists(localDest))
							{
								String message1 = resource
										.getMessage(
												"BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST",
												localDest);

								this.event.fireLogErrorEvent(message1);

								this.event.fireLogLocalErrorEvent(message1);
							}
							else
							{
								AppLog.log("BackupSetCmd",
										"Skip offsite backup");

								try
								{
									// The store is opened read-write at localDest for this set.
									// The destination subfolder is created under its root, then
									// copyLocal fills localScan. The copier and local copy task
									// are created next; createLocalCopyTask needs both localScan
									// and readTask to exist already.
									seedFile = (FileStreamSource) AppContext.bdbStore
											.open(localDest, this.backupSet.getId(),
													this.backupSet.getLabel(), "rw",
													new ProgressEvent());
									File f = new File(seedFile.getRootDir(), destination);
									if (!FileOps.exists(f))
									{
										FileOps.mkdirs(f);
									}
									copyLocal(seedFile);

									createSeedCopier(seedFile);
									readTask.prepare();
									createLocalCopyTask(isSnapShotEnabled);
								}
								catch (Exception e)
								{
									e.printStackTrace();

									message = "Unable to do "
											+ (seedLoad ? "Seed Load"
													: "LocalCopy")
											+ ", Error = " + e.getMessage();

									this.event.fireLogErrorEvent(message);

									this.event.fireLogLocalErrorEvent(message);
								}

							}
						}

						if (!cancelled)
						{
							if (remoteOnly)
							{
								message = resource
										.getMessage(
												"BS_GENERAL_MSG_WITH_SYMBOL",
												resource
														.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"));

								this.event.fireLogInfoEvent(message);
								BackupLogEvent logEvent = new BackupLogEvent();
								logEvent.message = message;
								logEvent.detail = "";
								logEvent.progress = -1;
								this.event.fireLogBackupEvent(logEvent);

								// The fetcher thread is joined at once, so the remote list is
								// complete before finishBuild and before the scanners are created.
								startRemoteTreeBuild();
								if (remoteTreeThread != null)
								{
									remoteTreeThread.join();
								}

								if (cancelled)
								{

									return;
								}

								vaultTask.finishBuild();

								message = resource
										.getMessage(
												"BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
												message,
												resource
														.getMessage("BS_COMPLETE"));

								this.event.fireLogInfoEvent(message);
								logEvent = new BackupLogEvent();
								logEvent.message = message;
								logEvent.detail = "";
								logEvent.progress = -1;
								this.event.fireLogBackupEvent(logEvent);

								if (cancelled)
								{

									return;
								}

								// fileTask must exist before createDeltaTask, because the remote
								// scanner is built with it.
								createFileTask();
								fileTask.prepare();

								createDeltaTask(isSnapShotEnabled);
							}
						}

						// Runs even when neither stage created a scanner; in that case it only
						// checks the sources.
						uploadBackupFiles();
					}
					catch (StopBackupException e)
					{
						return;
					}
					catch (ShadowExpt e)
					{
						this.event.fireLogErrorEvent(e.getMessage());
						return;
					}
					catch (Exception e)
					{
						if (e instanceof InterruptedIOException)
						{
							this.event.fireLogErrorEvent(e
									.getMessage());
							return;
						}
						throw e;
					}
					finally
					{
						// Whatever the outcome, a snapshot that was created is marked finished,
						// and the shadow copy IPC thread is shut down when it was created.
						if ((shadowCopy != null)
								&& (shadowCopy.IsSnapShotCreated()))
						{
							this.shadowCopy.SetBackupfinish(true);
						}

						if (snapShotEnabled)
						{
							this.shadowCopyIpcThread.shutdown();
						}
					}
				}
				finally
				{
					// Tasks are closed even when an earlier step threw.
					if (this.fileTask != null)
					{
						this.fileTask.close();
					}

					if (this.readTask != null)
					{
						this.readTask.close();
					}

					// Close the seed file so it won't keep this file
					if (this.seedFile != null)
					{
						AppContext.bdbStore.close(seedFile);
					}
				}
			}
			else
			{
				this.event.fireLogWarnEvent(resource
						.getMessage("NAS_ENABLE_JVM_ROYALTY"));
			}
		}
		finally
		{
			chmodRecursive(this.backupSet.getIpcDir().getParentFile()
					.getAbsolutePath());

			// Applies the set's metadata filters when the edition supports them.
			cleanupTempDirectory();

			this.stopped = true;

			// Shut down even when the thread was never started, because the early returns above
			// also pass through here.
			this.ipcThread.shutdown();
		}
	}

	protected void startRemoteTreeBuild()
	{
		// Cancellation is checked both before and after building the fetcher. When cancelled,
		// remoteTreeThread stays null, and the caller joins only a non-null thread.
		if (cancelled)
		{
			return;
		}

		RemoteListFetcher treeBuilder = new RemoteListFetcher(this);

		if (cancelled)
		{
			return;
		}

		this.remoteTreeThread = new Thread(treeBuilder, "Remote Tree Builder");
		this.remoteTreeThread.start();
	}

	/**
	 * Set by switchToOffsite. It changes the log labels, and its negation is passed to
	 * LocalBackupBdb and FileBackupJob.
	 */
	public boolean seedLoad = false;

	/**
	 * Resource key read in run()'s finally; it is also passed to EndBackupCommand and to the local
	 * end event.
	 */
	public String stopMessageKey = "BS_STOP_SUCCESS";

	public boolean remoteOnly = false;

	private void copyLocal(FileStreamSource localDestinationBdb)
			throws IOException, ParserConfigurationException, SAXException
	{
		if (cancelled)
		{
			return;
		}

		String message = resource.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL", resource
						.getMessage("BS_EXTRA_LOCAL_START_READING_FILES"));

		// For an ordinary local copy the message is prefixed with the local-copy label; a seed
		// load keeps the plain text.
		if (!seedLoad)
		{
			message = resource.getMessage("BS_GENERAL_MSG",
				resource.getMessage("BS_LOCAL_COPY"), message);
		}

		this.event.fireLogInfoEvent(message);
		this.event.fireLogLocalInfoEvent(message);
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = message;
		logEvent.detail = "";
		logEvent.progress = -1;
		this.event.fireLogBackupEvent(logEvent);

		this.event.fireLogServerInfoEvent(message);
		// The scan keeps its data under the local data directory in a subfolder named after the
		// set id; localScan is closed later, in uploadBackupFiles.
		this.localScan = new LocalBackupBdb(
				localDestinationBdb, this.context, this.backupSet, new File(
						this.context.getLocalDataDir(), this.backupSet.getId())
						.getAbsolutePath(), this.event, !seedLoad);
		this.localScan.open();
		this.localScan.scan();

		message = resource.getMessage("BS_GENERAL_MSG", message, resource
				.getMessage("BS_COMPLETE"));
		this.event.fireLogInfoEvent(message);
		this.event.fireLogLocalInfoEvent(message);

		// The same event object is reused for the completion message.
		logEvent.message = message;
		logEvent.detail = "";
		logEvent.progress = -1;
		this.event.fireLogBackupEvent(logEvent);

		this.event.fireLogServerInfoEvent(message);
	}

	public String localDest;

	/**
	 * logRelay is attached to this handler only while uploadBackupFiles runs.
	 */
	private UtilEvent eventHandler = new UtilEvent();

	protected void uploadBackupFiles() throws VMwareLoadNativeLibraryException,
			ObcCmdException, RestoreListException, IOException,
			InterruptedException, SQLException
	{
		if (cancelled)
		{
			return;
		}

		// This reads only the set's flag; the path mapping below also requires platform support.
		boolean enabled = this.backupSet.isShadowCopyEnabled();

		PermissionLogRelay logRelay = new PermissionLogRelay(this);
		this.eventHandler.addListener(logRelay);

		boolean isSnapShotEnabled = true;
		try
		{
			ArrayList srcDir = collectSourcePaths(this.backupSet);

			// Sources are processed in lexical order.
			Collections.sort(srcDir);

			// Missing sources are warned about and skip only the snapshot checks; srcDir itself is
			// passed unchanged to runLocalCopy later.
			for (int i = 0; (i < srcDir.size()) && (!cancelled); i++)
			{
				String path = (String) srcDir.get(i);

				File file = new File(path);
				File shadowFile;

				if ((enabled) && (Platform.SHADOW_COPY_SUPPORTED))
				{
					// shadowCopy is non-null here because prepareShadowCopy always assigns it
					// before this method runs.
					String shadowPath = this.shadowCopy.VolumeToShadowPath(path);
					if (path.endsWith(":\\"))
					{
						shadowFile = new File(shadowPath, "\\");
					}
					else
					{
						shadowFile = new File(shadowPath);
					}

					// A bare "\\\\" or a root path counts as existing without any check on disk.
					boolean isExist = shadowPath.equals("\\\\")
							|| (FileOps.isRootPath(shadowPath))
							|| (FileOps.exists(shadowFile));
					if (!isExist)
					{
						String srcPath = path;
						// When the original exists but its shadow path does not, the warning shows
						// both, as "original -> shadow".
						if ((FileOps.exists(file)) && (!path.equals(shadowFile.getPath())))
						{
							srcPath = path + " -> " + shadowFile.getPath();
						}
						String message = resource.getMessage("BS_FILE_DOES_NOT_EXIST", srcPath);
						this.event.fireLogWarnEvent(message);

						this.event.fireLogServerWarnEvent(message);
						continue;
					}
				}
				else
				{
					String subPath = path;
					shadowFile = new File(subPath);

					boolean isExist = subPath.equals("\\\\")
							|| (FileOps.isRootPath(subPath))
							|| (FileOps.exists(shadowFile));
					if( !isExist )
					{
						String message = resource.getMessage("BS_FILE_DOES_NOT_EXIST", shadowFile.getPath());
						this.event.fireLogWarnEvent(message);

						this.event.fireLogServerWarnEvent(message);
						continue;
					}
				}

				// The flag starts true and only ever turns false. Any existing source on a set
				// with snapshots off, or in debug mode a source that maps to a local volume or a
				// network root, turns it off for the whole set.
				if (!this.backupSet.isSnapshotEnabled())
				{
					isSnapShotEnabled = false;
				}
				else
				{
					if ((DEBUG_MODE)
							&& ((isLocalVolume(shadowCopy.ShadowPathToVolume(shadowFile.getAbsolutePath())))
									|| (isNetworkRoot(shadowFile.getAbsolutePath()))))
					{
						isSnapShotEnabled = false;
					}
				}
			}

			// The lister receives the final flag after every source has been checked.
			BackupSource backupSource = new FileBackupLister(this.shadowCopy,
					this.resource, this.backupSet, this.event,
					isSnapShotEnabled);

			if (cancelled)
			{
				return;
			}

			String message;
			// Local stage: readTask runs on copyThread while runLocalCopy feeds copyTask, and
			// finishScan in finally signals the end of input so the thread can finish.
			if (copyTask != null)
			{
				if (!seedLoad)
				{
					message = resource.getMessage("BS_GENERAL_MSG",
							resource.getMessage("BS_LOCAL_COPY"), resource
									.getMessage("BS_EXTRA_LOCAL_BEGIN"));

					this.event.fireLogInfoEvent(message);
					this.event.fireLogLocalInfoEvent(message);
					BackupLogEvent logEvent = new BackupLogEvent();
					logEvent.message = message;
					logEvent.detail = "";
					logEvent.progress = -1;
					this.event.fireLogBackupEvent(logEvent);

					this.event.fireLogServerInfoEvent(message);
				}

				try
				{
					copyThread = new Thread(readTask);
					copyThread.start();

					runLocalCopy(backupSource, srcDir, copyTask);
				}
				finally
				{
					copyTask.finishScan();
					if (localScan != null)
					{
						localScan.close();
					}
				}

				copyThread.join();
				// The local copy percentage is forced to 100 once the writer thread has ended.
				this.event.fireSetTotalLocalCopyPercentEvent(new Integer(
						100));

				readTask.finish();

				File localDestDir = new File(this.localDest);

				try	{

					if (!FileOps.exists(localDestDir))
					{
						FileOps.createDir(localDestDir, true);
					}

					// The set folder is created inside the local destination before the set
					// definition is saved there and the writer commits.
					File bdbDir = BackupFolderLocator.getBackupSetDir(this.localDest, this.backupSet.getId(), destination);

					if( !FileOps.exists(bdbDir) )
					{
						FileOps.createDir(bdbDir, true);
					}

					BackupSetStore.save(this.backupSet, this.localDest);

					readTask.commit();
					copyTask.close();

					if (!seedLoad)
					{
						message = resource.getMessage("BS_GENERAL_MSG",
								resource.getMessage("BS_LOCAL_COPY"), resource
										.getMessage("BS_EXTRA_LOCAL_END"));

						this.event.fireLogInfoEvent(message);
						this.event.fireLogLocalInfoEvent(message);
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = message;
						logEvent.detail = "";
						logEvent.progress = -1;
						this.event.fireLogBackupEvent(logEvent);

						this.event.fireLogServerInfoEvent(message);
					}
				}
				catch (Exception e)	{
					event.fireLogErrorEvent( e.getMessage() );
					event.fireLogLocalErrorEvent( e.getMessage() );
				}finally{
					copyTask.close();
				}
			}

			if (cancelled)
			{
				return;
			}

			// Remote stage: fileTask runs on its own thread and the dispatcher on another while
			// runLocalCopy feeds localCopier.
			if (localCopier != null)
			{
				Thread dispatcherThread = null;

				try
				{
					BackupSetDispatcher dispatcher = new BackupSetDispatcher(this.event,
							pool, this.fileTask);

					fileThread = new Thread(fileTask);
					fileThread.start();

					StringBuffer sb = new StringBuffer();
					sb.append("[Thread][BackupSet Dispatcher][").append(
							backupSet.getLabel()).append("]");
					dispatcherThread = new Thread(dispatcher, sb.toString());
					dispatcherThread.start();
					Thread.sleep(500L);

					runLocalCopy(backupSource, srcDir, localCopier);
				}
				finally
				{
					if (localCopier != null)
					{
						localCopier.finishScan();
					}
				}

				// Only the dispatcher is joined before fileTask.finish is called.
				if (dispatcherThread != null)
				{
					dispatcherThread.join();
				}

				this.event.fireSetTotalPercentEvent(new Integer(100));

				fileTask.finish();

				localCopier.close();

				if (this.vaultTask != null)
				{
					this.vaultTask.close();
				}

				System.gc();

				System.gc();

				System.gc();

				System.runFinalization();
			}
		}
		catch (Exception e)
		{
			if (AppLog.DEBUG)
			{
				e.printStackTrace();
			}

			String message = "[BackupSetCmd.uploadBackupFiles][" + e.getClass().getName() + "] Error=" + e.getMessage();
			this.event.fireErrorEvent(message);
		}
		finally
		{
			// A snapshot that was created but no longer exists is reported as missing on both
			// logs.
			if ((shadowCopy != null) && (shadowCopy.IsSnapShotCreated()) && (!shadowCopy.isSnapShotExist()))
			{
				this.event.fireLogErrorEvent(resource
						.getMessage("SC_MISSING"));

				this.event.fireLogLocalErrorEvent(resource
						.getMessage("SC_MISSING"));
			}

			this.eventHandler.removeListener(logRelay);

			// The subclass hook runs whether the upload succeeded, failed or returned early.
			onFinish();
		}
	}

	private void initTasks()
	{
		// Earlier logger files for this set are removed before a new logger is opened. remoteCache
		// is opened only for offsite runs; finishBackup closes both.
		BackupLogger.cleanup(this.backupSet.getId(), this.context);

		this.sourceTask = new BackupLogger(this.backupSet.getId(), this.destination,
				this.context);
		this.sourceTask.open();

		if (this.offsite)
		{
			this.remoteCache = new RemoteCacheTask(this.backupSet.getId(), this.destination,
					this.localDest);
			this.remoteCache.open();
		}
	}

	protected void finishBackup()
	{
		if (this.sourceTask != null)
		{
			this.sourceTask.close();
		}
		if (this.remoteCache != null)
		{
			this.remoteCache.close();
		}

		try
		{
			// Announces the end on the message pipe; an I/O failure is only printed, so the
			// completed event still fires.
			if (windowsUtil != null)
			{
				StringBuffer sb = new StringBuffer(128);
				sb.append(windowsUtil.getMessagePipeSlotPath())
						.append(File.separator).append(
								context.getHomeDir().getCanonicalFile().getName());
				String pipePath = sb.toString();

				windowsUtil.sendPipe(pipePath, resource.getMessage(
						"BS_FINISH_BACKUP", this.backupSet.getLabel()));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		this.event.fireCompletedEvent(this.status);
	}

	/**
	 * Sends the end command with the keys, the destination, the digest and the stop key. Only on
	 * success are the last backup time and the output file updated; any exception is logged, and
	 * the local end event fires either way.
	 */
	protected void completeBackupSet()
	{
		BackupSetOptions option = this.context.getOptions();
		String masterKey = option.getMasterKey();
		String rsaKey = option.getRsaKey();
		String backupSetId = this.backupSet.getId();
		try
		{
			new EndBackupCommand(masterKey, rsaKey, backupSetId, this.destination,
					this.digestHolder.getDigest(), this.stopMessageKey, this.context)
					.execute(this.event);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			prepareOutputFile(this.context);
		}
		catch (Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}

		this.event.fireLogEndLocalEvent(this.stopMessageKey);
	}

	/**
	 * Each path is matched to the first volume root that it lies under, or that lies under it, so
	 * selecting a parent of a volume also counts. The map removes duplicate roots. Example:
	 * "C:\\Data" and "C:\\Temp" both map to root "C:\\", which yields "C:" once if its drive type
	 * is 3. An empty list makes prepareShadowCopy return early.
	 */
	public ArrayList getVolumeLetters(Collection paths)
	{
		ArrayList volumeNames = new ArrayList();

		HashMap map = new HashMap();
		String[] volumeRoots = FileOps.getVolumeRoots();
		for (Iterator it = paths.iterator(); it.hasNext();)
		{
			String path = (String) it.next();

			for (int i = 0; i < volumeRoots.length; i++)
			{
				String root = FileOps.toRootPath(volumeRoots[i]);
				if ((path.startsWith(root)) || (root.startsWith(path)))
				{
					map.put(root, new Integer(FileOps.getDriveType(root)));
					break;
				}
			}
		}

		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry pairs = (Map.Entry) it.next();
			String root = (String) pairs.getKey();
			Integer size = (Integer) pairs.getValue();
			if (size.intValue() == 3)
			{
				volumeNames.add(root.substring(0, 2));
			}
		}

		return volumeNames;
	}

	/**
	 * Returns true only when the path's parent is exactly localDest/setId and its name is a volume
	 * root. On Windows a two-character name such as "D_" is turned into "D:\\" before the
	 * comparison.
	 */
	public boolean isLocalVolume(String path)
	{
		if (new File(this.localDest, this.backupSet.getId()).getAbsolutePath().equals(
				new File(path).getParent()))
		{
			String name = new File(path).getName();
			if ((AppContext.IS_WINDOWS) && (name.length() == 2) && (name.charAt(1) == '_'))
			{
				name = name.substring(0, 1) + ":\\";
			}
			String[] volumeRoots = FileOps.getVolumeRoots();
			for (int i = 0; i < volumeRoots.length; i++)
			{
				if (name.equals(volumeRoots[i]))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void chmodRecursive(String path) throws IOException,
			InterruptedException
	{
		// Does nothing unless in Unix mode or on Mac; otherwise it waits for the process, ignoring
		// its exit code.
		if ((!unixMode) && (!Platform.IS_MAC))
		{
			return;
		}
		String[] cmd =
		{ "/bin/chmod", "-R", "777", path };
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec(cmd);
		process.waitFor();
	}

	protected void sendStartCommand()
	{
		if (cancelled)
		{
			return;
		}

		try
		{
			BackupSetConnection connection = this.context.getConnection();
			String host = connection.getHost();
			String port = connection.getPort();

			FileStartRequest fileRequest = null;
			fileRequest = new FileStartRequest(host, port,
					this.backupSet.getId(), this.destination, getUploadMode(),
					this.digestHolder.getDigest(), this.context);

			// Only the first reply line is read, and it must be exactly "<Reply><OK/></Reply>".
			// Any other line, including null at end of stream, is thrown and reported as a system
			// interruption; nothing is rethrown to the caller.
			InputStream in = fileRequest.send();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			try
			{
				String line = reader.readLine();
				if (!"<Reply><OK/></Reply>".equals(line))
				{
					throw new Exception(line);
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			String message = resource.getMessage(
					"BS_LOG_START_ERROR", e.getMessage());
			this.event.fireInterruptedBySystemEvent(message);
		}
	}

	protected void logStopResult(String resultMessage)
	{
		// Compares against the resolved message texts, not keys. The with-error text sets status
		// "erro", plain success leaves it unchanged, and any other text sets "warn".
		if (resource.getMessage("BS_STOP_SUCCESS_WITH_ERROR")
				.equals(resultMessage))
		{
			this.status = "erro";
			this.event.fireLogErrorEvent(resultMessage);
		}
		else if (resource.getMessage("BS_STOP_SUCCESS").equals(resultMessage))
		{
			this.event.fireLogInfoEvent(resultMessage);
		}
		else
		{
			this.status = "warn";
			this.event.fireLogWarnEvent(resultMessage);
		}

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = resultMessage;
		logEvent.detail = "";
		logEvent.progress = 100;
		this.event.fireLogBackupEvent(logEvent);
	}

	/**
	 * Collects distinct UNC share roots from the given paths and ignores non-UNC paths. Tokens 2
	 * and 3 of the split are taken as server and share, so "\\\\srv\\docs\\a" becomes "\\\\srv"
	 * plus separator plus "docs". Paths with fewer than four tokens are kept as normalized.
	 * Duplicates are removed by a linear search.
	 */
	private ArrayList runCommands(ArrayList paseCommand)
	{
		ArrayList doCommand = new ArrayList();

		for (int i = 0; i < paseCommand.size(); i++)
		{
			String name = (String) paseCommand.get(i);
			name = normalizeUncPath(name);
			if (name.startsWith("\\\\"))
			{
				boolean foundIt = false;
				String[] names = StringUtil.split(name, "\\");
				if (names.length >= 4)
				{
					name = "\\\\" + names[2] + File.separator + names[3];
				}
				for (int j = 0; j < doCommand.size(); j++)
				{
					if (doCommand.get(j).equals(name))
					{
						foundIt = true;
						break;
					}
				}
				if (!foundIt)
				{
					doCommand.add(name);
				}
			}
		}
		return doCommand;
	}

	protected void beforeBackup()
	{
	}

	protected void createFileTask()
	{
		this.fileTask = new FileRequestGenerator(this.event, this.backupSet,
				this.destination, pool, this.digestHolder, this.context,
				this.tempPath);
	}

	/**
	 * Needs vaultTask and fileTask to be set already, since the scanner is built with both.
	 */
	protected void createDeltaTask(boolean isSnapShotEnabled)
			throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, IOException,
			ParserConfigurationException, SAXException
	{
		this.localCopier = new BackupSetChangeFile(this.context, this.backupSet,
				this.vaultTask, this.event, isSnapShotEnabled,
				this.fileTask);
	}

	/**
	 * Needs localScan and readTask to be set already; the offsite flag is passed along as well.
	 */
	protected void createLocalCopyTask(boolean isSnapShotEnabled)
			throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, IOException,
			ParserConfigurationException, SAXException
	{
		this.copyTask = new BackupSetChangeFileLocal(this.context,
				this.backupSet, this.localScan, this.event, this.offsite,
				isSnapShotEnabled, this.readTask);
	}

	protected void runDeltaMerge() throws IOException
	{
		// Runs only when the set needs a merge, and only when the option allows it. A failure from
		// send() propagates to run()'s catch, while reply errors are only logged.
		if (!this.backupSet.isMergeRequired())
		{
			return;
		}

		if (!this.context.getOptions().isDeltaMergeEnabled())
		{
			this.event.fireInfoEvent(resource
					.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
			return;
		}

		BackupSetConnection connection = this.context.getConnection();
		String host = connection.getHost();
		String port = connection.getPort();
		TagBuilder breaker = backupSet.getTag();

		InputStream in = new DeltaMergeRequest(this.context, host, port,
				this.backupSet.getId(), breaker.getValue()).send();

		// The reply is gzip-decoded before its first line is compared with the OK reply.
		TolerantGzipInputStream inputStream = new TolerantGzipInputStream(in);
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String message = reader.readLine();
			if ("<Reply><OK/></Reply>".equals(message))
			{
				return;
			}

			this.event.fireLogErrorEvent(resource.getMessage(
					"BS_LOG_SERVER_ERROR", message));
		}
		catch (Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			reader.close();
		}
	}

	private ArrayList collectSourcePaths(BackupSet backupSet)
	{
		ArrayList normalize = new ArrayList(128);

		ArrayList includedSet = backupSet.getIncludedPaths();

		for (int i = 0; i < includedSet.size(); i++)
		{
			String srcDir = (String) includedSet.get(i);
			File path;
			// A bare "\\\\", or a server-only UNC path whose parent is "\\\\", is warned about and
			// skipped.
			if (srcDir.startsWith("\\\\"))
			{
				if ("\\\\".equals(srcDir))
				{
					this.event.fireLogWarnEvent(resource
							.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", srcDir));
					continue;
				}
				if ("\\\\".equals(new File(srcDir).getParent()))
				{
					this.event.fireLogWarnEvent(resource
							.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", srcDir));
					continue;
				}
			}
			path = new File(srcDir);
			boolean isExist = FileOps.exists(path);
			if (!isExist)
			{
				this.event.fireLogWarnEvent(resource
						.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", srcDir));
				continue;
			}

			if (Platform.IS_WINDOWS)
			{
				try
				{
					// If canonicalization fails, the raw path is kept.
					srcDir = path.getCanonicalPath();
				}
				catch (IOException e)
				{
					System.out.println(e.getMessage());
				}
			}
			normalize.add(srcDir);
		}

		ArrayList excludedSet = backupSet.getFilterRules();

		for (int i = 0; i < excludedSet.size(); i++)
		{
			String filter = ((FilterRule) excludedSet.get(i)).getPath();
			File path = new File(filter);

			// A trailing separator is removed from filter paths that have a parent. For example,
			// "/home/" becomes "/home", whose parent is "/", so it is warned about and skipped
			// below.
			if (path.getParentFile() != null)
			{
				if (filter.endsWith(File.separator))
				{
					filter = filter.substring(0, filter.length() - 1);
				}
			}

			if ((filter.startsWith("\\\\")) || (filter.startsWith("/")))
			{
				if ("\\\\".equals(filter) || ("/".equals(filter)))
				{
					this.event.fireLogWarnEvent(resource.getMessage(
							"BS_FILTER_PATH_DOES_NOT_EXIST", filter));
					continue;
				}
				if ((new File(filter).getParent().equals("\\\\"))
						|| (new File(filter).getParent().equals("/")))
				{
					this.event.fireLogWarnEvent(resource.getMessage(
							"BS_FILTER_PATH_DOES_NOT_EXIST", filter));
					continue;
				}
			}

			File filterFile = new File(filter);
			if (Platform.IS_WINDOWS)
			{
				try
				{
					// If canonicalization fails, the absolute path is used instead.
					filter = filterFile.getCanonicalPath();
				}
				catch (Exception ex)
				{
					filter = filterFile.getAbsolutePath();
				}
			}

			boolean isExist = FileOps.exists(new File(filter));
			if (!isExist)
			{
				this.event.fireLogWarnEvent(resource.getMessage(
						"BS_FILTER_PATH_DOES_NOT_EXIST", filter));
			}
			else
			{
				normalize.add(filter);
			}
		}

		// Included paths and existing filter paths are stored together on the set, and the same
		// list is returned.
		backupSet.setSourcePaths(normalize, Platform.IS_WINDOWS);

		return normalize;
	}

	protected void onInit()
	{
	}

	/**
	 * Switches to a local-only seed load: remoteOnly false skips the remote stage, and localDest
	 * moves to the given folder. This affects only stages that read these fields after the call.
	 */
	protected void switchToOffsite(String localDestination)
	{
		this.offsite = true;
		this.remoteOnly = false;
		this.seedLoad = true;

		// switch local destination for seedload destination folder location
		this.localDest = BackupSet.buildStoragePath(this.context,
			localDestination);
	}

	protected void runLocalCopy(BackupSource source, ArrayList sourceLocations,
								BackupSetChangeFile scanner) throws IOException
	{
		if (cancelled)
		{
			return;
		}

		// Used by both stages; the watcher feeds the set's source locations through whichever
		// scanner is passed in.
		UploadWatcher watcher = new UploadWatcher(scanner, source,
				this.event);
		watcher.upload(this.backupSet, sourceLocations);
	}

	protected void onFinish()
	{
	}

	protected void authenticateTempDirectory(String tempPath)
	{
		// Logs in to the path only when windowsUtil exists and a user name is set. A non-empty
		// domain is prefixed with a separator, and a failure is reported as info with the password
		// masked.
		if (windowsUtil != null)
		{
			String userName = this.backupSet.getUserName();
			if ((userName != null) && (!"".equals(userName)))
			{
				String password = this.backupSet.getPassword();
				try
				{
					if (!"".equals(this.backupSet.getDomain()))
					{
						if (this.backupSet.getDomain() != null)
						{
							userName = this.backupSet.getDomain() + File.separator
									+ backupSet.getUserName();
						}
					}
					windowsUtil.netUse(userName, password, tempPath);
				}
				catch (IOException e)
				{
					StringBuffer sb = new StringBuffer(128);
					sb.append(
							"[BackupSetCmd.authenticateTempDirectory] NetUse Login:")
							.append(userName).append(" Password:??? Path:")
							.append(tempPath).append(" Error: ").append(
									e.getMessage());
					String errorMsg = sb.toString();
					this.event.fireInfoEvent(errorMsg);
				}
			}
		}
	}

	protected BackupJobMode getUploadMode()
	{
		// Server-initiated takes precedence over scheduler mode, and manual is the fallback.
		if (this.backupSet.isServerInitiated())
		{
			return BackupJobMode.SERVERINIT;
		}
		if (SCHEDULER_MODE)
		{
			return BackupJobMode.SCHEDULE;
		}
		return BackupJobMode.MANUAL;
	}

	protected boolean canStart(BackupSetVersion backupSetVersion)
	{
		// True only when deleteTempFolder succeeds and the version type is not "CDP".
		if ((!deleteTempFolder(this.ipcThread, backupSetVersion))
				|| (!isNotCdp(backupSetVersion.getType())))
		{
			return false;
		}
		return true;
	}

	protected boolean isNotCdp(String backupSetVersion)
	{
		return !"CDP".equals(backupSetVersion);
	}

	protected void skipRunningBackup(String backupSetVersion)
	{
		// Reports the skip, prints a console note in scheduler mode and calls the subclass hook.
		this.event.fireInterruptedByRunning("");

		if (SCHEDULER_MODE)
		{
			System.out.println("Backup is still running. Scheduled backup skipped.");
		}

		onSkip(backupSetVersion);
	}

	protected void cleanupTempDirectory()
	{
		if (!AppContext.getEdition().isMetadataFilterSupported())
		{
			return;
		}
		applyMetadataFilters(this.backupSet.getMetadataFilters());
	}

	protected void prepareShadowCopy() throws MSExMessageExpt,
			MSVMExpt, ObcCmdException, RestoreListException,
			ShadowProtectNotInstalledException, IOException
	{
		// Data filters and network logins for UNC shares are applied before any of the shadow copy
		// checks, so they also happen when shadow copy is off.
		if (AppContext.getEdition().isDataFilterSupported())
		{
			applyDataFilters(this.backupSet.getDataFilters());
		}

		ArrayList doCommands = runCommands(this.backupSet
				.getIncludedPaths());
		for (int i = 0; i < doCommands.size(); i++)
		{
			authenticateTempDirectory((String) doCommands.get(i));
		}

		this.shadowCopy = new ShadowCopy(this.event);

		// Returns early when shadow copy is off, the library is not loaded, no paths are selected,
		// it is not paid (an info message is logged) or no volume qualifies.
		if (!this.shadowEnabled)
		{
			return;
		}

		if (!ShadowCopy.libraryLoaded)
		{
			return;
		}

		Collection serviceList = this.backupSet
				.getSelectedPaths(Platform.IS_WINDOWS);

		int timeout = 0;
		long totalWaitTime = System.currentTimeMillis();

		if (serviceList.size() == 0)
		{
			return;
		}

		if (!this.paid)
		{
			String message = this.resource
					.getMessage("SC_PAID_TO_ENABLE");

			this.event.fireLogInfoEvent(message);

			this.event.fireLogLocalInfoEvent(message);

			return;
		}

		ArrayList volumeList = getVolumeLetters(serviceList);
		if (volumeList.size() == 0)
		{
			return;
		}

		// Polls every 60 seconds while another snapshot is in progress, measured from the time
		// taken before the loop. Example: if the other snapshot is still busy after 10 minutes,
		// timeout becomes 1 and the backup runs without a snapshot.
		while (true)
		{
			if (cancelled)
			{
				return;
			}
			if (System.currentTimeMillis() - totalWaitTime > 600000L)
			{
				timeout = 1;
				break;
			}
			if (!this.shadowCopyIpcThread.isSnapshotInProgress())
			{
				break;
			}

			this.event.fireLogInfoEvent(this.resource
					.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));

			this.event.fireLogInfoEvent(this.resource
					.getMessage("SC_WAITING"));

			this.event.fireLogLocalInfoEvent(this.resource
					.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));

			this.event.fireLogLocalInfoEvent(this.resource
					.getMessage("SC_WAITING"));

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = this.resource
					.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
			logEvent.detail = "";
			logEvent.progress = -1;
			this.event.fireLogBackupEvent(logEvent);
			logEvent.message = this.resource.getMessage("SC_WAITING");
			logEvent.detail = "";
			logEvent.progress = -1;
			this.event.fireLogBackupEvent(logEvent);

			this.waiter.waitFor(60000L);
		}

		if (timeout != 1)
		{
			// The IPC thread starts only when a snapshot will actually be taken.
			this.shadowCopyIpcThread.start();

			this.event.fireStartSnapShotEvent("");

			this.shadowCopy.getVolumeShadowName(volumeList, AppLog.DEBUG);
		}
		else
		{
			this.event.fireLogInfoEvent(this.resource
					.getMessage("SC_NORMAL_RUN"));

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.message = resource.getMessage("SC_NORMAL_RUN");
			logEvent.detail = "";
			logEvent.progress = -1;
			this.event.fireLogBackupEvent(logEvent);

			this.event.fireLogLocalInfoEvent(this.resource
					.getMessage("SC_NORMAL_RUN"));
		}
	}

	protected void onSkip(String backupSetVersion)
	{
	}

	protected void logStartup()
	{
		// The backup thread runs at the lowest Java thread priority.
		Thread.currentThread().setPriority(1);

		StringBuffer sb = new StringBuffer();
		sb.append(Platform.PRODUCT_NAME).append(" (").append(
				Platform.getBuildInfo()).append(")");
		String agent = sb.toString();
		// The start message combines the product name, the build info and a fixed version string.
		String message = resource.getMessage(AppContext.getEdition().getStartMessageKey(),
				agent, "6.3.0.0");

		this.event.fireLogInfoEvent(message);
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.message = message;
		logEvent.detail = "";
		logEvent.progress = -1;
		this.event.fireLogBackupEvent(logEvent);

		this.event.fireLogServerInfoEvent(message);
		this.event.fireLogLocalInfoEvent(message);

		this.event.fireStartBackupEvent("");
		this.event.fireLogStartLocalEvent("");
	}

	protected void createSeedCopier(FileStreamSource localDestinationBdb)
	{
		// The negation of seedLoad is passed as the final argument, matching the local scan in
		// copyLocal.
		this.readTask = new FileBackupJob(localDestinationBdb, this.context,
				this.backupSet, this.destination, this.event, this.tempPath,
				!seedLoad);
	}

	private static final boolean isNetworkRoot(String path)
	{
		// On Mac, "/" and "/Volumes/" are roots, and so is any direct child directory of
		// "/Volumes/" once trailing slashes are trimmed.
		if (Platform.IS_MAC)
		{
			final String volumesDir = "/Volumes/";
			if ("/".equals(path) || volumesDir.equals(path))
			{
				return true;
			}
			String trimmed = StringUtil.removeTrailing(path, "/");
			if (trimmed.startsWith(volumesDir) && trimmed.length() > volumesDir.length()
					&& trimmed.indexOf("/", volumesDir.length() + 1) == -1
					&& new File(path).isDirectory())
			{
				return true;
			}
		}
		if (Platform.IS_WINDOWS)
		{
			final String uncPrefix = "\\\\";
			final String longPathPrefix = "\\\\?\\";
			// On Windows, UNC paths without the long-path prefix count as roots for "\\\\server"
			// and "\\\\server\\share". For "\\\\srv\\share\\dir" a second backslash is found after
			// index 3, so the result is false.
			if (path.startsWith(uncPrefix) && !path.startsWith(longPathPrefix))
			{
				String share = StringUtil.removeTrailing(
						StringUtil.removeLeading(path, uncPrefix), "\\");
				int index = share.indexOf("\\");
				if (index == -1)
				{
					return true;
				}
				return share.indexOf("\\", index + 1) == -1;
			}
		}
		else if (Platform.IS_OTHER_OS || unixMode)
		{
			// no root paths to check on these platforms
		}
		return false;
	}

	public static String getErrorDetails(Throwable t)
	{
		// In debug mode the full stack trace is returned.
		if (AppLog.DEBUG)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
			PrintStream printStream = new PrintStream(out);
			try
			{
				t.printStackTrace(printStream);
			}
			finally
			{
				printStream.close();
			}
			return out.toString();
		}

		// Otherwise the cause chain is joined. An IOException wrapping an SQLException gives
		// "[java.io.IOException] msg, caused by [java.sql.SQLException] msg".
		StringBuffer sb = new StringBuffer(1024);
		Throwable cause = t;
		do
		{
			if (cause != t)
			{
				sb.append(", caused by ");
			}
			sb.append("[");
			sb.append(cause.getClass().getName());
			sb.append("] ");
			sb.append(cause.getMessage());
		}
		while ((cause = cause.getCause()) != null);
		return sb.toString();
	}

}
