/*
 * Turns change requests for a backup set's source paths into file tasks for one backup job on the
 * server: new file or directory, update, permission update, move and delete. The constructor names
 * the job after its start time, rounded down to an interval slot, and calls startJob to open the
 * job session, start the dispatcher thread and create the job on the server. It then starts the
 * job thread. After that, runUpload sends each request through dispatchUpload, which passes
 * renames to uploadRenamedFile and everything else to uploadFile. Those two methods fetch the
 * remote entry through FileInfoRpc, compare it with a LocalBackupFile built from disk, and pick
 * the task to put on taskQueue; a false return leaves the request unhandled for now. The requests
 * share stopRequested, stopReason, uploadedDirPath, lastDeletedPath and idleWaitLogged, and finish
 * or stopWithReason closes the job.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.AccessMonitor;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.FileWatcher;
import com.ixdaria.afc.util.SourcePathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TaskQueue;
import com.ixdaria.afc.util.WatcherListener;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.LocalFile;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupFileParser;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupStorage;
import com.ixdaria.vmhost.CryptoSetting;
import com.ixdaria.vmhost.DefaultExecutionContext;
import com.ixdaria.vmhost.DeltaMergeRequest;
import com.ixdaria.vmhost.ExecutionContext;
import com.ixdaria.vmhost.FileAction;
import com.ixdaria.vmhost.FileException;
import com.ixdaria.vmhost.IdGenerator;
import com.ixdaria.vmhost.JobReporter;
import com.ixdaria.vmhost.LocalBackupFile;
import com.ixdaria.vmhost.OperationException;
import com.ixdaria.vmhost.PathCanonicalizer;
import com.ixdaria.vmhost.ReplyStream;
import com.ixdaria.vmhost.ServerInfo;
import com.ixdaria.vmhost.ShadowCopyWorker;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.DeleteFileTask;
import com.ixdaria.obc.core.bset.file.FileTask;
import com.ixdaria.obc.core.bset.file.MoveFileTask;
import com.ixdaria.obc.core.bset.file.NewFileTask;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.UpdateFileTask;
import com.ixdaria.obc.core.bset.file.UpdatePermissionTask;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.CreateJobRpc;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.FileInfoRpc;
import com.ixdaria.obc.core.bset.rpc.FileListRpc;
import com.ixdaria.obc.core.idlebkp.IdleBackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CdpUploadJob {
	protected static final Comparator fileComparator = new FileComparator();

	private EventListener backupSetListener = new BackupSetListener(this);

	/**
	 * Volatile because requestStop and stopWithReason may set it from another thread while the
	 * directory walks in uploadFile and uploadRenamedFile poll it between children and return true
	 * at once.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Woken by stopWithReason so that a sleep on this instance ends early when the job stops.
	 */
	private Sleeper sleeper = new Sleeper();

	public BackupContext config;

	public BackupSet job;

	private BackupSetEvent eventSource = new BackupSetEvent();

	/**
	 * Gives the request ids passed to every RPC and task; startJob replaces it with a fresh
	 * generator for each job it starts.
	 */
	private IdGenerator jobInfo = new IdGenerator();

	/**
	 * Read and written only through the synchronized isRunning and setRunning; finish does nothing
	 * while this is true.
	 */
	private boolean running = false;

	/**
	 * The job's timestamp name in yyyy-MM-dd-HH-mm-ss form, which is matched against the backup
	 * job string of each remote entry.
	 */
	private String backupJobName = "";

	private File workDir;

	private ObcRes res = BackupContext.getDefaultRes();

	protected AccessMonitor accessMonitor = null;

	/**
	 * Relative to the work directory; uploadRenamedFile looks for a "running" flag file in a
	 * subfolder named after the backup set id.
	 */
	private final static String ipcBackupSetDir = "ipc" + File.separator + "BackupSet";

	private final static boolean verboseLog = AppFlags.verbose;

	private ExecutionContext context = new DefaultExecutionContext(0);

	/**
	 * Created in startJob; every task and the dispatcher share this session, and the stop and
	 * interrupt methods call stop on it.
	 */
	private JobSession jobSession = null;

	private FileWatcher watcher = new FileWatcher();

	private WatcherListener watcherListener = new CdpWatcherListener(this);

	private ShadowCopy shadowCopy = null;

	private BackupSetDispatcher dispatcher;

	/**
	 * Full path of the last remote tree queued for deletion, so that later delete requests for the
	 * same path or for paths under it queue nothing; empty means no tree has been deleted yet.
	 */
	private String lastDeletedPath = "";

	private Thread jobThread;

	/**
	 * Milliseconds parsed back from backupJobName rather than taken from the clock, so that it
	 * equals what a remote entry's backup job string parses to when that entry belongs to this
	 * job.
	 */
	private long jobStartTime = 0;

	/**
	 * Name of the instant one second before this job's start; getPreviousRemoteInfo asks the
	 * server for a path's entry under this name.
	 */
	private String previousJobName = "";

	/**
	 * When true, runUpload builds a new dispatcher and thread before dispatching, and uploadFile
	 * returns false at its end instead of true.
	 */
	private boolean dispatcherRestart = false;

	private JobReporter reporter;

	private String backupSetDir;

	/**
	 * The key passed to request.deferTo and checked by request.isDeferredTo, so a request deferred
	 * here is refused for the rest of this job.
	 */
	private String backupJobDir;

	private Thread dispatcherThread;

	private boolean shadowCopyEnabled = false;

	private boolean shadowCopyPaid = false;

	/**
	 * One of the StopReason constants; dispatchUpload drops every request once it is NORMAL or
	 * LOCKED.
	 */
	private int stopReason = StopReason.NONE;

	/**
	 * Last directory whose children uploadFile walked as a new directory; with uploadedDirTime it
	 * lets later modify requests under it be skipped.
	 */
	private String uploadedDirPath = "";

	/**
	 * When the walk of uploadedDirPath started; a path under it changed since then is sent again.
	 */
	private long uploadedDirTime = 0;

	/**
	 * Message key that finish fires as the completion text and logEndBackup sends to the server;
	 * finish resets it to BS_STOP_SUCCESS afterwards.
	 */
	protected String completionMessageKey = "BS_STOP_SUCCESS";

	/**
	 * True means the next wait for an idle machine writes the visible IDLEBKP_MACHINE_BUSY log; it
	 * is cleared after that log and set again once the machine is idle, so an unbroken run of busy
	 * waits logs the message to users once.
	 */
	private boolean idleWaitLogged = true;

	/**
	 * Root path to Integer path type, filled once by loadPathTypes and read by getPathType.
	 */
	private HashMap sourcePathTypes = new HashMap();

	Thread pendingThread = null;

	/**
	 * When not null, isPathBackedUp checks a path that the set itself rejects against these paths
	 * as well.
	 */
	private ArrayList excludedPaths = null;

	/**
	 * When not null, uploadFile and uploadRenamedFile return false without uploading while it
	 * reports that the machine is not idle.
	 */
	private IdleBackup idleBackup = null;

	private BackupStorage storage = null;

	private String hostName;

	/**
	 * Holds every queued file task; isPathQueued scans it so that a path with a task still waiting
	 * gets no second one.
	 */
	private TaskQueue taskQueue;

	private Thread createJobThread() {
		return new JobThread(this, "[Thread][jobThread]");
	}	

	/**
	 * The job name and directories are worked out before startJob, because startJob hands
	 * backupJobName to JobSession and to the create-job RPC; taskQueue is assigned last.
	 */
	public CdpUploadJob(BackupContext context, BackupSet job) {
		this.config = (BackupContext) context.clone();
		this.accessMonitor = context != null ? context.getAccessMonitor() : null;
		this.job = job;
		res.setLanguage(context.getLanguage());

		// calculate job name
		Calendar now = Calendar.getInstance();
		// Example: interval 15 at 10:37:42 rounds to 10:30:00, so the job name ends in "10-30-00".
		long startTime = roundToInterval(job.getIntervalMinutes(), now);
		this.backupJobName = com.ixdaria.afc.util.DateFormatter.format(new Date(startTime), "yyyy-MM-dd-HH-mm-ss");
		jobStartTime = com.ixdaria.afc.util.DateFormatter.parse(backupJobName, "yyyy-MM-dd-HH-mm-ss").getTime();
		// One second earlier: for a start of 10:30:00 the previous job name ends in "10-29-59".
		long previousTime = jobStartTime - 1000;
		this.previousJobName = com.ixdaria.afc.util.DateFormatter.format(new Date(previousTime), "yyyy-MM-dd-HH-mm-ss");
		backupJobName = com.ixdaria.afc.util.DateFormatter.format(new Date(startTime), "yyyy-MM-dd-HH-mm-ss");

		ServerInfo serverInfo = context.getServerInfo();
		storage = context.getStorage();
		String backupFileRootPath = storage.getRootPath();
		// Layout is storage root, server host, then backup set id; backupJobDir adds the job name
		// as one more level.
		backupSetDir = backupFileRootPath + File.separator + serverInfo.getHost() + File.separator +  job.getId();
		backupJobDir = backupSetDir + File.separator + backupJobName;
		hostName = serverInfo.getHost();
		reporter = new JobReporter(job.getId(), getTodayDate(), context);
		reporter.start();
		startJob();
		jobThread = createJobThread();
		jobThread.setPriority(Thread.MIN_PRIORITY);
		jobThread.start();
		ArrayList sourcePathList = job.getSourcePaths();
		String sourcePath;
		// Each source path is matched to a root. A root whose type is not 3 only logs the
		// CDP_SRC_PATH_INCOMPATIBLE warning, and the path stays in the set.
		for (int i = 0; i < sourcePathList.size(); i++) {
			sourcePath = (String) sourcePathList.get(i);
			int pathType = SourcePathUtil.getPathType(getMatchingRoot(sourcePath));
			if (pathType != 3) {
				eventSource.fireLogWarnEvent(res.getMessage("CDP_SRC_PATH_INCOMPATIBLE", sourcePath));
			}
		}
		shadowCopyEnabled = job.isShadowCopyEnabled();
		shadowCopyPaid = context.getOptions().isShadowCopyPaid();
		loadPathTypes();

		idleBackup = IdleBackup.create(job, eventSource);

		String queueName = "[UploadCDPJobCmd.init] BackupSet=" + backupSetDir;
		// Starts from JobSession.timeout, and a timeoutSetting that does not parse as an integer
		// silently keeps that default.
		int timeout = JobSession.timeout;
		try {
			timeout = Integer.parseInt(JobSession.timeoutSetting);
		} catch (NumberFormatException e) {
		}
		taskQueue = new TaskQueue(queueName, timeout);
	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Marks the job as running for the whole call, so finish returns false meanwhile. Any
	 * Throwable is logged and reported as true (handled), and running is always cleared in
	 * finally.
	 */
	public boolean runUpload(UploadRequest request) {
		try {
			setRunning(true);
			jobSession.start();
			if (dispatcherRestart) {
				dispatcher = new BackupSetDispatcher(eventSource, context, jobSession);
				// The dispatcher field is replaced first, then the old thread is polled every 2
				// seconds until it ends or a stop is requested, and only then is a new thread
				// started on the new dispatcher.
				while (dispatcherThread.isAlive() && !stopRequested) {
					Thread.sleep(2000L);
				}

				dispatcherThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + job.getName() + "]");
				dispatcherThread.start();
				dispatcherRestart = false;
			}
			return dispatchUpload(request);
		} catch (Throwable e) {
			e.printStackTrace();
			// A null or empty message falls back to toString so that the logged error is not
			// blank.
			if (("").equals(e.getMessage()) || e.getMessage() == null) {
				eventSource.fireLogErrorEvent(e.toString());
			} else {
				eventSource.fireLogErrorEvent(e.getMessage());
			}
			return true;
		} finally {
			setRunning(false);
		}
	}

	/**
	 * True means the request is finished or dropped, and false means it was not done now. After a
	 * normal or locked stop every request is dropped as done. A request already deferred to this
	 * job directory, or one whose path or other path matches a queued task, returns false.
	 */
	private boolean dispatchUpload(UploadRequest request) {
		if (isStoppedNormally() || isLocked()) {
			return true;
		}

		if (request.isDeferredTo(this.backupJobDir)) {
			eventSource.fireLogDebugEvent("doUpload: " + this.backupJobDir + " is skip");
			return false;
		}

		if (isPathQueued(request)) {
			return false;
		}

		// request type 4 carries a source and a destination path (copy / rename)
		int type = request.getType();
		if (type == 4) {
			return uploadRenamedFile(request);
		} else {
			return uploadFile(request);
		}
	}

	/**
	 * Treats a type 4 request as a move from getPath to getOtherPath. A directory gets NEW_DIR for
	 * the destination, then a recursive rename for each child, then DELETE_DIR for the old remote
	 * directory. A file with no remote source is uploaded as new. A file whose modification time
	 * and actual size match the remote source becomes a MOVE_FILE task; any other file has both
	 * paths uploaded as modified.
	 */
	private boolean uploadRenamedFile(UploadRequest request) {
		File ipc = new File(config.getWorkDir(), ipcBackupSetDir);

		File jobIpc = new File(ipc, this.job.getId());
		File runningFlag = new File(jobIpc, "running");

		// While this flag file is newer than 5 minutes (300000 ms), the request returns false after
		// a 1 second pause, so it is retried, and nothing is uploaded. An older flag is ignored.
		if (runningFlag.exists() && runningFlag.lastModified() > System.currentTimeMillis() - 300000L) {
			// Example: a flag touched 2 minutes ago blocks the request, while one touched 6
			// minutes ago is past the 300000 ms limit and is ignored.
			new Sleeper().sleep(1000L);
			return false;
		}

		String sFromPath = request.getPath();
		String sToPath = request.getOtherPath();

		if (sFromPath.equals(sToPath)) {
			// if it is a true copy process it as a new file instead.
			return this.uploadFile(request);
		}

		res.setLanguage(config.getLanguage());

		// Only the destination is checked against the set, so a move out of the backup set returns
		// true and queues nothing for the source.
		if (!isPathBackedUp(sToPath)) {
			return true;
		}

		// Same idle gate as in uploadFile: while busy, only the first delayed request in a run
		// writes the visible log, and the rest write JobLog lines only.
		if (idleBackup != null) {
			if (!idleBackup.isIdle()) {
				if (!idleWaitLogged) {
					JobLog.info("UploadCDPJobCmd", "delay rename bcos not idle, without writing log:" + sToPath);
				} else {
					idleWaitLogged = false;
					eventSource.fireLogInfoEvent(res.getMessage("IDLEBKP_MACHINE_BUSY"));
					eventSource.fireLogDebugEvent("delay to rename:" + sToPath);
					JobLog.info("UploadCDPJobCmd", "delay rename bcos not idle, write log:" + sToPath);
				}
				return false;
			} else {
				idleWaitLogged = true;
				JobLog.info("UploadCDPJobCmd", "rename:" + sToPath);
			}
		}

		eventSource.fireLogDebugEvent("upload: sUploadPath " + sToPath + " sFromPath " + sFromPath);
		try {

			eventSource.fireLogDebugEvent("getRemoteInfo " + sFromPath);
			BackupFile fiRemoteFrom = getRemoteFileInfo(sFromPath);
			BackupFile fiRemoteTo = getRemoteFileInfo(sToPath);
			// A missing remote entry becomes an empty string, which never equals backupJobName, so
			// only entries already in this job block the rename below.
			String sFromBackupJob = (fiRemoteFrom == null) ? "" : fiRemoteFrom.getBackupJob();
			String sToBackupJob = (fiRemoteTo == null) ? "" : fiRemoteTo.getBackupJob();

			if (sFromBackupJob.equals(backupJobName) || sToBackupJob.equals(backupJobName)) {
				eventSource.fireLogDebugEvent("File \"" + sToPath + "\" already in backupjob \"" + backupJobName + "\" will update on next backupjob");
				return false;
			}

			Exception monitorException = null;
			if (accessMonitor != null && config.isAccessReadEnabled())
				accessMonitor.isAccessRead(sToPath, job.getAccessUser(), job.getAccessPassword(), job.getAccessDomain());

			// create a new LocalBackupFile instance on the renamed path.
			LocalFile localFile = FileOps.getLocalFile(sToPath, true);
			// The file information comes from the destination on disk; the source is usually gone
			// by now.
			LocalBackupFile lbf = new LocalBackupFile(createFileInfo(localFile, sToPath));
			if (lbf.isDir()) {
				lbf.setFileAction(FileAction.NEW_DIR);

				eventSource.fireLogDebugEvent("doNewFile " + sToPath);
				// Send a NEW_DIR for the dest directory
				NewFileTask t1 = new NewFileTask(jobSession, lbf, jobInfo);
				this.taskQueue.add(t1, "[NewFileTask]" + lbf.getFullPath());

				// Process every child as a rename from the matching child of the source directory
				boolean isAlreadyBackup = true;
				eventSource.fireLogDebugEvent("List " + sToPath);
				FolderIterator iterator = FolderIterator.open(localFile.getAbsolutePath());
				while (iterator.hasNext()) {
					if (stopRequested)
						return true;

					String child = (String) iterator.next();
					File aNewFile = new File(localFile.getAbsolutePath(), child);
					// The old child path is the source directory joined with the child's name,
					// e.g. source C:\a\old and child x.txt give C:\a\old\x.txt.
					String childFromPath = sFromPath + File.separator + aNewFile.getName();
					eventSource.fireLogDebugEvent("childfromPath " + childFromPath);
					if (stopRequested)
						return true;
					// Type 4 sends the child back through this method, so subdirectories are
					// handled the same way at any depth.
					UploadRequest atomicRequest = new UploadRequest(childFromPath, aNewFile.getAbsolutePath(), (byte) 4);
					// A false from any child makes the directory's result false, but the remaining
					// children are still processed.
					if (!uploadRenamedFile(atomicRequest))
						isAlreadyBackup = false;
				}

				// Send a DELETE instruction for the ORIGINAL directory
				if (fiRemoteFrom != null) {
					// Queued after the NEW_DIR task and the children's tasks, and only when the
					// server knew the old directory.
					LocalBackupFile lbfFrom = new LocalBackupFile(fiRemoteFrom);
					lbfFrom.setFileAction(FileAction.DELETE_DIR);

					DeleteFileTask t2 = new DeleteFileTask(jobSession, lbfFrom, jobInfo);
					this.taskQueue.add(t2, "[DeleteFileTask]" + lbfFrom.getFullPath());
				}
				return isAlreadyBackup;
			}

			// if it is a copy of a non-existing file, process the file
			// as a NEW_FILE event
			if (fiRemoteFrom == null) {

				// With no remote source there is nothing to move, so the destination is uploaded
				// as a modified file, which queues it as new.
				if (stopRequested)
					return true;
				UploadRequest atomicRequest = new UploadRequest(sToPath, "", (byte) 1);
				return this.uploadFile(atomicRequest);
			}

			// Check if the source and dest looks like similar, if yes send MOVE_FILE,
			// otherwise upload source and dest file.

			long lLastModified = Long.parseLong(lbf.getLastModified());
			if (Long.parseLong(fiRemoteFrom.getLastModified()) == lLastModified && fiRemoteFrom.getActualOrgFileSize().equals(lbf.getActualOrgFileSize())) {
				eventSource.fireLogDebugEvent("doMovedFiles " + sFromPath + " to " + sToPath);

				if (stopRequested)
					return true;
				// The move task carries the local file information with the full path set to the
				// destination and the file set to the source path.
				fiRemoteFrom = new LocalBackupFile(lbf);
				fiRemoteFrom.setFullPath(sToPath);

				((LocalBackupFile) fiRemoteFrom).setFile(new File(sFromPath));
				((LocalBackupFile) fiRemoteFrom).setFileAction(FileAction.MOVE_FILE);
				MoveFileTask t3 = new MoveFileTask(jobSession, (LocalBackupFile) fiRemoteFrom, jobInfo);
				this.taskQueue.add(t3, "[MoveFileTask]" + ((LocalBackupFile) fiRemoteFrom).getFullPath());
				return true;
			}

			// If the checks show that they are not the same source and target
			// Do delete and new for source and target
			boolean sourceUploaded = uploadFile(new UploadRequest(sToPath, "", (byte) 1));
			boolean targetUloaded  = uploadFile(new UploadRequest(sFromPath, "", (byte) 1));
			
			if (sourceUploaded && targetUloaded)
				return true;
			
			// If either upload was not done, the original rename is deferred to this job and
			// returns false.
			request.deferTo(this.backupJobDir);
			return false;

		} catch (Exception e) {
			// Any failure is logged with the destination path and counted as handled, so it is not
			// returned as pending.
			if ("".equals(e.getMessage()) || e.getMessage() == null)
				eventSource.fireLogErrorEvent("Cannot upload " + sToPath + " Reason= " + e.toString());
			else
				eventSource.fireLogErrorEvent("Cannot upload " + sToPath + " Reason= " + e.getMessage());

			return true;
		}

	}

	/**
	 * Handles requests of type 1 (modified), type 2 (deleted) and other types by comparing the
	 * local path with the server's entry for this job. It returns true when the work is queued or
	 * there is nothing to do. It returns false when the request is deferred, when it waits for an
	 * idle machine, when a child of a walked directory was not done, or when dispatcherRestart is
	 * set at the end.
	 */
	private boolean uploadFile(UploadRequest request) {

		res.setLanguage(config.getLanguage());
		String sPathCode = request.getPath();
		String sUploadPathCode = sPathCode;

		if (!isPathBackedUp(sPathCode)) {
			return true;
		}

		// request type 1: the path was modified
		if (request.getType() == 1 && !"".equals(uploadedDirPath)) {
			if ((sPathCode.equals(uploadedDirPath) || sPathCode.startsWith(uploadedDirPath + File.separator))
					&& new File(sPathCode).lastModified() < uploadedDirTime) {
				eventSource.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='" + sPathCode + "' is already upload by upload dir " + uploadedDirPath);
				return true;
			}
		}

		if (idleBackup != null) {
			if (!idleBackup.isIdle()) {
				if (!idleWaitLogged) {
					JobLog.info("UploadCDPJobCmd", "delay upload bcos not idle, without writing log:" + sPathCode);
				} else {
					idleWaitLogged = false;
					eventSource.fireLogInfoEvent(res.getMessage("IDLEBKP_MACHINE_BUSY"));
					eventSource.fireLogDebugEvent("delay to upload:" + sPathCode);
					JobLog.info("UploadCDPJobCmd", "delay upload bcos not idle, write log:" + sPathCode);
				}
				return false;
			} else {
				idleWaitLogged = true;
				JobLog.info("UploadCDPJobCmd", "upload:" + sPathCode);
			}
		}

		eventSource.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='" + sPathCode + "' is selected to be backed up by CDP. Type=" + request.getType());

		try {

			BackupFile fiRemote;

			File file1 = new File(sUploadPathCode);
			// Fetched before the existence check because the delete branch needs the remote entry
			// too.
			fiRemote = getRemoteFileInfo(sUploadPathCode);

			if (!FileOps.exists(file1)) {
				eventSource.fireLogDebugEvent("[UploadCDPJobCmd.doUpload] Path='" + sUploadPathCode + "'" + "does not exist");

				// request type 2: the path was deleted
				if (request.getType() != 2) {
					// A path that is missing for a request other than a delete is only logged and
					// counted as done.
					eventSource.fireLogInfoEvent(res.getMessage("CDP_FILE_CHANGE_DOES_NOT_EXIST", file1.getAbsolutePath()));
					return true;
				} else {
					if (fiRemote != null) {
						long time = com.ixdaria.afc.util.DateFormatter.parse(fiRemote.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime();

						// An entry saved in this job or a later one is not deleted now: the
						// request is deferred and returns false.
						if (time >= this.jobStartTime) {
							eventSource
									.fireLogDebugEvent("File \"" + file1.getAbsolutePath() + "\" already in backupjob \"" + backupJobName + "\" will Delete on next backupjob");
							request.deferTo(this.backupJobDir);
							return false;
						}
						eventSource.fireLogDebugEvent("doDeletedFile " + fiRemote.getFullPath());

						if (stopRequested)
							return true;

						// Skipped when the path equals lastDeletedPath or lies under it: after the
						// tree C:\d is queued, a delete request for C:\d\f queues nothing more.
						if (("").equals(this.lastDeletedPath) || !(fiRemote.getFullPath().equals(this.lastDeletedPath) || fiRemote.getFullPath().startsWith(this.lastDeletedPath + File.separator))) {
							deleteFileTree(new LocalBackupFile(fiRemote));
							this.lastDeletedPath = fiRemote.getFullPath();
						}
					} else {
						eventSource.fireLogDebugEvent("File not exist and doUnchangeFile " + file1.getAbsolutePath());
					}
				}
			} else {
				Exception monitorException = null;
				if (accessMonitor != null && config.isAccessReadEnabled())
					accessMonitor.isAccessRead(sUploadPathCode, job.getAccessUser(), job.getAccessPassword(), job.getAccessDomain());

				LocalFile localFile = FileOps.getLocalFile(sUploadPathCode, true);

				// getLocalFile can still return null after the exists check, and that case is
				// treated as done with nothing to upload.
				if (localFile == null) {
					eventSource.fireLogDebugEvent("File sUploadPath " + sUploadPathCode + " does not exist.");
					return true;
				}

				eventSource.fireLogDebugEvent("nFile sUploadPath " + sUploadPathCode + " type " + localFile.getLinkType());

				// The file in the filesystem exists

				LocalBackupFile lbf = createFileInfo(localFile, sUploadPathCode);

				// Save the file permissions. It will be used later for comparisons.
				String sActualFilePermission = lbf.getFilePermission();

				if (fiRemote == null) {
					// The file does not exist in the backup. Tell it to back it up

					eventSource.fireLogDebugEvent("doNewFile " + sPathCode);

					try {
						if (stopRequested)
							return true;

						// A temp path is set for a new file only when delta blocks and temp files
						// are both enabled and the size is above the delta minimum and above 0.
						// With a minimum of 1048576, a size of 2000000 gets a temp path, and a
						// size of exactly 1048576 does not, because this check is strict while
						// updateFile uses >=.
						boolean isDeltaBlockEnabled = config.getOptions().isDeltaBlockEnabled();
						boolean isTempFileEnabled = job.isTempFileEnabled();
						long lDeltaMinSize = job.getDeltaMinSize();

						// Set file action
						if (lbf.isDir()) {
							lbf.setFileAction(FileAction.NEW_DIR);
						} else if (lbf.isFile()) {
							lbf.setFileAction(FileAction.NEW_FILE);

							// Set temp path if needed
							if (isTempFileEnabled) {
								long lFileSize = lbf.getFileSize();
								boolean isDeltaApplied = isDeltaBlockEnabled && isTempFileEnabled && lFileSize > lDeltaMinSize && lFileSize > 0;

								if (isDeltaApplied) {
									lbf.setTempPath(job.getTempFile(lbf.getName(), false).getAbsolutePath());
								}
							}
						}

						NewFileTask t4 = new NewFileTask(jobSession, lbf, jobInfo);
						this.taskQueue.add(t4, "[NewFileTask]" + lbf.getFullPath());

						// A file system object gets its own task only; it is never walked as a
						// directory.
						if (lbf.isFileSystemObject()) {
							return true;
						}

						// If it is directory and modify, the child need be added
						if (lbf.isDir() && request.getType() == 1) {
							// Only a new directory from a modify request walks its children, each
							// as its own type 1 request. walkStart is taken before the walk, so a
							// child changed during the walk has a later modification time and is
							// not skipped afterwards. uploadedDirPath is set only when the walk
							// finishes without a stop.
							boolean isAlreadyBackup = true;
							long walkStart = System.currentTimeMillis();
							FolderIterator iterator = FolderIterator.open(localFile.getAbsolutePath());
							while (iterator.hasNext()) {
								if (stopRequested)
									return true;
								String child = (String) iterator.next();
								String childPath = localFile.getAbsolutePath() + File.separator + child;
								eventSource.fireLogDebugEvent("childPath " + childPath);
								if (stopRequested)
									return true;

								UploadRequest atomicRequest = new UploadRequest(childPath, "", (byte) 1);
								boolean ret = uploadFile(atomicRequest);
								if (ret == false)
									isAlreadyBackup = false;
							}
							uploadedDirPath = localFile.getAbsolutePath();
							uploadedDirTime = walkStart;
							return isAlreadyBackup;
						}
					} catch (Exception e) {
						// When queuing fails, the log names the first missing prerequisite: OS
						// support, then the set's shadow copy option, then the paid option. Only
						// when all three are present is the file retried from a snapshot.
						if (!AppFlags.shadowCopyOs) {
							eventSource.fireLogInfoEvent(res.getMessage("SC_OS_NOT_SUPPORT"));
							String message = res.getMessage("BS_PROCESS_NEW_FILE_ERROR", sPathCode, e.getMessage());
							eventSource.fireLogErrorEvent(message);
						} else if (!shadowCopyEnabled) {
							eventSource.fireLogInfoEvent(res.getMessage("SC_NOT_ENABLE"));
							String message = res.getMessage("BS_PROCESS_NEW_FILE_ERROR", sPathCode, e.getMessage());
							eventSource.fireLogErrorEvent(message);
						} else if (!shadowCopyPaid) {
							eventSource.fireLogInfoEvent(res.getMessage("SC_PAID_TO_ENABLE"));
							String message = res.getMessage("BS_PROCESS_NEW_FILE_ERROR", sPathCode, e.getMessage());
							eventSource.fireLogErrorEvent(message);
						}

						else {
							// retry the file from a shadow copy snapshot
							shadowCopy = new ShadowCopy(eventSource);
							// Waits while another snapshot's running flag is newer than 5 minutes,
							// checking once a minute. After 10 minutes (600000 ms) it logs the
							// error and returns true. A flag that is missing or older than 5
							// minutes lets it go on at once.
							File ipc = new File(config.getWorkDir(), "ipc" + File.separator + "ShadowCopy");
							File file = new File(ipc, "running");

							if (ShadowCopy.available) {
								ShadowCopyWorker scWorker;
								long currentTime = System.currentTimeMillis();

								ArrayList volumes_FM = new ArrayList();
								// getShadowVolumes returns at most one volume; an empty list skips
								// the snapshot, and the error is not logged.
								ArrayList volumes = this.getShadowVolumes(sPathCode);

								if (volumes.size() != 0) {
									while (true) {
										if (System.currentTimeMillis() - currentTime > 600000L) {
											String message = res.getMessage("BS_PROCESS_NEW_FILE_ERROR", sPathCode, e.getMessage());
											eventSource.fireLogErrorEvent(message);
											return true;
										}
										if (!file.exists() || file.lastModified() <= System.currentTimeMillis() - 300000L) {
											break;
										}
										eventSource.fireLogInfoEvent(res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
										eventSource.fireLogInfoEvent(res.getMessage("SC_WAITING"));
										new Sleeper().sleep(60000L);
									}
									// The worker is started before the snapshot is requested and
									// is finished in finally on every path out of the try.
									scWorker = new ShadowCopyWorker(config, eventSource);
									scWorker.start();
									eventSource.fireStartSnapShotEvent("");
									try {
										shadowCopy.getVolumeShadowName(volumes, JobLog.logFile);
										// The size comes from the live path, while the task reads
										// the file from the matching snapshot path.
										long length = new File(sPathCode).length();
										LocalBackupFile shadowFile = new LocalBackupFile(lbf);
										shadowFile.setFileSize(length);
										shadowFile.setFile(new File(shadowCopy.VolumeToShadowPath(sPathCode)));
										if (this.stopRequested)
											return true;

										shadowFile.setFileAction(FileAction.NEW_FILE);
										NewFileTask t5 = new NewFileTask(jobSession, shadowFile, jobInfo);
										this.taskQueue.add(t5, "[NewFileTask]" + shadowFile.getFullPath());
									} catch (Exception err) {
										String message = res.getMessage("BS_PROCESS_NEW_FILE_ERROR", sPathCode, err.getMessage());
										eventSource.fireLogErrorEvent(message);
									} finally {
										// Only a snapshot that was actually created is marked as
										// finished.
										if ((shadowCopy != null) && shadowCopy.IsSnapShotCreated() == true) {
											shadowCopy.SetBackupfinish(true);
										}
										scWorker.finish();
									}
								}
							}
						}
					}
				} else
				// The file already exists in the backup. Check if the dest file is in the same backup set
				{
					long time = com.ixdaria.afc.util.DateFormatter.parse(
							fiRemote.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime();
					// Both job flags come from comparing parsed times, so an entry from this job
					// has exactly jobStartTime.
					boolean sameBackupJob = (time == this.jobStartTime);
					boolean newerBackupJob = (time > this.jobStartTime);

					// When the kind or link target has changed, the remote entry is deleted and
					// the path uploaded again, but only if that entry comes from an earlier job;
					// otherwise the request is deferred.
					if (isTypeChanged(lbf, fiRemote)) {
						if (sameBackupJob || newerBackupJob) {
							request.deferTo(this.backupJobDir);
							return false;
						}

						eventSource.fireLogDebugEvent("Type Change from remoteFile:" + fiRemote.getFileSystemObjectType() + " to " + lbf.getFileSystemObjectType());
						return deleteAndReupload(lbf, fiRemote);
					}

					// Content unchanged: equal permissions mean nothing to do, differing
					// permissions in this job are deferred, and otherwise only an
					// UPDATE_PERMISSION task is queued.
					if (!isFileChanged(lbf, fiRemote)) {
						if (isPermissionEqual(lbf, fiRemote)) {
							eventSource.fireLogDebugEvent("File exist and doUnchangeFile " + file1.getAbsolutePath());
							return true;
						}

						if (sameBackupJob) {
							// the permissions differ within the current backup job: defer the request
							eventSource.fireLogDebugEvent("doUpdatePermission " + sPathCode);
							eventSource.fireLogDebugEvent("doUpdatePermission: " + fiRemote.getFilePermission() + " to " + sActualFilePermission);
							request.deferTo(this.backupJobDir);
							return false;
						}

						// Only permission changes
						eventSource.fireLogDebugEvent("doUpdatePermission " + sPathCode);
						if (this.stopRequested)
							return true;
						lbf.setFileAction(FileAction.UPDATE_PERMISSION);
						UpdatePermissionTask t6 = new UpdatePermissionTask(jobSession, lbf, jobInfo);
						this.taskQueue.add(t6, "[UpdatePermissionTask]" + lbf.getFullPath());
					} else {
						// File content changed
						long lLastModified = Long.parseLong(fiRemote.getLastModified());
						// Example: an update interval of 10 minutes gives 600000 ms, so a CDP
						// entry whose modification time is 5 minutes old is not sent again and
						// counts as done.
						long interval = getMinUpdateInterval();

						if ((System.currentTimeMillis() - lLastModified < interval) && fiRemote.getCdp()) {
							eventSource.fireLogDebugEvent("File \"" + file1.getAbsolutePath() + "\" is updated too frequently. " + "The minimum interval for update file within " + "this job is \"" + interval + "\"ms. This file would not backup.");
							return true;
						}

						// The server already holds this path from a later job, so the update is
						// deferred to keep from writing over it.
						if (newerBackupJob) {
							eventSource.fireLogDebugEvent("File \"" + file1.getAbsolutePath() + "\" has an updated backup job on Server" + "\"" + fiRemote.getBackupJob() + "\". Backup of this file has been delayed.");
							request.deferTo(this.backupJobDir);
							return false;
						}

						// The remote entry's delta details are copied across so that updateFile
						// can choose between a delta and a full upload.
						lbf.setBackupJob(fiRemote.getBackupJob());
						lbf.setFullBackupJob(fiRemote.getFullBackupJob());
						lbf.setDeltaBlockSize(fiRemote.getDeltaBlockSize());
						lbf.setNumOfDeltaMade(fiRemote.getNumOfDeltaMade());
						lbf.setFullBackupFileSize(fiRemote.getFullBackupFileSize());
						lbf.setCrypto(fiRemote.getCrypto());

						// For an entry already in this job, the details are replaced by those of
						// the entry under previousJobName when the server returns one.
						if (sameBackupJob) {
							lbf.setType(fiRemote.getType());

							// take the backup details from the previous backup job, if there is one
							BackupFile file = getPreviousRemoteInfo(sUploadPathCode);
							if (file != null) {
								lbf.setBackupJob(file.getBackupJob());
								lbf.setFullBackupJob(file.getFullBackupJob());
								lbf.setDeltaBlockSize(file.getDeltaBlockSize());
								lbf.setNumOfDeltaMade(file.getNumOfDeltaMade());
								lbf.setFullBackupFileSize(file.getFullBackupFileSize());
								lbf.setCrypto(file.getCrypto());
							}
						}

						JobLog.debug("doUpdatedFile=" + lbf.getFullPath() + ", BackupJob=" + lbf.getBackupJob() + ", FullBackupJob=" + lbf.getFullBackupJob() + ", Type=" + lbf.getType());

						try {
							if (stopRequested) {
								return true;
							}

							// A failed update falls back to the same prerequisite checks and
							// snapshot retry as a failed new file.
							updateFile(lbf, sameBackupJob);
						} catch (Exception e) {
							if (!AppFlags.shadowCopyOs) {
								eventSource.fireLogInfoEvent(res.getMessage("SC_OS_NOT_SUPPORT"));
								String message = res.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sPathCode, e.getMessage());
								eventSource.fireLogErrorEvent(message);
							} else if (!shadowCopyEnabled) {
								eventSource.fireLogInfoEvent(res.getMessage("SC_NOT_ENABLE"));
								String message = res.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sPathCode, e.getMessage());
								eventSource.fireLogErrorEvent(message);
							} else if (!shadowCopyPaid) {
								eventSource.fireLogInfoEvent(res.getMessage("SC_PAID_TO_ENABLE"));
								String message = res.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sPathCode, e.getMessage());
								eventSource.fireLogErrorEvent(message);
							}

							else {
								// retry the file from a shadow copy snapshot
								shadowCopy = new ShadowCopy(eventSource);
								File ipc = new File(config.getWorkDir(), "ipc" + File.separator + "ShadowCopy");
								File freeFile = new File(ipc, "running");
								if (ShadowCopy.available) {
									ShadowCopyWorker scWorker;
									long currentTime = System.currentTimeMillis();
									ArrayList volumes_FM = new ArrayList();
									ArrayList volumes = this.getShadowVolumes(sPathCode);

									if (volumes.size() != 0) {
										while (true) {
											if (System.currentTimeMillis() - currentTime > 600000L) {
												String message = res.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sPathCode, e.getMessage());
												eventSource.fireLogErrorEvent(message);
												return true;
											}
											if (!freeFile.exists() || freeFile.lastModified() <= System.currentTimeMillis() - 300000L) {
												break;
											}
											eventSource.fireLogInfoEvent(res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS"));
											eventSource.fireLogInfoEvent(res.getMessage("SC_WAITING"));
											new Sleeper().sleep(60000L);
										}
										scWorker = new ShadowCopyWorker(config, eventSource);
										scWorker.start();
										eventSource.fireStartSnapShotEvent("");
										try {
											shadowCopy.getVolumeShadowName(volumes, JobLog.logFile);
											// keeps the IOException handler below reachable
											if (false) {
												throw (IOException) null;
											}
											// Same split as the new-file retry: the size comes
											// from the live path and the data from the snapshot
											// path.
											lbf.setFileSize(new File(sPathCode).length());
											lbf.setFile(new File(shadowCopy.VolumeToShadowPath(sPathCode)));
											if (this.stopRequested)
												return true;

											updateFile(lbf, sameBackupJob);
										} catch (IOException err2) {
											String message = res.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", sPathCode, err2.getMessage());
											eventSource.fireLogErrorEvent(message);
										} finally {
											if ((shadowCopy != null) && (shadowCopy.IsSnapShotCreated() == true)) {
												shadowCopy.SetBackupfinish(true);
											}
											scWorker.finish();
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other failure is logged with the path and does not count as pending, so the
			// method still returns true unless dispatcherRestart is set.
			sPathCode = "[UploadCDPJobCmd.doUploadFile] Cannot upload '" + sPathCode + "' Reason:" + e.getMessage();
			eventSource.fireLogErrorEvent(sPathCode);
			e.printStackTrace();
		}
		if (dispatcherRestart) {
			return false;
		}
		return true;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Does nothing and returns false while an upload is running. Otherwise it asks for a delta
	 * merge, logs the job end on the server, fires the completion events, detaches both listeners,
	 * marks the job stopped and stops the reporter. Any exception in these steps is swallowed and
	 * the result is still true.
	 */
	public synchronized boolean finish() {
		if (!isRunning()) {
			try {
				try {
					// A failed merge request is logged, and the job end is still sent.
					sendDeltaMergeRequest();
				} catch (IOException e) {
					eventSource.fireLogErrorEvent(e.getMessage());
				}
				logEndBackup();
				res.setLanguage(config.getLanguage());
				eventSource.fireNoMoreRequestEvent("");
				eventSource.fireCompletedEvent(res.getMessage(this.completionMessageKey));
				eventSource.fireLogDebugEvent("End BackupJob " + this.backupJobName);
				this.completionMessageKey = "BS_STOP_SUCCESS";
				watcher.removeListener(watcherListener);
				eventSource.removeListener(backupSetListener);
				stopRequested = true;
				if (this.reporter != null) {
					this.reporter.stop();
				}
			} catch (Exception e) {
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called from the constructor. It clears stopRequested, attaches the listeners, builds a fresh
	 * IdGenerator, session and dispatcher thread, and enables the backup privilege when an access
	 * monitor exists. It then logs the product line and creates the job on the server, where a
	 * failure is only logged.
	 */
	private synchronized void startJob() {
		stopRequested = false;
		eventSource.addListener(backupSetListener);
		watcher.addListener(watcherListener);

		jobInfo = new IdGenerator();
		jobSession = new JobSession(eventSource, job, backupJobName, context, new IdGenerator(), config, job.getDefaultFileType(), res);
		dispatcher = new BackupSetDispatcher(eventSource, context, jobSession);
		dispatcherThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + job.getName() + "]");
		dispatcherThread.start();

		if (accessMonitor != null) {
			accessMonitor.enableBackupPrivilege();
		}

		String softwareVersion = AppFlags.appName + " (" + AppFlags.getVersion() + ")";
		String line = res.getMessage(BackupContext.getProductInfo().getName(), softwareVersion, "6.9.4.0");
		eventSource.fireLogHideInfoEvent(line);
		eventSource.fireLogServerInfoEvent(line);
		eventSource.fireStartBackupEvent("");
		sendJobCreateRequest();
		eventSource.fireLogDebugEvent("Create job " + this.backupJobName);
	}

	/**
	 * Any failure, including a first reply line other than the exact OK reply, is logged and
	 * the job goes on.
	 */
	private void sendJobCreateRequest() {
		try {
			ServerInfo serverInfo = config.getServerInfo();
			String sHost = serverInfo.getHost();
			String sPort = serverInfo.getPort();

			CreateJobRpc rpc = new CreateJobRpc(config, sHost, sPort, job, backupJobName, jobInfo.nextId());

			InputStream inputStream = rpc.send();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				try {
					String result = in.readLine();
					// A missing first line gives null, which also fails this check, so the logged
					// message then reads "null".
					if (!"<Reply><OK/></Reply>".equals(result)) {
						throw new Exception(result);
					}
				} finally {
					in.close();
				}
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			eventSource.fireLogErrorEvent("[UploadCDPJobCmd.sendJobCreateRequest]: Error creating job on server. Exception = '" + e.getMessage() + "'");
		}
	}
	
	/**
	 * Sends completionMessageKey as the job's end status; the end time is recorded on the set only
	 * when the server call succeeds.
	 */
	private void logEndBackup() {
		ServerInfo serverInfo = config.getServerInfo();
		String sHost = serverInfo.getHost();
		String sPort = serverInfo.getPort();
		String backupSetId = job.getId();

		try {
			EndBackup.CDPFile endBackup = new EndBackup.CDPFile(sHost, sPort, backupSetId, this.backupJobName, this.jobInfo.nextId(), this.completionMessageKey, config);

			endBackup.log(eventSource);
			job.setEndBackupTime(System.currentTimeMillis());
		} catch (Exception e) {
			String msg = "[BackupSetCmd.doEndBackup]: " + "Error logging end to server. Exception = '" + e.getMessage() + "'";
			eventSource.fireLogErrorEvent(msg);
		}
	}

	/**
	 * Asks the server for the path's entry as seen in this job. Callers treat a null result as no
	 * remote copy. A null reply stream throws IOException("Host not found"). The SAX errors
	 * USER_NOT_EXIST, USER_LOCKED and USER_SUSPENDED fire the matching stop event and return
	 * whatever the parser holds, while any other SAX error is rethrown.
	 */
	public BackupFile getRemoteFileInfo(String sFullPath)
			throws IOException, ParserConfigurationException, SAXException {
		BackupFileParser fileHandler = new BackupFileParser();
		InputStream stream;

		ServerInfo serverInfo = config.getServerInfo();
		String hostName = serverInfo.getHost();
		String port = serverInfo.getPort();

		stream = new FileInfoRpc(hostName, port, job.getId(), backupJobName, this.jobInfo.nextId(), config, sFullPath)
				.send();

		if (stream == null) {
			throw new IOException("Host not found");
		}

		try {
			stream = new ReplyStream(stream);
			fileHandler.parse(stream);
		} catch (SAXException e) {
			if (e.getMessage().equals("USER_NOT_EXIST")) {
				eventSource.fireStopByDeleteUserEvent(res.getMessage(e.getMessage()));
			} else if (e.getMessage().equals("USER_LOCKED")) {
				eventSource.fireStopByLockUserEvent(res.getMessage(e.getMessage()));
			} else if (e.getMessage().equals("USER_SUSPENDED")) {
				eventSource.fireStopByUserSuspendedEvent(res.getMessage(e.getMessage()));
			} else {
				throw e;
			}
		} finally {
			stream.close();
		}
		return fileHandler.getResult();
	}

	/**
	 * Same as getRemoteFileInfo, but asks under previousJobName, one second before this job's
	 * start.
	 */
	public BackupFile getPreviousRemoteInfo(String sFullPath)
			throws IOException, ParserConfigurationException, SAXException {
		BackupFileParser fileHandler = new BackupFileParser();
		InputStream stream;

		ServerInfo serverInfo = config.getServerInfo();
		String hostName = serverInfo.getHost();
		String port = serverInfo.getPort();
		stream = new FileInfoRpc(hostName, port, job.getId(), previousJobName, this.jobInfo.nextId(), config, sFullPath)
				.send();

		if (stream == null) {
			throw new IOException("Host not found");
		}

		try {
			stream = new ReplyStream(stream);
			fileHandler.parse(stream);
		} catch (SAXException e) {
			if (e.getMessage().equals("USER_NOT_EXIST")) {
				eventSource.fireStopByDeleteUserEvent(res.getMessage(e.getMessage()));
			} else if (e.getMessage().equals("USER_LOCKED")) {
				eventSource.fireStopByLockUserEvent(res.getMessage(e.getMessage()));
			} else if (e.getMessage().equals("USER_SUSPENDED")) {
				eventSource.fireStopByUserSuspendedEvent(res.getMessage(e.getMessage()));
			} else {
				throw e;
			}
		} finally {
			stream.close();
		}
		return fileHandler.getResult();
	}

	public BackupSet getJob() {
		return job;
	}


	/**
	 * Stops the session, wakes the sleeper and records the reason before firing the events. The
	 * completion text is USER_LOCKED for LOCKED, USER_SUSPENDED for SUSPENDED and USER_NOT_EXIST
	 * for any other reason. A LOCKED reason also makes dispatchUpload drop every later request.
	 */
	public void stopWithReason(int reason) {
		IdleBackup.cancel(job);
		jobSession.stop();
		sleeper.wakeUp();
		stopRequested = true;
		stopReason = reason;

		eventSource.fireNoMoreRequestEvent("");

		res.setLanguage(config.getLanguage());
		String errorMessage = res.getMessage("USER_NOT_EXIST");
		if (reason == StopReason.LOCKED) {
			errorMessage = res.getMessage("USER_LOCKED");
		} else if (reason == StopReason.SUSPENDED) {
			errorMessage = res.getMessage("USER_SUSPENDED");
		}
		eventSource.fireCompletedEvent(errorMessage);

		eventSource.fireLogDebugEvent("End BackupJob " + this.backupJobName);
		watcher.removeListener(watcherListener);
		eventSource.removeListener(backupSetListener);
		stopRequested = true;
		if (this.reporter != null) {
			this.reporter.stop();
		}
	}

	/**
	 * Unlike the scheduler and user interrupts, this one also stops the job session; all three
	 * cancel idle backup for the set and clear running.
	 */
	public void interruptBySystem() {
		IdleBackup.cancel(job);
		jobSession.stop();
		setRunning(false);
		eventSource.fireInterruptedBySystemEvent("");
	}

	public void interruptByScheduler() {
		IdleBackup.cancel(job);
		setRunning(false);
		eventSource.fireInterruptedBySchedulerEvent("");
	}

	public void interruptByUser() {
		IdleBackup.cancel(job);
		setRunning(false);
		eventSource.fireInterruptedByUserEvent("");
	}

	/**
	 * A path the set rejects is checked again against excludedPaths when that list is set.
	 */
	public boolean isPathBackedUp(String sPathCode) {
		boolean isBackedUp = job.isBackedUp(sPathCode);

		if (!isBackedUp && excludedPaths != null) {
			isBackedUp = job.isBackedUpIn(sPathCode, excludedPaths);
		}

		return isBackedUp;
	}

	/**
	 * Takes the first root that is a prefix of the path, or that the path is a prefix of. If that
	 * root's type is 3, its first two characters are added, so "C:\" gives "C:". The result has
	 * zero or one entries.
	 */
	public ArrayList getShadowVolumes(String dirToBackup) {
		ArrayList volumes = new ArrayList();
		HashMap vols = new HashMap();
		String[] paths = SourcePathUtil.getRoots();
		String path;
		for (int i = 0; i < paths.length; i++) {
			path = SourcePathUtil.getRootPath(paths[i]);
			if (dirToBackup.startsWith(path) || path.startsWith(dirToBackup)) {
				vols.put(path, "");
				break;
			}
		}

		String vol;
		int type;
		for (Iterator i = vols.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			vol = (String) entry.getKey();
			type = SourcePathUtil.getPathType(vol);
			if (type == 3) {
				volumes.add(vol.substring(0, 2));
			}
		}
		return volumes;
	}

	/**
	 * Minutes to milliseconds, e.g. 5 gives 300000.
	 */
	public long getMinUpdateInterval() {
		return job.getUpdateIntervalMinutes() * 60000L;
	}

	/**
	 * Replaces config and job with their clone() results and reloads idle backup from the job that
	 * was passed in.
	 */
	public void updateConfig(BackupContext context, BackupSet job) {
		config = (BackupContext) context.clone();
		this.job = (BackupSet) job.clone();
		idleBackup = IdleBackup.reload(job, eventSource);
	}

	/**
	 * Rounds the start time down to the hour or to an interval slot and clears seconds and
	 * milliseconds, changing the caller's Calendar in place. With interval 15 at 10:37:42 the
	 * slots are 15, 30, 45, 60. Scanning from the top, the first slot not above 37 is 30, which
	 * gives 10:30:00. A slot boundary counts as reached, so 10:30 exactly gives 10:30, and minute
	 * 10 finds no slot and gives 10:00.
	 */
	private long roundToInterval(int intervalMinutes, Calendar rightNow) {

		int nMinute = rightNow.get(Calendar.MINUTE);

		// Any interval of 60 minutes or more rounds down to the hour; minute 0 with a shorter
		// interval is left unchanged.
		if (intervalMinutes >= 60) {
			// round to the hour
			rightNow.set(Calendar.MINUTE, 0);

		} else if (nMinute != 0) {
			// round to the time slot
			ArrayList minuteSlots = getMinuteSlots(intervalMinutes);
			// Stays 0 when the minute is below the first slot, which rounds down to the hour.
			int nearestMinute = 0;
			// Scanning from the largest slot down finds the largest slot that is not above the
			// current minute.
			for (int i = minuteSlots.size() - 1; i >= 0; i--) {
				int minute = ((Integer) minuteSlots.get(i)).intValue();
				if (nMinute >= minute) {
					nearestMinute = minute;
					break;
				}
			}

			rightNow.set(Calendar.MINUTE, nearestMinute);
		}

		rightNow.set(Calendar.SECOND, 0);
		rightNow.set(Calendar.MILLISECOND, 0);

		return rightNow.getTimeInMillis();
	}

	/**
	 * Builds the slot ends from the interval up to the first one reaching 60, e.g. 25 gives 25, 50
	 * and 75. The last slot may pass 60, but a minute never reaches it.
	 */
	private static ArrayList getMinuteSlots(int intervalMinutes) {
		ArrayList minuteSlots = new ArrayList();
		int minutes = 0;
		while (minutes < 60) {
			minutes += intervalMinutes;
			minuteSlots.add(new Integer(minutes));
		}

		return minuteSlots;
	}

	public String getTodayDate() {
		Calendar rightNow = Calendar.getInstance();
		return com.ixdaria.afc.util.DateFormatter.format(rightNow.getTime(), "yyyy-MM-dd");
	}

	/**
	 * Returns the first root that is a prefix of the path or that the path is a prefix of, e.g.
	 * "C:\" for "C:\data". A path matching no root is returned unchanged.
	 */
	public String getMatchingRoot(String path) {
		String[] roots = SourcePathUtil.getRoots();
		for (int i = 0; i < roots.length; i++) {
			String root = SourcePathUtil.getRootPath(roots[i]);
			if (path.startsWith(root) || root.startsWith(path)) {
				return root;
			}
		}

		return path;
	}

	public boolean isStoppedNormally() {
		return this.stopReason == StopReason.NORMAL;
	}

	public boolean isLocked() {
		return this.stopReason == StopReason.LOCKED;
	}

	public boolean isSuspended() {
		return this.stopReason == StopReason.SUSPENDED;
	}

	/**
	 * Builds the LocalBackupFile for a path from what is on disk: kind "T" for a directory and "F"
	 * otherwise, modification time, size, actual size, permission and a fork index. On a Mac the
	 * fork index is "MAC_FORK_FILE"; elsewhere it is the cached path type as a string, or empty
	 * when that type is 0.
	 */
	private LocalBackupFile createFileInfo(LocalFile localFile, String sUploadPathCode) {

		String sFileType = localFile.isDir() ? "T" : "F";
		long lTime = localFile.getLastModified();
		long lSize = localFile.getSize();
		String sFilePermission = localFile.getFilePermission();
		long lActualSize = localFile.getActualFileSize();
		String sForkIndex = "";

		if (BackupContext.isMac) {
			sForkIndex = "MAC_FORK_FILE";
		} else {
			// Once a ShadowCopy exists the path may point into a snapshot, so it is mapped back to
			// its volume form. A null result falls back to the original path.
			String tempSourcePath = ((this.shadowCopy == null) ? localFile.getPath() : this.shadowCopy.ShadowPathToVolume(localFile.getPath()));
			if (tempSourcePath == null) {
				tempSourcePath = localFile.getPath();
			}
			int type = getPathType(tempSourcePath);
			if (0 == type) {
				sForkIndex = "";
			} else {
				sForkIndex = Integer.toString(type);
			}
		}

		eventSource.fireLogDebugEvent("sUploadPath " + sUploadPathCode + " type " + localFile.getLinkType());
		LocalBackupFile lbf = new LocalBackupFile(sFileType, "", sUploadPathCode, Long.toString(lTime), -1L, "", false, "", lSize, lSize, "", -1, -1, "", "", "", "", "", "", "", sFilePermission, sForkIndex, Long.toString(lActualSize), "", "", localFile.getPath());

		// a drive root carries no file permission
		if (sUploadPathCode.endsWith(":\\")) {
			lbf.setFilePermission("");
		}

		lbf.setFileSystemObjectType(localFile.getLinkType());
		// For a file system object, both the raw target and the target resolved against the
		// object's own absolute path are kept.
		if (lbf.isFileSystemObject()) {
			lbf.setFileSystemObjectTargetType(FileOps.getTargetType(localFile));
			
			String rawTarget = localFile.FileSystemObjectTargetPath();
			String canonical = PathCanonicalizer.getCanonicalPath(localFile.getAbsolutePath(), rawTarget);
			lbf.setFileSystemObjectTargetPath(rawTarget);
			lbf.setFileSystemObjectTargetCanonicalPath(canonical);
		}
		return lbf;
	}

	/**
	 * Caches each root's path type once, so createFileInfo does not query the type for every file.
	 */
	private void loadPathTypes() {
		String[] cdpPaths = SourcePathUtil.getRoots();
		for (int i = 0; i < cdpPaths.length; i++) {
			String root = SourcePathUtil.getRootPath(cdpPaths[i]);
			int type = SourcePathUtil.getPathType(root);
			sourcePathTypes.put(root, new Integer(type));
		}
	}

	/**
	 * Returns the type of a cached root that is a prefix of the path or that the path is a prefix
	 * of, or 0 when none matches. If several roots match, the winner depends on HashMap iteration
	 * order.
	 */
	private int getPathType(String path) {
		Set s = sourcePathTypes.entrySet();
		for (Iterator i = s.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			int value = ((Integer) entry.getValue()).intValue();
			if (path.startsWith(key) || key.startsWith(path)) {
				return value;
			}
		}
		return 0;
	}

	/**
	 * Sends a merge only when the set has delta enabled and the options allow merging; the options
	 * check logs a notice when merging is off. A first reply line other than the exact OK reply is
	 * logged as BS_LOG_SERVER_ERROR. Other exceptions are logged, not thrown, and the stream is
	 * closed in finally.
	 */
	private void sendDeltaMergeRequest() throws IOException {
		if (!job.isDeltaEnabled()) {
			return;
		}

		if (!config.getOptions().isDeltaMergeEnabled()) {
			eventSource.fireInfoEvent(res.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
			return;
		}

		ServerInfo serverInfo = config.getServerInfo();
		String sHost = serverInfo.getHost();
		String sPort = serverInfo.getPort();
		CryptoSetting crypto = job.getCryptoSetting();

		InputStream inputStream = new DeltaMergeRequest(config, sHost, sPort, job.getId(), crypto.getKey()).send();

		try {
			inputStream = new ReplyStream(inputStream);

			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			try {
				String result = in.readLine();
				if ("<Reply><OK/></Reply>".equals(result)) {
				} else {
					eventSource.fireLogErrorEvent(res.getMessage("BS_LOG_SERVER_ERROR", result));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			eventSource.fireLogErrorEvent(e.getMessage());
		} finally {
			inputStream.close();
		}
	}

	// Queues an update of the given local file, as full file or as delta.
	// isTheSameBackupJob tells whether the remote copy already belongs to the current backup job.
	public void updateFile(LocalBackupFile localFile, boolean isTheSameBackupJob) throws BackupFileException {

		String sType = this.job.getDefaultFileType();
		boolean isTempFilePathRequired = false;
		boolean isDelta = false;
		
		boolean isDeltaBlockEnabled = config.getOptions().isDeltaBlockEnabled();
		boolean isTempFileEnabled = job.isTempFileEnabled();
		
		// For an entry already in this job, a full backup file needs a temp path only when temp
		// files and delta blocks are both on. Any other entry stays a delta, of type "I" for an
		// incremental delta and "D" otherwise.
		if (isTheSameBackupJob) {
			if (localFile.isFullBackupFile()) {
				isTempFilePathRequired = isTempFileEnabled && isDeltaBlockEnabled;
			} else {
				isTempFilePathRequired = true;
				isDelta = true;
				sType = localFile.isIncDeltaFile() ? "I" : "D";
			}
		} else {
			// For an entry from an earlier job, the size must be at or above the delta minimum and
			// above 0. Example: with a minimum of 1048576, a size of 1048576 qualifies. The
			// max-delta limit counts only when uploading delta blocks and merging are not both
			// enabled, and never when the maximum is -1. With a maximum of 5 and 5 deltas made,
			// the file goes up in full.
			boolean isDeltaMergeEnabled = config.getOptions().isDeltaMergeEnabled();
			long lDeltaMinSize = this.job.getDeltaMinSize();
			boolean isUploadDeltaBlock = job.isDeltaEnabled();
			long lFileSize = localFile.getFileSize();
			boolean hasChecksumFile = localFile.getNumOfDeltaMade() > -1;
			boolean isDeltaApplied = (lFileSize >= lDeltaMinSize) && (lFileSize > 0);
			boolean isMaxDeltaReached = !(isUploadDeltaBlock && isDeltaMergeEnabled) && (localFile.getNumOfDeltaMade() >= job.getMaxDeltaCount()) && (job.getMaxDeltaCount() != -1);

			String msg;
			isTempFilePathRequired = isTempFileEnabled && isDeltaApplied;
			// A delta also needs a checksum file, which means the entry has a delta count above
			// -1.
			isDelta = isTempFilePathRequired && !isMaxDeltaReached && hasChecksumFile;

			// Check for delta block
			if (isDelta && !isDeltaBlockEnabled) {
				// Delta block is not enabled
				isDelta = false;
				// Both flags are cleared, so the file goes up as a full copy without a temp path.
				isTempFilePathRequired = false;
				msg = res.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
				eventSource.fireLogInfoEvent(msg);
				eventSource.fireLogServerInfoEvent(msg);
			} else if (isTempFileEnabled && isDeltaApplied && isMaxDeltaReached) {
				// Delta reaches max  this file will be full backup this time
				Object[] args = new Object[]{localFile.getFullPath(), Integer.toString(job.getMaxDeltaCount())};
				msg = res.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", args);
				eventSource.fireLogInfoEvent(msg);
				eventSource.fireLogServerInfoEvent(msg);
			} else if (isTempFileEnabled && isDeltaApplied && !hasChecksumFile) {
				// no checksum file  this file will be full backup this time
				Object[] args = new Object[]{localFile.getFullPath()};
				msg = res.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", args);
				eventSource.fireLogInfoEvent(msg);
				eventSource.fireLogServerInfoEvent(msg);
			}
		}

		// work on a copy of the local file
		LocalBackupFile updatedFile = (LocalBackupFile) localFile.clone();
		updatedFile.setFileAction(FileAction.UPDATE_FILE);
		
		if (isTempFilePathRequired) {
			updatedFile.setTempPath(job.getTempFile(updatedFile.getName(), false).getAbsolutePath());
		}

		// A delta whose type is not "F" is registered with the session, and a non-delta update is
		// set to type "F". In every case one UpdateFileTask is queued.
		if (isDelta) {
			if (!"F".equals(sType)) {
				jobSession.queueUpdate(updatedFile, sType, isTheSameBackupJob);
			}
		} else {
			updatedFile.setType("F");
		}

		UpdateFileTask t7 = new UpdateFileTask(jobSession, updatedFile, jobInfo, "");
		this.taskQueue.add(t7, "[UpdateFileTask]" + updatedFile.getFullPath());

	}

	/**
	 * A remote entry with a file system object type other than -1 counts as changed when the type,
	 * target path or target type differs. Otherwise a remote directory with a local type of 0, or
	 * a remote file with a local type of 2, is unchanged, and every other pair counts as changed.
	 */
	private boolean isTypeChanged(BackupFile localFile, BackupFile remoteFile) {
		if (remoteFile.getFileSystemObjectType() != -1) {
			// remote file with symbolic link properties
			return localFile.getFileSystemObjectType() != remoteFile.getFileSystemObjectType() || !localFile.getFileSystemObjectTargetPath().equals(remoteFile.getFileSystemObjectTargetPath()) || localFile.getFileSystemObjectTargetType() != remoteFile.getFileSystemObjectTargetType();
		}
		if (remoteFile.isDir() && localFile.getFileSystemObjectType() == 0) {
			return false;
		}
		if (remoteFile.isFile() && localFile.getFileSystemObjectType() == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Queues a DELETE_DIR task for the remote entry whatever its kind, then sends the local path
	 * back through dispatchUpload as a modify request and returns that result.
	 */
	public boolean deleteAndReupload(LocalBackupFile localFile, BackupFile remoteFile) throws BackupFileException {
		// Send delete remote
		LocalBackupFile deletedFile = new LocalBackupFile(remoteFile);
		deletedFile.setFileAction(FileAction.DELETE_DIR);
		DeleteFileTask t8 = new DeleteFileTask(jobSession, deletedFile, jobInfo);
		this.taskQueue.add(t8, "[DeleteFileTask]" + deletedFile.getFullPath());
		return dispatchUpload(new UploadRequest(localFile.getFullPath(), "", (byte) 1));
	}

	/**
	 * A directory's children are listed from the server and deleted depth-first before its own
	 * DELETE_DIR task is queued, so child tasks come first. A listing failure is printed, and the
	 * directory's own delete is still queued. A file gets DELETE_FILE, and any other kind keeps
	 * the action it already had.
	 */
	private void deleteFileTree(LocalBackupFile localFile) throws BackupFileException {
		if (localFile.isDir()) {

			localFile.setFileAction(FileAction.DELETE_DIR);

			try {
				Vector vUpdateFileList = new Vector(10, 100);
				FileListRpc filelist = new FileListRpc(config);
				filelist.list(config, vUpdateFileList, localFile.getFullPath(), job.getId(), backupJobName, 0, -1, "ALL", null, "ALL");

				List children = listChildren(localFile);
				for (int i = 0; i < children.size(); i++) {
					deleteFileTree(new LocalBackupFile((BackupFile) children.get(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (localFile.isFile()) {
			localFile.setFileAction(FileAction.DELETE_FILE);
		}

		DeleteFileTask t9 = new DeleteFileTask(jobSession, localFile, jobInfo);
		this.taskQueue.add(t9, "[DeleteFileTask]" + localFile.getFullPath());
	}

	/**
	 * Lists every remote entry directly under the item in this job's view and sets the item as
	 * each entry's parent.
	 */
	private List listChildren(BackupFile item) throws OperationException, FileException, IOException {
		FileListRpc filelist = new FileListRpc(config);
		List buffer = new ArrayList();
		filelist.list(config, buffer, item.getFullPath(), job.getId(), backupJobName, 0, -1, "ALL", null, "ALL");
		for (int i = 0; i < buffer.size(); i++) {
			((BackupFile) buffer.get(i)).setBfParent(item);
		}
		return buffer;
	}

	/**
	 * In either mode the answer is equality of the full permission strings. The one exception is
	 * verbose mode, where both strings contain "SD=" and nothing follows it in the local one: that
	 * counts as equal whatever the remote holds.
	 */
	private boolean isPermissionEqual(BackupFile localFile, BackupFile remoteFile) {
		if (verboseLog) {
			String sLocalFilePermission = localFile.getFilePermission();
			String sRemoteFilePermission = remoteFile.getFilePermission();
			JobLog.debug("BackupSetChangeFile", "isEqualPermission", sLocalFilePermission + " and " + sRemoteFilePermission);
			int ACL_SPOS = sLocalFilePermission.indexOf("ATTR=") + "ATTR=".length();
			int OWNER_GROUP_POS = sLocalFilePermission.indexOf("SD=");
			// The ATTR= offset is at least 4 even when the marker is missing, so only the presence
			// of "SD=" decides this branch.
			if ((ACL_SPOS >= 0) && (OWNER_GROUP_POS >= 0)) {
				String sLocalBackupFileACLInfo = sLocalFilePermission.substring(OWNER_GROUP_POS + "SD=".length());

				ACL_SPOS = sRemoteFilePermission.indexOf("ATTR=") + "ATTR=".length();
				OWNER_GROUP_POS = sRemoteFilePermission.indexOf("SD=");
				if ((ACL_SPOS >= 0) && (OWNER_GROUP_POS >= 0)) {
					String sRemoteBackupFileACLInfo = sRemoteFilePermission.substring(OWNER_GROUP_POS + "SD=".length());

					if ("".equals(sLocalBackupFileACLInfo)) {
						return true;
					} else {
						if (remoteFile.getFilePermission().equals(localFile.getFilePermission()))
							return true;
						else
							return false;
					}
				} else {
					if (remoteFile.getFilePermission().equals(localFile.getFilePermission()))
						return true;
					else
						return false;
				}
			} else {
				if (remoteFile.getFilePermission().equals(localFile.getFilePermission()))
					return true;
				else
					return false;
			}
		} else {
			JobLog.debug("BackupSetChangeFile", "isEqualPermission", " fiRemoteChild.getFilePermission(): " + remoteFile.getFilePermission() + " fiLocalChild.getFilePermission(): " + localFile.getFilePermission());
			if (remoteFile.getFilePermission().equals(localFile.getFilePermission()))
				return true;
			else
				return false;
		}
	}

	/**
	 * Synchronized and linear in the number of queued tasks. A request matches when either its
	 * path or its other path equals a task's path.
	 */
	private synchronized boolean isPathQueued(UploadRequest request) {
		List tasks = this.taskQueue.getTasks();
		for (Iterator i = tasks.iterator(); i.hasNext();) {
			FileTask task = (FileTask) i.next();
			if (task.getPath().equals(request.getPath())) {
				return true;
			} else if (task.getPath().equals(request.getOtherPath())) {
				return true;
			}

		}
		return false;
	}

	/**
	 * A plain directory never counts as changed. Anything else counts as changed when its
	 * modification time or actual original size differs, e.g. equal sizes with times 1000 and
	 * 2000.
	 */
	private boolean isFileChanged(BackupFile localFile, BackupFile remoteFile) {
		if (localFile.isDir() && !localFile.isFileSystemObject()) {
			return false;
		} else {
			long lLastModified = Long.parseLong(localFile.getLastModified());
			return (Long.parseLong(remoteFile.getLastModified()) != lLastModified) || !remoteFile.getActualOrgFileSize().equals(localFile.getActualOrgFileSize());
		}
	}
}
