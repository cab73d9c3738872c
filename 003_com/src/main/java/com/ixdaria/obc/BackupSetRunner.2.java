/*
 * Runs one backup job for a single backup set. The constructor resolves the set, work path,
 * loggers, uploader and IPC threads, and run() drives the job. run() starts the logger threads and
 * calls executeBackup. executeBackup logs the start, maps UNC shares, may wait for and take a
 * volume snapshot, then collects the source tree, reads the local file tree, builds change lists,
 * uploads and commits the archive. The volatile cancelled flag, set through the static
 * setCancelled accessor, is checked at the top of each stage so that a cancel makes the later
 * stages return without work.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackupSetRunner extends BackupTask {
	/**
	 * Started near the beginning of executeBackup and asked to stop in that method's finally
	 * block.
	 */
	private IpcThread backupIpcThread;

	/**
	 * Stays null unless useShadowCopy held at construction; every use in executeBackup sits behind
	 * a useShadowCopy check.
	 */
	private ShadowIpcServer shadowCopyIpcThread = null;

	/**
	 * Added to event at the start of run() and removed as the last step of run(), so it receives
	 * every event fired during the job.
	 */
	private EventListener eventListener = new JobLogListener(this);

	/**
	 * Read at the start of each stage and on each pass of the snapshot wait loop; volatile makes a
	 * value stored through setCancelled on another thread visible to the thread running run().
	 */
	private volatile boolean cancelled = false;

	private String workPath;

	private BackupSet backupSet;

	private String userId;

	/**
	 * Set by collectLocalFiles, then replaced by the tree that buildTree returns; closed in
	 * releaseResources and released in executeBackup's finally block.
	 */
	private DirectoryList fileCollector;

	/**
	 * Set by readFileList, then replaced by the tree that browse returns; closed and released the
	 * same way as fileCollector.
	 */
	private LocalFileTree fileReader;

	private Uploader backupSender;

	/**
	 * Created at the start of executeBackup, so getShadowCopy returns null until the job has
	 * begun.
	 */
	private ShadowCopy shadowCopy;

	/**
	 * Holds the set's isShadowCopyEnabled flag. When it and the OS flag hold but useShadowCopy
	 * does not, executeBackup logs SC_PAID_TO_ENABLE.
	 */
	private boolean paidEdition;

	private boolean licenseActive;

	private boolean useShadowCopy = false; // if this is true then LicenseFlags.IS_WINDOWS_XP_OR_LATER must be true as well

	private boolean snapshotEnabled = false;

	protected int progress = 0;
	
	private SeedLoadLogger localTask;

	/**
	 * Passed to fireCompletedEvent by finishTasks. reportStop changes it to [erro] or [warn] from
	 * the stop reason, and it stays [info] when the reason is the plain success message.
	 */
	private String completionTag = "[info]";

	/**
	 * Filled by releaseResources (loadFileLists, then generateChangeFiles), handed to the uploader
	 * by writeBackup, and saved and closed in writeBackup's finally block.
	 */
	private BackupParams backupOptions;

	private BackupToLocalLogger remoteTask = null;

	/**
	 * Root of both trees built in collectLocalFiles and readFileList.
	 */
	private File backupDir;

	/**
	 * Looks up the set by setId, stamps basePath on it, and derives workPath from basePath plus
	 * the login host and user name. Nothing is started here; threads start in run() and
	 * executeBackup.
	 */
	public BackupSetRunner(BackupContext context, String setId, String userId,
			String basePath, BackupSetEvent event) throws IOException {
		super(context, event);

		this.backupSet = context.getUserConfig().getBackupSet(setId);
		this.backupSet.setBasePath(basePath);
		this.workPath = getWorkPath(context, basePath);
		this.userId = userId;

		this.paidEdition = context.getUserConfig().getBackupSet(setId).isShadowCopyEnabled();
		this.licenseActive = context.getUserConfig().isShadowCopyLicensed();

		// Shadow copy is used only when all three flags are true. For example, an enabled set on a
		// qualifying OS without the license gives false.
		this.useShadowCopy = paidEdition && licenseActive && LicenseFlags.IS_WINDOWS_XP_OR_LATER;

		this.localTask = new SeedLoadLogger(backupSet.getId(), userId, context);
		this.remoteTask = new BackupToLocalLogger(backupSet, userId, context);

		this.backupOptions = new BackupTaskBase2(backupSet, event, true, false);

		this.backupDir = backupSet.getSourceDir();

		// fall back to the default directory if the source directory is not available
		if (!backupSet.isDirAvailable(this.backupDir)) {
			backupDir = backupSet.getDefaultDir();
		}

		// initialize backup threads
		BackupSet bs = context.getLoginInfo();
		String authUsername = bs.getUserName();
		String authDomain = bs.getDomain();
		// The upload info is loaded with this job's event and supplies the server URL and session
		// id that the Uploader is built with.
		UploadInfo uinfo = new UploadInfo(authUsername, authDomain, context);
		uinfo.load(event);
		this.backupSender = new Uploader(context, backupSet, userId, workPath, event, uinfo.getServerUrl(), uinfo.getSessionId(), "F", false);
		this.backupIpcThread = new IpcThread(backupSet.getDefaultDir(), event, false, "[Thread][BackupIpcThread]");

		if (useShadowCopy) {
			// The shadow-copy IPC server works in the ShadowCopy/ipc folder under the set's home
			// directory.
			File ipcDir = new File(backupSet.getHomeDir(), "ShadowCopy" + File.separator + "ipc");
			this.shadowCopyIpcThread = new ShadowIpcServer(ipcDir, event, false, "[Thread][ShadowCopyIpcThread]");
		}
	}

	/**
	 * The finally block runs after a normal return, an early return or a thrown error. It reports
	 * the uploader's stop status, fires the local end event, stops the loggers and fires the
	 * completed event, in that order.
	 */
	public final void run() {
		event.addListener(eventListener);

		try {
			startTasks();

			executeBackup();

		} catch (Throwable e) {
			e.printStackTrace();

			event.fireLogErrorEvent(e.getMessage());
		} finally {
			// The stop status is a message key. reportStop receives its looked-up text and
			// compares it with the looked-up success texts to pick the log level and completion
			// tag.
			String status = backupSender.getStopStatus();
			reportStop(messages.getMessage(status));
			logEndLocal(status);
			finishTasks();

			event.removeListener(eventListener);
		}
	}

	/**
	 * Any Exception is logged here and not rethrown, so run() only catches what escapes this
	 * method's finally block. The finally block always marks a created snapshot finished, runs
	 * post-commands, releases both trees and stops the IPC threads.
	 */
	private final void executeBackup() throws IOException {
		shadowCopy = new ShadowCopy(event);
		enableBackupPrivilege2(backupSet);
		// Lowers the priority of the thread running run() for the rest of the job.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try {
			String os = LicenseFlags.OS_DESCRIPTION  + " (" + LicenseFlags.getOsVersion() + ")";
			String info = messages.getMessage(context.getAppConfig().getStartMessageKey(), os, "5.5.7.4");
			event.fireLogInfoEvent(info);
			event.fireLogLocalInfoEvent(info);

			BackupLogEvent loge = new BackupLogEvent();

			loge.message = info;
			loge.detail = "";
			// Progress -1 marks a log-only entry; reportStop uses 100 for the final entry.
			loge.progress = -1;

			event.fireLogBackupEvent(loge);

			event.fireStartBackupEvent("");

			logStartLocal();

			backupIpcThread.start();

			if (context.getAppConfig().isPreCommandEnabled())
				runPreCommands(backupSet.getPreCommands());

			// map the UNC shares of the backup sources with net use before the snapshot is taken
			if (windowsUtil != null) {
				// For each distinct \\host\share root, if the set has a Windows user, the share is
				// mapped with net use. A mapping failure is only printed, and the backup goes on.
				ArrayList uncPaths = getUncPaths(backupSet.getBackupSources());

				for (int nt = 0; nt < uncPaths.size(); nt++) {
					String uncPath = (String) uncPaths.get(nt);
					String share = backupSet.getWindowsUser();

					if (share != null && !"".equals(share)) {
						try {
							if (!"".equals(backupSet.getWindowsDomain()) && backupSet.getWindowsDomain() != null) {
								share = backupSet.getWindowsDomain() + File.separator + backupSet.getWindowsUser();
							}

							String passwd = backupSet.getWindowsPassword();
							windowsUtil.netUse(share, passwd, uncPath);
						} catch (IOException e) {
							System.out.println("[BackupSetCmd.executeJob][NetUse] \"" + uncPath + "\" " + e.getMessage());
						}

					}
				}
			}

			if (!useShadowCopy) {
				// Because useShadowCopy is the AND of the set flag, the license flag and the OS
				// flag, this branch is reached exactly when the set asks for shadow copy on a
				// qualifying OS but the license flag is false.
				if (paidEdition && LicenseFlags.IS_WINDOWS_XP_OR_LATER) {
					event.fireLogInfoEvent(messages.getMessage("SC_PAID_TO_ENABLE"));
					event.fireLogLocalInfoEvent(messages.getMessage("SC_PAID_TO_ENABLE"));

					loge.message = messages.getMessage("SC_PAID_TO_ENABLE");
					loge.detail = "";
					loge.progress = -1;

					event.fireLogBackupEvent(loge);
				}
			}

			// determine if volume snapshot support is requested
			if (useShadowCopy && shadowCopy.supported) {
				// No snapshot is attempted when the set has no selected files or none of them lies
				// on a drive kept by getVolumesToSnapshot.
				boolean enableSnapshot = true;

				// no snapshot if the backup set has no file selected
				Collection files = backupSet.getSelectedFiles();

				if (files.size() == 0) {
					enableSnapshot = false;
				}

				boolean allIoExBlocked = false;

				long startTime = System.currentTimeMillis();

				if (enableSnapshot) {
					ArrayList volumes = getVolumesToSnapshot(files);

					if (volumes.size() != 0) {
						// Each pass returns at once on cancel and gives up once more than 600000
						// ms (10 minutes) have passed, setting allIoExBlocked. It leaves the loop
						// when the shadow IPC server is not held. Otherwise it logs that another
						// snapshot is in progress and sleeps one minute, so about ten waits happen
						// before the job gives up.
						while (true) {
							if (cancelled)
								return;

							// already tried for 10 mins, time to give up
							long now = System.currentTimeMillis();

							if ((now - startTime) > (10 * 60 * 1000)) {
								allIoExBlocked = true;
								break;
							}

							if (!shadowCopyIpcThread.isRunningHeld())
								break;

							event.fireLogInfoEvent(messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));

							loge.message = messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
							loge.detail = "";
							loge.progress = -1;

							event.fireLogBackupEvent(loge);

							event.fireLogLocalInfoEvent(messages.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));

							event.fireLogInfoEvent(messages.getMessage("SC_WAITING"));

							event.fireLogLocalInfoEvent(messages.getMessage("SC_WAITING"));

							loge.message = messages.getMessage("SC_WAITING");
							loge.detail = "";
							loge.progress = -1;

							event.fireLogBackupEvent(loge);

							Sleeper sp = new Sleeper();
							sp.await(1 * 60 * 1000); // sleep for 1 min
						}

						// If the job did not give up, the shadow IPC server starts and the
						// snapshot is taken for the listed volumes. On timeout, SC_NORMAL_RUN is
						// logged and the backup reads the live files.
						if (!allIoExBlocked) {
							shadowCopyIpcThread.start();

							event.fireStartSnapShotEvent("");

							FileBase.enableFsBackupPrivilege();
							shadowCopy.getVolumeShadowName(volumes, snapshotEnabled);
						} else {
							event.fireLogInfoEvent(messages.getMessage("SC_NORMAL_RUN"));
							event.fireLogLocalInfoEvent(messages.getMessage("SC_NORMAL_RUN"));

							loge.message = messages.getMessage("SC_NORMAL_RUN");
							loge.detail = "";
							loge.progress = -1;

							event.fireLogBackupEvent(loge);
						}
					}
				}
			}

			collectFiles();

			readFileList();

			// A snapshot that was created but has since vanished ends the job here, before the
			// change lists are built or anything is uploaded. The finally block still runs its
			// cleanup.
			if (shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist()) {
				event.fireLogInfoEvent("SnapShot Missing");

				loge.message = "SnapShot Missing";
				loge.detail = "";
				loge.progress = -1;
				event.fireLogBackupEvent(loge);

				return;
			} else {
				releaseResources();
			}

			writeBackup();

			// make sure the lock directory exists
			File fileLockDir = IndexFileLocator.getLockDir(workPath, backupSet.getId(), userId);

			if (!FileUtil.exists(fileLockDir)) {
				FileUtil.mkdirs(fileLockDir, true);
			}

			// The archive is opened read-write and committed. It is closed even if commit throws,
			// and the exception then reaches the outer catch.
			ArchiveAccessor accessor = (ArchiveAccessor) context.archiveStore.openArchive(
					workPath,
					backupSet.getId(),
					backupSet.getName(),
					"rw",
					event,
					event);

			try {
				accessor.commit(0, null);
			} finally {
				context.archiveStore.closeArchive(accessor);
			}

			SessionCleaner.clean(backupSet, workPath);
		} catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		} finally {
			if (shadowCopy.IsSnapShotCreated())
				shadowCopy.SetBackupfinish(true);

			if (context.getAppConfig().isPostCommandEnabled())
				runPostCommands(backupSet.getPostCommands());

			if (fileCollector != null) {
				fileCollector.release();
			}

			if (fileReader != null) {
				fileReader.release();
			}

			backupIpcThread.requestStop();

			if (useShadowCopy)
				shadowCopyIpcThread.requestStop();
		}
	} //executeBackup

	/**
	 * Only local collection exists, so this just delegates.
	 */
	private final void collectFiles() throws IOException {
		collectLocalFiles();
	}

	/**
	 * Collects all the files/directories for a local backup to archive.
	 *
	 * Populates fileCollector.
	 */
	private final void collectLocalFiles() throws IOException {
		if (cancelled)
			return;

		// A fresh index tree rooted at backupDir is created and flushed before buildTree fills it.
		SftIndexFile source = DirectoryList.createTree(backupDir);

		fileCollector = new DirectoryList(source, event);

		fileCollector.flush();

		String str1 = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");

		event.fireLogInfoEvent(str1);
		event.fireLogLocalInfoEvent(str1);

		BackupLogEvent loge = new BackupLogEvent();

		loge.message = str1;
		loge.detail = "";
		loge.progress = -1;
		event.fireLogBackupEvent(loge);

		try {
			// buildTree returns a new DirectoryList, which replaces the field. After a cancel, the
			// catch swallows the failure and the field keeps the unbuilt list.
			fileCollector = fileCollector.buildTree(context, backupSet, shadowCopy);

			String str2 = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", str1, messages.getMessage("BS_COMPLETE"));

			event.fireLogInfoEvent(str2);
			event.fireLogLocalInfoEvent(str2);

			loge.message = str2;
			loge.detail = "";
			loge.progress = -1;
			event.fireLogBackupEvent(loge);
		} catch (Exception e) {
			// The exception message is looked up as a message key. Unless cancelled, the failure is
			// rethrown so the backup stops. Nothing is logged after a cancel.
			if (!cancelled) {
				event.fireLogInfoEvent(messages.getMessage(e.getMessage()));
				event.fireLogLocalInfoEvent(messages.getMessage(e.getMessage()));

				loge.message = messages.getMessage(e.getMessage());
				loge.detail = "";
				loge.progress = -1;

				event.fireLogBackupEvent(loge);

				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
		}
	}

	/**
	 * Mirrors collectLocalFiles for the local file tree, but has no catch, so a browse failure
	 * propagates to executeBackup.
	 */
	private final void readFileList() throws IOException, InterruptedException {
		if (cancelled)
			return;

		SftIndexFile source = LocalFileTree.createTree(backupDir);

		fileReader = new LocalFileTree(source, event);

		fileReader.flush();

		String str1 = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");

		event.fireLogInfoEvent(str1);
		event.fireLogLocalInfoEvent(str1);

		BackupLogEvent loge = new BackupLogEvent();

		loge.message = str1;
		loge.detail = "";
		loge.progress = -1;

		event.fireLogBackupEvent(loge);

		// browse gets workPath as well as the set, and its result replaces the field.
		fileReader = (LocalFileTree) fileReader.browse(backupSet, workPath);

		String str2 = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", str1, messages.getMessage("BS_COMPLETE"));

		event.fireLogInfoEvent(str2);
		event.fireLogLocalInfoEvent(str2);

		loge.message = str2;
		loge.detail = "";
		loge.progress = -1;
		event.fireLogBackupEvent(loge);
	}

	/**
	 * Loads the file lists and builds change lists from the read and collected trees, then closes
	 * both trees. A failure while building is printed and rethrown, and the trees are closed either way.
	 * Must run before writeBackup, which uploads from backupOptions.
	 */
	private final void releaseResources() throws IOException {
		if (cancelled)
			return;

		try {
			backupOptions.loadFileLists();
			backupOptions.generateChangeFiles(fileReader, fileCollector);
		} catch (Exception e) {
			e.printStackTrace();
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} finally {
			fileCollector.close();
			fileReader.close();
		}

		// suggest GC to release memory
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	/**
	 * The file lists are saved and closed even when the upload throws.
	 */
	private final void writeBackup() throws IOException, InterruptedException {
		if (cancelled)
			return;

		try {
			backupSender.runBackup(backupOptions, true);
		} finally {
			backupOptions.saveAndCloseFileLists();
		}
	}

	private final void startTasks() {
		if (localTask != null)
			localTask.startLoggerThread();
		if (remoteTask != null) {
			remoteTask.startLoggerThread();
		}
	}

	/**
	 * Runs in run()'s finally block after reportStop, so the completed event carries the tag that
	 * reportStop chose.
	 */
	private final void finishTasks() {
		if (localTask != null)
			localTask.stop();

		if (remoteTask != null) {
			remoteTask.stop();
		}

		event.fireCompletedEvent(completionTag);
	}

	/**
	 * Each selected path is matched against the drive paths. The first drive whose path is a
	 * prefix of the file, or that the file is a prefix of, is kept once in the map, and the kept
	 * entries are cut to their first two characters. For example, if a drive path is C:\ and a
	 * file is C:\data\a.txt, the volume C: is returned.
	 */
	public final ArrayList getVolumesToSnapshot(Collection files) {
		ArrayList volumes = new ArrayList();

		// identify the list of volumes to enable snapshot
		// do this by compare all include directories with all drives
		Map availableDrives = new HashMap();
		String drives[] = DriveUtil.listDrives();

		for (Iterator it = files.iterator(); it.hasNext();) {
			String f = (String) it.next();

			for (int i = 0; i < drives.length; i++) {
				String comp = drives[i];
				comp = DriveUtil.getDrivePath(comp);
				if (f.startsWith(comp) || comp.startsWith(f)) {
					availableDrives.put(comp, "");
					break;
				}
			}
		}

		// keep the fixed drives only
		for (Iterator iter = availableDrives.entrySet().iterator(); iter.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) iter.next();
			String availDrive = (String) mapEntry.getKey();

			if (DriveUtil.getDriveType(availDrive) == 3) {
				volumes.add(availDrive.substring(0, 2));
			}
		}

		return volumes;
	}

	private final void reportStop(String reason) {
		// The reason is matched against the looked-up success texts. Success with error logs an
		// error and tags [erro], plain success logs info and keeps [info], and any other text logs
		// a warning and tags [warn].
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(reason)) {
			completionTag = "[erro]";
			event.fireLogErrorEvent(reason);
		} else if (messages.getMessage("BS_STOP_SUCCESS").equals(reason)) {
			event.fireLogInfoEvent(reason);
		} else {
			completionTag = "[warn]";
			event.fireLogWarnEvent(reason);
		}

		BackupLogEvent loge = new BackupLogEvent();
		loge.message = reason;
		loge.detail = "";
		loge.progress = 100;
		event.fireLogBackupEvent(loge);
	}

	/**
	 * Only entries starting with two backslashes are kept. Parts 2 and 3 of the split are joined
	 * as \\host plus the separator plus share, and duplicates are dropped by a linear search.
	 * Other entries are ignored.
	 */
	private final ArrayList getUncPaths(ArrayList bsBackup) {
		ArrayList uncPaths = new ArrayList();
		boolean found = false;

		for (int i = 0; i < bsBackup.size(); i++) {
			String temp = (String) bsBackup.get(i);

			if (temp.startsWith("\\\\")) {
				found = false;
				String[] paths = FileNames.split(temp, "\\");
				temp = "\\\\" + paths[2] + File.separator + paths[3];

				for (int j = 0; j < uncPaths.size(); j++) {
					if (((String) uncPaths.get(j)).equals(temp)) {
						found = true;
						break;
					}
				}

				if (!found)
					uncPaths.add(temp);
			}
		}

		return uncPaths;
	}

	public final String getWorkPath(BackupContext ctx, String dest) {
		BackupSet bset = ctx.getLoginInfo();
		String host = bset.getHost();

		// strip the port (first colon onwards) if found
		int idx = host.indexOf(":");

		if (idx != -1)
			host = host.substring(0, idx);

		String workPath = dest + File.separator + host +
				File.separator + bset.getUserName();

		return workPath;
	}

	/**
	 * Skipped after a cancel, whereas logEndLocal always fires from run()'s finally block.
	 */
	private final void logStartLocal() {
		if (cancelled)
			return;

		event.fireLogStartLocalEvent("");
	}

	private final void logEndLocal(String status) {
		event.fireLogEndLocalEvent(status);
	}

	/**
	 * These static accessors give other classes in the package access to the runner's private
	 * state. setCancelled returns the value it stored.
	 */
	static final SeedLoadLogger getLocalTask(BackupSetRunner runner) {
		return runner.localTask;
	}

	static final Uploader getBackupSender(BackupSetRunner runner) {
		return runner.backupSender;
	}

	static final boolean setCancelled(BackupSetRunner runner, boolean cancelled) {
		runner.cancelled = cancelled;
		return cancelled;
	}

	static final ShadowCopy getShadowCopy(BackupSetRunner runner) {
		return runner.shadowCopy;
	}

	static final BackupToLocalLogger getRemoteTask(BackupSetRunner runner) {
		return runner.remoteTask;
	}
}
