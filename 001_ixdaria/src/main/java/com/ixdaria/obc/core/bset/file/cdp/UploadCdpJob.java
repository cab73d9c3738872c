/*
 * Runs a continuous backup job for one backup set. The constructor rounds the current time down to
 * the set's job interval to name the job, then opens a daily log and registers the listeners.
 * Through startJob it also starts a request dispatcher thread over a shared message queue, sends a
 * start request to the server and starts a job thread. Callers pass each detected change to upload
 * as an UploadTask, and doUpload routes it to doMove or doUploadFile. Those methods fetch the
 * server's entry for the path, compare it with the local file and add delete, move, new, update,
 * permission or header tasks to a single task queue. A false result asks the caller to retry later
 * and true means the change is done or dropped; endJob, stopWithReason and the interrupt methods
 * end the job, and the package-level static accessors let other classes read and replace its
 * timing, state and flags.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.AccessPrivilege;
import com.ixdaria.afc.util.ChangeEventHandler;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Gate;
import com.ixdaria.afc.util.ListenerRegistry;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.afc.util.TaskQueue;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntryBase;
import com.ixdaria.backup.BackupException;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileEntry;
import com.ixdaria.backup.BackupOptions;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.DailyBackupLog;
import com.ixdaria.backup.DefaultMessageQueue;
import com.ixdaria.backup.DeltaMergeRequest;
import com.ixdaria.backup.EncryptionSettings;
import com.ixdaria.backup.FileEntryParser;
import com.ixdaria.backup.FileOperation;
import com.ixdaria.backup.MessageQueue;
import com.ixdaria.backup.PathUtil;
import com.ixdaria.backup.ReplyInputStream;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.backup.StorageLocation;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.DeleteFileTask;
import com.ixdaria.obc.core.bset.file.FileTaskException;
import com.ixdaria.obc.core.bset.file.MoveFileTask;
import com.ixdaria.obc.core.bset.file.PathTask;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.UpdateHeaderTask;
import com.ixdaria.obc.core.bset.file.UpdatePermissionTask;
import com.ixdaria.obc.core.bset.rpc.ChildListRequest;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.FileInfoRequest;
import com.ixdaria.obc.core.bset.rpc.RequestDispatcher;
import com.ixdaria.obc.core.bset.rpc.StartJobRequest;
import com.ixdaria.obc.core.idlebkp.ActivityConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UploadCdpJob
{
	/**
	 * startJob adds this listener and endJob and stopWithReason remove it, so the same instance
	 * must be kept for the whole life of the object.
	 */
	private EventListener eventListener = new BackupSetListener(this);
	/**
	 * Set by stop, endJob and stopWithReason, and cleared by startJob; doMove and doUploadFile
	 * check it between steps and, when it is set, return true so recursion over folders ends
	 * without queuing more tasks.
	 */
	private boolean stopped = false;
	/**
	 * Opened by stopWithReason and handed out through getSleeper, so anything waiting on it is
	 * released when the job stops for a user reason.
	 */
	private Gate sleeper = new Gate();
	public JobContext jobContext;
	public BackupSetInfo backupSet;
	private BackupSetEvent event = new BackupSetEvent();
	/**
	 * Replaced in startJob; its id travels with the start, file info and end requests, so every
	 * request of one job carries the same id.
	 */
	private BackupOptions jobState = new BackupOptions();
	/**
	 * Read and written only through the synchronized isRunning and setRunning; upload holds it
	 * true for the whole call so that endJob refuses to end the job mid-upload.
	 */
	private boolean running = false;
	/**
	 * Job name in yyyy-MM-dd-HH-mm-ss form, built from the rounded start time; doMove compares it
	 * with the backup job names held in server entries.
	 */
	private String backupJob = "";
	private File ipcRoot;
	private ObcRes resources = JobContext.getResources();
	protected AccessPrivilege privilege = null;
	private static final String BACKUP_SET_IPC_PATH = "ipc" + File.separator + "BackupSet";
	private static final boolean LENIENT_PERMISSION_CHECK = SystemFlags.LENIENT_PERMISSION_CHECK;
	/**
	 * Shared by taskManager and the RequestDispatcher; a dispatcher rebuilt in upload is given the
	 * same queue, so queued requests are not lost on restart.
	 */
	private MessageQueue queue = new DefaultMessageQueue(0);
	private UploadBase taskManager = null;
	private ListenerRegistry listenerRegistry = new ListenerRegistry();
	private ChangeEventHandler eventHandler = new EventHandlerImpl(this);
	protected ShadowCopy shadowCopy = null;
	private RequestDispatcher dispatcherTask;
	/**
	 * Full path of the last remote entry that deleteFile was asked to remove, used by doUploadFile
	 * to skip entries below an already deleted folder.
	 */
	private String lastDeletedPath = "";
	private Thread jobThread;
	/**
	 * Start of the current job in milliseconds, parsed back from backupJob so it has whole-second
	 * precision and matches server job names parsed with the same pattern.
	 */
	private long jobTimeMillis = 0L;
	/**
	 * Name of the instant one second before the job start, used by getPreviousRemoteFileInfo to
	 * read an entry as it stood before this job.
	 */
	private String previousJobTime = "";
	/**
	 * When set, upload builds and starts a new dispatcher before the next upload, and doUploadFile
	 * returns false, meaning retry, for work that falls through to its end.
	 */
	private boolean dispatcherNeedsRestart = false;
	private DailyBackupLog calendarTask;
	private String backupSetPath;
	private String backupJobPath;
	private Thread dispatcherThread;
	private boolean deltaAllowed = false;
	private boolean optionFlag = false;
	/**
	 * Set by stopWithReason or setStopReason; any value matching a user state makes doUpload
	 * return true without doing work.
	 */
	private int stopReason = StopReason.NONE;
	/**
	 * Folder most recently uploaded as a whole by doUploadFile; only one folder is remembered, and
	 * a later folder upload overwrites it.
	 */
	private String uploadDirPath = "";
	/**
	 * Resource key reported by endJob and sent to the server by logEndBackup; endJob resets it
	 * after use.
	 */
	protected String completionCode = "BS_STOP_SUCCESS";
	/**
	 * True when the next busy-machine delay should be written to the job log; it goes false after
	 * one log entry and back to true once the machine is idle, so a busy period is logged once.
	 */
	private boolean idleWaitLogged = true;
	/**
	 * Maps each drive root found at construction to its drive type; getPathType reads it.
	 */
	private HashMap pathTypeMap = new HashMap();
	private ArrayList extraPaths = null;
	private ActivityConsole idleBackup = null;
	private StorageLocation storageLocation = null;
	private String backupSetName;
	/**
	 * Task queue created at the end of the constructor and used for the rest of the object's life;
	 * every delete, move, new, update, permission and header task is added here with a label made
	 * of the task kind and the full path.
	 */
	private TaskQueue uploadTaskQueue;

	private Thread createJobThread() {
		return new JobThread(this, "[Thread][jobThread]");
	}

	/**
	 * Starts a new daily backup log when timeMillis falls on another day
	 * than the current backup job.
	 * @param timeMillis
	 *            The physical time for the system
	 * @return true if a new daily backup log was started
	 */
	private boolean rolloverIfNewDay(long timeMillis)
	{
		// Only the day-of-month fields of the two instants are compared, so a job on day 14 and a
		// time on day 15 start a new log, while two times on day 14 do not.
		boolean outcome = false;
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timeMillis);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);

		now.setTimeInMillis(this.jobTimeMillis);
		int jobDay = now.get(Calendar.DAY_OF_MONTH);

		if(nowDay != jobDay)
		{
			// this is newday
			calendarTask.stop();
			// The new log is named by getDateString, which reads the clock again rather than using
			// timeMillis; this method does not change jobTimeMillis.
			calendarTask =  new DailyBackupLog(backupSet.getId(),
					getDateString(),jobContext);
			calendarTask.start();
			outcome = true;
		}

		return outcome;
	}

	/***
	 * Standard constructor
	 */
	public UploadCdpJob(JobContext jobContext, BackupSetInfo b)
	{
		this.jobContext = (JobContext) jobContext.clone();
		privilege = jobContext != null ? jobContext.getPrivilege() : null;
		backupSet = b;
		ObcRes.setLanguage(jobContext.getLanguage());

		Calendar cal = Calendar.getInstance();
		// For a 15-minute interval at 10:37:42 the calendar becomes 10:30:00.000; see
		// roundToInterval for the other cases.
		long systemTime = roundToInterval(backupSet.getJobIntervalMinutes(),cal);
		backupJob =  DateFormatter.format(new Date(systemTime), "yyyy-MM-dd-HH-mm-ss");
		// Parsing the formatted name back gives a millisecond value that is exactly representable
		// as a job name, so later comparisons with server job times are exact.
		jobTimeMillis = DateFormatter.parse(backupJob, "yyyy-MM-dd-HH-mm-ss").getTime();
		// A job named with time 10:30:00 gets a previous job time of 10:29:59.
		previousJobTime = DateFormatter.format(new Date(jobTimeMillis - 1000L),
				"yyyy-MM-dd-HH-mm-ss");
		backupJob =  DateFormatter.format(new Date(systemTime), "yyyy-MM-dd-HH-mm-ss");

		ConfigurationFile config = jobContext.getConfiguration();
		storageLocation = jobContext.getStorageLocation();
		String path = storageLocation.getPath();

		// The set path is the storage location path, then the configured host, then the set id;
		// the job path adds the job name and is the value given to markPending and isSkipped.
		backupSetPath = path + File.separator
		+ config.getHost() + File.separator + b.getId();
		backupJobPath = backupSetPath + File.separator + backupJob;

		backupSetName = config.getHost();
		calendarTask =  new DailyBackupLog(b.getId(),
				getDateString(),jobContext);
		calendarTask.start();
		// startJob creates taskManager, the dispatcher and jobState, which upload and the static
		// accessors hand out, so it runs before the job thread is started.
		startJob();

		jobThread = createJobThread();
		jobThread.start();
		ArrayList srsPath = b.getSourcePaths();
		// Each source path is mapped to its drive root, and any drive type other than 3 only logs
		// a warning; the path stays in the set.
		for (int i = 0; i < srsPath.size(); i++) {
			String sourcePath = (String) srsPath.get(i);
			if (DriveUtil.getDriveType(getDriveRoot(sourcePath)) != 3) {
				event.fireLogWarnEvent(resources
						.getMessage("CDP_SRC_PATH_INCOMPATIBLE",sourcePath));
			}
		}

		deltaAllowed = b.isDeltaAllowed();
		optionFlag = jobContext.getOptions().isOptionFlag();
		// Drive types are captured once here, so drives attached later fall back to path type 0 in
		// getPathType.
		initPathTypes();

		// Initialize ActivityConsole for this BackupSet
		idleBackup = ActivityConsole.register(b, event);
		
		String		lsStageName	= "[UploadCDPJobCmd.init]";
		// Creates a new SyncTask Queue for the entire life of this BackupSet
		// object.
		lsStageName += " BackupSet=" + backupSetPath;
		// If the configured priority text is not a number, the default priority is kept.
		int 		liPriority	= UploadBase.defaultPriority;
		try
		{
			liPriority = Integer.parseInt(UploadBase.priorityText);
		}
		catch(NumberFormatException nfe)
		{
		}
		// The queue is labelled with the stage name and the backup set path.
		uploadTaskQueue	= new TaskQueue(lsStageName,liPriority);
	}

	// --------------------------------------------------------------------------------
	/**
	 * Stop running job
	 */
	public void stop()
	{
		// Only sets the flag; unlike stopWithReason it cancels nothing, fires no event and removes
		// no listener.
		stopped = true;
	}

	/**
	 * Uploads the change denoted by the task, restarting the request
	 * dispatcher first when needed.
	 */
	public boolean upload(UploadTask task)
	{
		try
		{
			// Marks the job running so endJob cannot end it while this upload is in progress; the
			// finally block clears the flag again.
			setRunning(true);
			taskManager.prepare();
			if(dispatcherNeedsRestart == true)
			{
				// A fresh dispatcher is built around the same queue and task manager, but it is
				// started only after the old dispatcher thread has ended.
				dispatcherTask = new RequestDispatcher(event, queue,taskManager);
				// Polls every 2 seconds; a stop breaks the wait and the new thread is then started
				// anyway.
				while(dispatcherThread.isAlive() && !stopped)
				{
					Thread.sleep(2000);
				}
				dispatcherThread = new Thread(dispatcherTask,
						"[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
				dispatcherThread.start();
				dispatcherNeedsRestart = false;
			}
			return doUpload(task);
		}
		catch(Throwable e)
		{
			// Any failure, including an Error, is logged with its message or, when the message is
			// empty or null, its toString, and the result true means the task is not retried.
			e.printStackTrace();
			if("".equals(e.getMessage()) || e.getMessage()==null)
			{
				event.fireLogErrorEvent(e.toString());
				return true;
			}
			else
			{
				event.fireLogErrorEvent(e.getMessage());
				return true;
			}
		}
		finally
		{
			setRunning(false);
		}
	}

	private boolean doUpload(UploadTask task)
	{
		//do upload;
		//if fail return false else return true
		if(isUserDeleted() || isUserLocked() || isUserSuspended())
		{
			return true;
		}
		else
		{
			// all changes are pending will do in one backup job
			if (task.isSkipped(backupJobPath))
			{
				event.fireLogDebugEvent("doUpload: " + backupJobPath
				+ " is skip");
				return false;
			}

			// is this task still waiting in the upload task queue?
			if (hasPendingTask(task))
			{
				return false;
			}

			// check is this task a move?
			if (task.getType() == 4)
			{
				return doMove(task);
			}
			else
			{
				// not move files
				return doUploadFile(task);
			}
		}
	}

	/**
	 * Uploads a moved (renamed) file or folder.
	 */
	private boolean doMove(UploadTask task)
	{
		// there is a possibility of long time copying
		// check whether IPC/running exists to prevent long time waiting
		File dirIPC = new File(ipcRoot, BACKUP_SET_IPC_PATH);
		// The marker file is ipcRoot/ipc/BackupSet/<set id>/running; a fresh one counts as a
		// running job.
		File bsDir = new File(dirIPC, backupSet.getId());
		// now check running is updated within 5 minute
		File running = new File(bsDir, "running");

		// While another job is running the call waits 1 second and returns true, so this move is
		// counted as done rather than retried.
		if (running.exists() == true
				&& running.lastModified() > (System.currentTimeMillis() - 300000L))
		{
			// job is running, wait for 1 second
			Gate gate = new Gate();
			gate.awaitOpen(1000L);
			return true;
		}

		String sSourcePath = task.getFromPath();
		String sUploadPath = task.getUploadPath();

		// A move whose source and target are the same path is handled as a plain upload.
		if(sSourcePath.equals(sUploadPath))
		{
			return doUploadFile(task);
		}

		ObcRes.setLanguage(jobContext.getLanguage());
		// A target outside the backup selection is dropped as done.
		if(isSelected(sUploadPath) == false)
		{
			return true;
		}
		// When the machine is busy the move returns false to be retried; idleWaitLogged makes the
		// busy message appear once per busy period.
		if(idleBackup != null)
		{
			if(!idleBackup.isIdle())
			{
				if (idleWaitLogged == false)
				{
					CoreSettings.debug("UploadCDPJobCmd", "delay rename bcos not idle, without writing log:" + sUploadPath);
				}
				else
				{
					idleWaitLogged = false;
					event.fireLogInfoEvent(resources.getMessage("IDLEBKP_MACHINE_BUSY"));
					event.fireLogDebugEvent(
							"delay to rename:" + sUploadPath);
					CoreSettings.debug("UploadCDPJobCmd", "delay rename bcos not idle, write log:" + sUploadPath);
				}
				return false;
			}
			idleWaitLogged = true;
			CoreSettings.debug("UploadCDPJobCmd", "rename:" + sUploadPath);
		}

		event.fireLogDebugEvent("upload: sUploadPath " + sUploadPath +" sFromPath "+sSourcePath);
		try
		{
			event.fireLogDebugEvent("getRemoteInfo " + sSourcePath);
			BackupFileEntry fiRemoteSource = getRemoteFileInfo(sSourcePath);
			BackupFileEntry fiRemoteTarget = getRemoteFileInfo(sUploadPath);
			// A missing server entry becomes an empty job name, which never equals backupJob.
			String sRemoteSourceJob = (fiRemoteSource == null ? "": fiRemoteSource.getBackupJob());
			String sRemoteTargetJob = (fiRemoteTarget == null ? "": fiRemoteTarget.getBackupJob());
			// If either path already has an entry in this job, for example the target was written
			// by backupJob itself, the move waits for a later job.
			if(sRemoteSourceJob.equals(backupJob) || sRemoteTargetJob.equals(backupJob))
			{
				event.fireLogDebugEvent("File \"" + sUploadPath
						+ "\" already in backupjob \""
						+ backupJob
						+ "\" will update on next backupjob"
				);
				// delay upload until next backup job
				return false;
			}
			// check read permission
			if(privilege != null && jobContext.isCheckReadPermission())
			{
				privilege.isAccessRead(sUploadPath,backupSet.getAccessDomain(),backupSet.getAccessUser(),backupSet.getAccessPassword());
			}
			// The local entry is built from the target path, because the file now lives there.
			FileEntryBase fiLocalRule = FileOps.getFileInfo(sUploadPath, true);
			BackupFile fiLocal = new BackupFile(buildFileInfo(fiLocalRule, sUploadPath));

			// A moved folder becomes a new folder at the target, each child is moved in turn, and
			// the old folder is then deleted on the server.
			if(fiLocal.isDir())
			{
				fiLocal.setOperation(FileOperation.NEW_DIR);
				event.fireLogDebugEvent("doNewFile " + sUploadPath);
				NewFileTask newTask = new NewFileTask(taskManager,
						fiLocal, jobState,this
				);
				// The new-folder task is added before any child task, so the folder precedes its
				// contents in the queue.
				uploadTaskQueue.add(newTask, "[NewFileTask]" + fiLocal.getFullPath());

				event.fireLogDebugEvent("List " + sUploadPath);

				boolean isPassedRename = true;
				FolderIterator folderIterator = FolderIterator.openFolder(fiLocalRule.getAbsolutePath());

				try
				{
					while(folderIterator.hasNext())
					{
						if(stopped)
							return true;
						String name = (String) folderIterator.next();

						File local = new File(fiLocalRule.getAbsolutePath(), name);
						// The child's source path is the old folder path plus the child's name,
						// which mirrors where the child was before the move.
						String sfromPath = sSourcePath + java.io.File.separator
								+ local.getName();
						event.fireLogDebugEvent("childfromPath "+ sfromPath);
						if(stopped)
							return true;
						// rename each child recursively
						if (doMove(new UploadTask(sfromPath, local.getAbsolutePath(), (byte) 4)) == false)
						{
							isPassedRename = false;
						}
					}
				}
				finally
				{
					// The folder handle is released on every exit, including the early returns on
					// stop.
					folderIterator.release();
				}

				// The old folder is deleted after its children's tasks are queued; with no server
				// entry for the source there is nothing to delete.
				if (fiRemoteSource != null)
				{
					BackupFile deleteFolder = new BackupFile(fiRemoteSource);
					deleteFolder.setOperation(FileOperation.DELETE);
					DeleteFileTask deleteTask = new DeleteFileTask(taskManager, deleteFolder, jobState);
					uploadTaskQueue.add(deleteTask, "[DeleteFileTask]" + deleteFolder.getFullPath());
				}
				return isPassedRename;
			}
			else if(fiRemoteSource == null)
			{
				// new file, upload as usual
				if(stopped)
				{
					return true;
				}
				else
				{
					// The source has no server entry, so the target is treated as a brand-new
					// upload of type 1.
					return doUploadFile(new UploadTask(sUploadPath, "", (byte) 1));
				}
			}
			else
			{
				// Equal last-modified time and equal actual original size mean the content did not
				// change, so a cheap server-side move is queued instead of a new upload.
				long lLastModified = Long.parseLong(fiLocal.getLastModified());
				if(Long.parseLong(fiRemoteSource.getLastModified()) == lLastModified
						&& fiRemoteSource.getActualOrgFileSize().equals(fiLocal.getActualOrgFileSize()))
				{
					event.fireLogDebugEvent("doMovedFiles " + sSourcePath + " to " + sUploadPath);

					if(stopped)
					{
						return true;
					}
					BackupFile backupFile = new BackupFile(fiLocal);
					backupFile.setFullPath(sUploadPath);
					// The task's full path is the target and its file is the old source path,
					// which together tell the move task where the entry comes from and goes to.
					backupFile.setFile(new File(sSourcePath));
					backupFile.setOperation(FileOperation.MOVE);
					MoveFileTask moveTask = new MoveFileTask(
							taskManager, backupFile, jobState);
					uploadTaskQueue.add(moveTask, "[MoveFileTask]"
							+ backupFile.getFullPath());
					return true;
				}

				// content changed: upload the target and delete the source separately
				boolean isUpload = doUploadFile(new UploadTask(sUploadPath, "", (byte) 1));
				// Type 2 makes doUploadFile take its deletion path for the now missing source.
				boolean isDelete = doUploadFile(new UploadTask(sSourcePath, "", (byte) 2));
				if (isUpload && isDelete)
				{
					return true;
				}
				// If either half returns false the whole move is deferred by marking it pending
				// for this job path, and false asks for a retry.
				task.markPending(backupJobPath);
				return false;
			}
		}
		catch(Exception e)
		{
			// Failures are logged with the target path, and the result true drops the move instead
			// of retrying it.
			if("".equals(e.getMessage()) || e.getMessage()==null)
			{
				event.fireLogErrorEvent("Cannot upload "
						+ sUploadPath + " Reason= " + e.toString());
				return true;
			}
			else
			{
				event.fireLogErrorEvent("Cannot upload "
						+ sUploadPath + " Reason= " + e.getMessage());
				return true;
			}
		}
	}

	// --------------------------------------------------------------------------------
	/**
	 * Try to upload files denoted by a {@link UploadTask}.
	 *
	 * @param task
	 *            Upload task to denote the file to be uploaded
	 * @return <code>true</code> if the task is done, <code>false</code> if it
	 *         has to be retried
	 */
	private boolean doUploadFile(UploadTask task)
	{
		ObcRes.setLanguage(jobContext.getLanguage());

		String sUploadPath = task.getFromPath();
		String sUploadPath2 = sUploadPath;
		// A path outside the backup selection is dropped as done.
		if(!isSelected(sUploadPath))
		{
			return true;
		}

		// a child of a folder that was uploaded as a whole
		if(task.getType() == 1 &&
				!"".equals(uploadDirPath) &&
				( sUploadPath.equals(uploadDirPath)
						|| sUploadPath.startsWith(uploadDirPath + File.separator))
		)
		{
			// Reached for type 1 tasks whose path is uploadDirPath or lies below it: with
			// uploadDirPath C:\data, C:\data\a.txt is skipped but C:\database is not, because the
			// prefix test appends the separator.
			event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload]"
					+ " Path=\'"
					+ sUploadPath
					+ "\' is already upload by upload dir "
					+ uploadDirPath
			);
			return true;
		}

		// Same busy-machine rule as doMove, sharing the idleWaitLogged flag, so one log entry
		// covers both moves and uploads.
		if(idleBackup != null)
		{
			if(!idleBackup.isIdle())
			{
				if (idleWaitLogged == false)
				{
					CoreSettings.debug("UploadCDPJobCmd", "delay upload bcos not idle, without writing log:" + sUploadPath);
				}
				else
				{
					idleWaitLogged = false;
					event.fireLogInfoEvent(resources.getMessage("IDLEBKP_MACHINE_BUSY"));
					event.fireLogDebugEvent(
							"delay to upload:" + sUploadPath);
					CoreSettings.debug("UploadCDPJobCmd", "delay upload bcos not idle, write log:" + sUploadPath);
				}

				return false;
			}
			idleWaitLogged = true;
			CoreSettings.debug("UploadCDPJobCmd", "upload:" + sUploadPath);
		}

		event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload]"
				+ " Path=\'"
				+ sUploadPath
				+ "\' is selected to be backed up by CDP."
				+ " Type="
				+ task.getType()
		);
		try
		{
			File f = new File(sUploadPath2);

			// The server entry is fetched before the local existence check because the delete
			// branch below needs it.
			BackupFileEntry fiRemote = getRemoteFileInfo(sUploadPath2);

			// the object is not a file on local
			if(FileOps.exists(f) == false)
			{
				event.fireLogDebugEvent("[UploadCDPJobCmd.doUpload]"
						+ " Path=\'"
						+ sUploadPath2
						+ "\'"
						+ "does not exist"
				);
				// A missing local path is only propagated to the server for type 2 tasks; for
				// other types a message is logged and the task counts as done.
				if(task.getType() != 2)
				{
					event.fireLogInfoEvent(resources.getMessage("CDP_FILE_CHANGE_DOES_NOT_EXIST",f.getAbsolutePath()));
					return true;
				}
				if (fiRemote != null)
				{
					// A server entry written by this job or a later one cannot be deleted now, so
					// the delete is deferred to a later job.
					long lastBkTime = DateFormatter.parse(fiRemote.getBackupJob(),
							"yyyy-MM-dd-HH-mm-ss").getTime();
					if (lastBkTime >= jobTimeMillis)
					{
						event.fireLogDebugEvent("File \""
								+ f.getAbsolutePath()
								+ "\" already in backupjob \""
								+ backupJob
								+ "\" will Delete on next backupjob"
						);
						// delay delete until next backup job
						task.markPending(backupJobPath);
						return false;
					}
					event.fireLogDebugEvent(
							"doDeletedFile "
							+ fiRemote.getFullPath());
					if(stopped)
					{
						return true;
					}
					// do not delete sub folders again
					// if the folder was deleted
					if (("".equals(lastDeletedPath))
							|| !(fiRemote.getFullPath().equals(lastDeletedPath)
									|| fiRemote.getFullPath()
									.startsWith(lastDeletedPath + File.separator)))
					{
						// After C:\old is deleted, a later delete for C:\old\x is skipped because
						// deleteFile already queued the children of C:\old; a path such as
						// C:\older is still deleted.
						deleteFile(new BackupFile(fiRemote));
						lastDeletedPath = fiRemote.getFullPath();
					}
				}
				else
				{
					event.fireLogDebugEvent("File not exist and doUnchangeFile "
							+ f.getAbsolutePath()
					);
				}
			}
			else // the object is file exist on local
			{
				if(privilege != null && jobContext.isCheckReadPermission())
				{
					privilege.isAccessRead(sUploadPath2,backupSet.getAccessDomain(),backupSet.getAccessUser(),backupSet.getAccessPassword());
				}

				// A null entry means the path vanished between the existence check and this read,
				// and the task counts as done.
				FileEntryBase fiLocalRule = FileOps.getFileInfo(sUploadPath2, true);
				if(fiLocalRule == null)
				{
					// Local file does not exist, do not upload it
					event.fireLogDebugEvent("File sUploadPath " + sUploadPath2
							+ " does not exist.");
					return true;
				}
				event.fireLogDebugEvent("nFile sUploadPath " + sUploadPath2
						+ " type " + fiLocalRule.getLinkType());

				// sLow keeps the local permission string only for the debug message about
				// permission updates.
				BackupFile fiLocal = buildFileInfo(fiLocalRule, sUploadPath2);
				String sLow = fiLocal.getFilePermission();

				if(fiRemote != null)
				{
					long remoteJobTime = DateFormatter.parse(
							fiRemote.getBackupJob(),
							"yyyy-MM-dd-HH-mm-ss").getTime();
					// Server job names and jobTimeMillis are parsed with the same pattern, so
					// equality means the entry was written by this job and greater means a later
					// job.
					boolean isSameJob = remoteJobTime == jobTimeMillis;
					boolean isLaterJob = remoteJobTime > jobTimeMillis;

					// Type changed?
					// yes - replace file then upload new
					// no - check if file content changed
					if (isTypeChanged(fiLocal, fiRemote))
					{
						// A type change is replaced only when the server entry comes from an
						// earlier job; otherwise it is deferred.
						if (!isSameJob && !isLaterJob)
						{
							event.fireLogDebugEvent("Type Change from remoteFile:"+
								fiRemote.getFileSystemObjectType() + " to " +
								fiLocal.getFileSystemObjectType());
							return replaceFile(fiLocal, fiRemote);
						}
						// marks pending
						task.markPending(backupJobPath);
						return false;
					}
					if(isContentChanged(fiLocal, fiRemote))
					{
						long lFiRemoteLastModified = Long
								.parseLong(fiRemote.getLastModified());
						// With a 10-minute minimum interval, lInterval is 600000 ms; a change to a
						// continuously protected entry whose recorded modification time is less
						// than that before now is dropped.
						long lInterval = getMinUpdateInterval();
						boolean isInTime1 = (System.currentTimeMillis() - lFiRemoteLastModified) < lInterval;
						// Dropping returns true, so the too-frequent change is not retried; a
						// later change to the same file is judged afresh.
						if(isInTime1 && (fiRemote.getCdp()))
						{
							event.fireLogDebugEvent("File \""
									+ f.getAbsolutePath()
									+ "\" is updated too frequent."
									+ " The minimum interval for update file within this job"
									+ " is \""
									+ lInterval
									+ "\"ms."
									+ " This file would not backup.");
							return true;
						}

						// A server entry from a later job than this one defers the update.
						if(isLaterJob)
						{
							event.fireLogDebugEvent("File \""
									+ f.getAbsolutePath()
									+ "\" has"
									+ " an updated backup job on Server \""
									+ fiRemote.getBackupJob()
									+ "\"."
									+ " Backup of this file has been delayed."
							);
							// marks pending
							task.markPending(backupJobPath);
							return false;
						}
						// The delta chain values of the server entry are carried over so
						// updateFile and the task manager can build on the existing full and delta
						// backups.
						fiLocal.setBackupJob(fiRemote.getBackupJob());
						fiLocal.setFullBackupJob
								(fiRemote.getFullBackupJob());
						fiLocal.setDeltaBlockSize
								(fiRemote.getDeltaBlockSize());
						fiLocal.setNumOfDeltaMade
								(fiRemote.getNumOfDeltaMade());
						fiLocal.setFullBackupFileSize
								(fiRemote.getFullBackupFileSize());
						fiLocal.setCrypto(fiRemote.getCrypto());

						// When the server entry was written by this job, its chain values describe
						// this job's own upload, so they are replaced with the entry as of one
						// second before the job start when that entry exists.
						if(isSameJob == true)
						{
							fiLocal.setType(fiRemote.getType());

							// the remote entry is already in this job, take the
							// values of the previous job instead
							BackupFileEntry remoteLast = getPreviousRemoteFileInfo(sUploadPath2);
							if(remoteLast != null)
							{
								fiLocal.setBackupJob(remoteLast.getBackupJob());
								fiLocal.setFullBackupJob(remoteLast.getFullBackupJob());
								fiLocal.setDeltaBlockSize(remoteLast.getDeltaBlockSize());
								fiLocal.setNumOfDeltaMade(remoteLast.getNumOfDeltaMade());
								fiLocal.setFullBackupFileSize(remoteLast.getFullBackupFileSize());
								fiLocal.setCrypto(remoteLast.getCrypto());
							}
						}

						CoreSettings.log("doUpdatedFile=" + fiLocal.getFullPath() + ", "
								+ "BackupJob=" + fiLocal.getBackupJob() + ", "
								+ "FullBackupJob=" + fiLocal.getFullBackupJob() + ", "
								+ "Type=" + fiLocal.getType());

						if(stopped)
						{
							return true;
						}
						// isSameJob chooses the branch updateFile takes for deciding between delta
						// and full upload.
						updateFile(fiLocal, isSameJob);
					}
					else
					{
						// file content not changed
						boolean isFileChanged = false;
						// A permission change within the same job is deferred; otherwise a
						// permission update is queued.
						if(!isPermissionEqual(fiLocal, fiRemote))
						{
							if (isSameJob)
							{
								event.fireLogDebugEvent("doUpdatePermission " + sUploadPath);
								event.fireLogDebugEvent("doUpdatePermission: "
										+ fiRemote.getFilePermission()
										+ " to " + sLow);
								// marks pending
								task.markPending(backupJobPath);
								return false;
							}

							event.fireLogDebugEvent("doUpdatePermission " + sUploadPath);
							if(stopped)
							{
								return true;
							}
							fiLocal.setOperation(FileOperation.UPDATE_PERMISSION);
							UpdatePermissionTask updatePermissionT = new UpdatePermissionTask(taskManager
									, fiLocal, jobState
							);
							uploadTaskQueue.add(updatePermissionT, "[UpdatePermissionTask]" + fiLocal.getFullPath());
							isFileChanged = true;
						}

						// A different display name is handled like a permission change: deferred
						// within the same job, otherwise a header update is queued.
						if(!(fiLocal.getDisplayName().equals(fiRemote.getDisplayName())))
						{
							if (isSameJob)
							{
								event.fireLogDebugEvent("doUpdateHeader " + sUploadPath);
								event.fireLogDebugEvent("doUpdateHeader: "
										+ fiRemote.getDisplayName()
										+ " to " + fiLocal.getDisplayName());
								// marks pending
								task.markPending(backupJobPath);
								return false;
							}

							event.fireLogDebugEvent("doUpdateHeader " + sUploadPath);

							if(stopped)
							{
								return true;
							}
							fiLocal.setOperation(FileOperation.UPDATE_HEADER);
							UpdateHeaderTask updateHeaderT = new UpdateHeaderTask(taskManager
									, fiLocal, jobState
							);
							uploadTaskQueue.add(updateHeaderT, "[UpdateHeaderTask]" + fiLocal.getFullPath());
							isFileChanged = true;
						}
						// With no content, permission or name difference the task is done and
						// nothing is queued.
						if(!isFileChanged)
						{
							event.fireLogDebugEvent("File exist and doUnchangeFile "
									+ f.getAbsolutePath());
							return true;
						}
					}
				}
				else
				{
					// Remote not exist, new file, upload as usual
					event.fireLogDebugEvent(
							"doNewFile " + sUploadPath);
					if(stopped)
					{
						return true;
					}
					// A working file is prepared for a new file only when the options allow delta
					// blocks, the set enables block level, and the size is above the set's large
					// file size.
					boolean isFullUpload = jobContext.getOptions().isDeltaBlockEnabled();
					boolean isBlockLevel = backupSet.isBlockLevelEnabled();
					long largeFileSize = backupSet.getLargeFileSize();
					if(fiLocal.isDir() == true)
					{
						// create new folder
						fiLocal.setOperation(FileOperation.NEW_DIR);
					}
					// Upload file only
					else if(fiLocal.isFile() == true)
					{
						fiLocal.setOperation(FileOperation.NEW_FILE);
						
						if (isBlockLevel)
						{
							long fileSize = fiLocal.getFileSize();
							if (isFullUpload && isBlockLevel
									&& fileSize > largeFileSize && fileSize > 0)
							{
								String computeSUploadPath = backupSet.getWorkingFile(fiLocal.getName(), false).getAbsolutePath();
								fiLocal.setWorkingFilePath(computeSUploadPath);
							}
						}
						
					}
					// New files and folders go through the same task type; the operation set above
					// tells them apart.
					NewFileTask addTask = new NewFileTask(taskManager,
							fiLocal, jobState,this
					);
					uploadTaskQueue.add(addTask, "[NewFileTask]" + fiLocal.getFullPath());

					// File system objects, such as a folder reached through a link, are uploaded
					// as the object itself and their contents are not walked.
					if(fiLocal.isFileSystemObject())
					{
						return true;
					}

					// Only type 1 tasks walk a new folder's contents; every child goes through
					// doUploadFile again and may itself recurse.
					if(fiLocal.isDir() && (task.getType() == 1))
					{
						boolean isAllSubFileOK = true;
						FolderIterator folderIterator = FolderIterator.openFolder(fiLocalRule.getAbsolutePath());

						try
						{
							while(folderIterator.hasNext())
							{
								if(stopped)
									return true;
								String name = (String) folderIterator.next();
								String childPath = fiLocalRule.getAbsolutePath() + java.io.File.separator
										+ name;
								event.fireLogDebugEvent("childPath "+ childPath);

								if(stopped)
									return true;
								// recursive upload
								if (doUploadFile(new UploadTask(childPath, "",
										(byte) 1)) == false)
								{
									isAllSubFileOK = false;
								}
							}
						}
						finally
						{
							folderIterator.release();
						}

						// children of this folder are skipped from now on
						uploadDirPath = fiLocalRule.getAbsolutePath();
						// Setting uploadDirPath after the walk makes later change events for this
						// folder or anything below it count as already uploaded.
						return isAllSubFileOK;
					}
				}
			}
		}
		catch(Exception e)
		{
			String msg = "[UploadCDPJobCmd.doUploadFile] Cannot upload \'"
					+ sUploadPath + "\' Reason:" + e.getMessage()
				;
			event.fireLogErrorEvent(msg);
			e.printStackTrace();
		}
		// Reached after an update was queued, a delete was queued or a failure was logged; the
		// task counts as done unless the dispatcher is due for a restart, in which case it is
		// retried.
		return !this.dispatcherNeedsRestart;
	}

	/**
	 * Return the running status of the commandBackupSet. <br>
	 * <br>
	 *
	 * @return The running status of commandBackupSet. true if it is running,
	 *         false otherwise.
	 */
	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Sets the "running" flag for this commandBackupSet. This method is intended
	 * to be synchronized across methods within this class.<br>
	 * <br>
	 *
	 * @param run
	 *            The running flag to set
	 */
	public synchronized void setRunning(boolean run)
	{
		running = run;
	}

	/**
	 * Returns false without ending anything while an upload is in progress, so the caller must try
	 * again later; otherwise it returns true, even when a step failed and was only logged.
	 */
	public synchronized boolean endJob()
	{
		if(isRunning())
		{
			return false;
		}
		try
		{
			try
			{
				// The delta merge request goes out before the end is logged, and an I/O failure
				// there does not stop the end sequence.
				sendDeltaMergeRequest();
			}
			catch(IOException e)
			{
				event.fireLogErrorEvent(e.toString());
			}
			logEndBackup();
			ObcRes.setLanguage(jobContext.getLanguage());

			event.fireNoMoreRequestEvent("");
			event.fireCompletedEvent(resources.getMessage(completionCode));
			event.fireLogDebugEvent("End BackupJob " + backupJob);
			// The completion code is reset only after the completed event has reported it.
			completionCode = "BS_STOP_SUCCESS";
			listenerRegistry.removeHandler(eventHandler);
			event.removeListener(eventListener);
			stopped = true;

			if(calendarTask != null)
			{
				calendarTask.stop();
			}
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent(e.toString());
		}
		return true;
	}

	/**
	 * Prepares the commandBackupSet for backups. <br>
	 * <br>
	 */
	private synchronized void startJob()
	{
		// Clears the stop flag and registers the listener and handler that endJob and
		// stopWithReason remove.
		stopped = false;
		event.addListener(eventListener);
		listenerRegistry.addHandler(eventHandler);

		// Sets up the jobState to be used for this backup job.
		jobState = new BackupOptions();

		// The task manager is bound to the current backupJob name and shares the message queue
		// with the dispatcher created next.
		taskManager = new UploadBase(event, backupSet, backupJob, queue,
				jobContext, backupSet.getBackupType(), this);

		dispatcherTask = new RequestDispatcher(event, queue, taskManager);
		dispatcherThread = new Thread(dispatcherTask, "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
		dispatcherThread.start();

		// Enables the backup privilege for this backupSet.
		if(privilege != null)
		{
			// The backup privilege is enabled before any file is read; the thread priority is then
			// lowered for the thread that called the constructor.
			privilege.enableBackupPrivilege();
		}

		// Lower the priority of the current thread so that the backup
		// operation won't take up too much resource of the machine.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// The product key picks the resource message, which is filled with the client version and
		// a fixed version string and logged before the start event fires.
		String sBkpCliVer	= SystemFlags.VERSION + " (" + SystemFlags.getBackupVersion() + ")";
		String sProduct		= JobContext.getInstance().getProductKey();
		String sMessage		= resources.getMessage(sProduct,sBkpCliVer,"6.15.0.0");

		event.fireLogHideInfoEvent(sMessage);
		event.fireLogServerInfoEvent(sMessage);
		event.fireStartBackupEvent("");

		// The start request is the last step, after the dispatcher and listeners are in place.
		sendStartRequest();
		event.fireLogDebugEvent("Create job "+backupJob);
	}

	private void sendStartRequest()
	{
		try
		{
			ConfigurationFile config = jobContext.getConfiguration();

			String host = config.getHost();
			String port = config.getPort();

			InputStream reply = new StartJobRequest(jobContext,
					host, port, backupSet, backupJob,
					jobState.getId()
					).send();
			try
			{
				// The reply stream is closed in the outer finally even after the reader is closed,
				// and a failed send skips both.
				BufferedReader br = new BufferedReader(new InputStreamReader(reply));
				try
				{
					String line = br.readLine();
					// Only an exact OK first line is accepted. Anything else, and any send
					// failure, is logged.
					if(!"<Reply><OK/></Reply>".equals(line))
					{
						throw new Exception(line);
					}
				}
				finally
				{
					br.close();
				}
			}
			finally
			{
				reply.close();
			}
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent("[UploadCDPJobCmd.sendStartRequest] Cannot start backup job \'"
					+ backupJob + "\' Reason:" + e.toString());
		}
	}

	/**
	 * Logs the end of the current backup job to the server.
	 */
	private void logEndBackup()
	{
		// The set's last backup time is updated only when logging the end to the server succeeds.
		ConfigurationFile config = jobContext.getConfiguration();

		String host = config.getHost();
		String port = config.getPort();

		String backupSetID = backupSet.getId();
		try
		{
			EndBackup.CDPFile log = new EndBackup.CDPFile(host, port, backupSetID,
					backupJob, jobState.getId(), completionCode,jobContext);
			log.log(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
		}
		catch(Exception e)
		{
			String message = "[BackupSetCmd.doEndBackup]: Error logging end to server."
				+ " Exception = \'" + e.getMessage() + "\'";
			event.fireLogErrorEvent(message);
		}
	}

	/**
	 * Retrieve the fullpath object stored in server
	 */
	public BackupFileEntry getRemoteFileInfo(String sFullPath)
	throws IOException,ParserConfigurationException,SAXException
	{
		// Asks the server for the entry of the path in the current job; callers treat a null
		// result as no server entry.
		FileEntryParser			parser		= new FileEntryParser();
		ConfigurationFile		config		= jobContext.getConfiguration();
		String					host		= config.getHost();
		String					port		= config.getPort();
		InputStream				reply		= new FileInfoRequest(host, port,
				backupSet.getId(),backupJob,jobState.getId(),
				jobContext,sFullPath).send();
		if(reply!=null)
		{
			try
			{
				reply = new ReplyInputStream(reply);
				parser.parse(reply);
			}
			catch(SAXException e)
			{
				// Server replies that report a deleted, locked or suspended user fire the matching
				// stop event and are not rethrown, so the parser result is still returned after
				// such an event.
				if(e.getMessage().equals("USER_NOT_EXIST"))
				{
					event.fireStopByDeleteUserEvent(resources
							.getMessage(e.getMessage()));
				}
				else if(e.getMessage().equals("USER_LOCKED"))
				{
					event.fireStopByLockUserEvent(resources
							.getMessage(e.getMessage()));
				}
				else if(e.getMessage().equals("USER_SUSPENDED"))
				{
					event.fireStopByUserSuspendedEvent(resources
							.getMessage(e.getMessage()));
				}
				else
				{
					// Any other parse error reaches the caller, where doMove and doUploadFile log
					// it.
					throw e;
				}
			}
			finally
			{
				reply.close();
			}

		} else
		{
			// A null reply from the request is reported as a missing host.
			throw new IOException("Host not found");
		}
		return parser.getResult();
	}
	/**
	 * Retrieve the fullpath object stored in server as of the previous job
	 */
	public BackupFileEntry getPreviousRemoteFileInfo(String sFullPath)
	throws IOException,ParserConfigurationException,SAXException
	{
		FileEntryParser			parser		= new FileEntryParser();
		ConfigurationFile		config		= jobContext.getConfiguration();
		String					host		= config.getHost();
		String					port		= config.getPort();
		// Same as getRemoteFileInfo except that the job name sent is previousJobTime, one second
		// before this job began.
		InputStream				reply		= new FileInfoRequest(host, port,
				backupSet.getId(),previousJobTime,jobState.getId(),
				jobContext,sFullPath).send();
		if(reply!=null)
		{
			try
			{
				reply = new ReplyInputStream(reply);
				parser.parse(reply);
			}
			catch(SAXException e)
			{
				if(e.getMessage().equals("USER_NOT_EXIST"))
				{
					event.fireStopByDeleteUserEvent(resources
							.getMessage(e.getMessage()));
				}
				else if(e.getMessage().equals("USER_LOCKED"))
				{
					event.fireStopByLockUserEvent(resources
							.getMessage(e.getMessage()));
				}
				else if(e.getMessage().equals("USER_SUSPENDED"))
				{
					event.fireStopByUserSuspendedEvent(resources
							.getMessage(e.getMessage()));
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				reply.close();
			}

		} else
		{
			throw new IOException("Host not found");
		}
		// doUploadFile reads this result only to replace the chain values of an entry written in
		// the same job, and ignores null.
		return parser.getResult();
	}
	/**
	 * Returns the Backup set.
	 *
	 * @return The backup set object.
	 */
	public BackupSetInfo getBackupSet()
	{
		return backupSet;
	}

	/**
	 * Returns the Job object.
	 *
	 * @return The Job object.
	 */
	public JobContext getJobContext()
	{
		return jobContext;
	}

	/**
	 * @return whether delta upload is allowed for this backup set
	 */
	public boolean isDeltaAllowed()
	{
		return deltaAllowed;
	}

	/** @return true / false */
	public boolean isOptionFlag()
	{
		return optionFlag;
	}

	/**
	 * Stops the currently running commandBackupSet if user has been deleted,
	 * locked or suspended.<br>
	 * <br>
	 */
	public void stopWithReason(int stopReason)
	{
		// The set leaves the activity console first and pending work is cancelled, then the
		// sleeper is opened so any wait ends before the completion events fire.
		ActivityConsole.remove(this.backupSet);
		taskManager.cancel();
		sleeper.open();
		stopped = true;
		this.stopReason = stopReason;
		event.fireNoMoreRequestEvent("");

		ObcRes.setLanguage(jobContext.getLanguage());

		// Any reason other than a locked or suspended user reports the deleted-user message.
		String sMsg = resources.getMessage("USER_NOT_EXIST");
		if(stopReason == StopReason.USER_LOCKED)
		{
			sMsg = resources.getMessage("USER_LOCKED");
		}
		else if(stopReason == StopReason.USER_SUSPENDED)
		{
			sMsg = resources.getMessage("USER_SUSPENDED");
		}
		event.fireCompletedEvent(sMsg);
		event.fireLogDebugEvent("End BackupJob " + backupJob);
		listenerRegistry.removeHandler(eventHandler);
		event.removeListener(eventListener);
		stopped = true;
		if (calendarTask != null)
			calendarTask.stop();
	}

	/**
	 * Notifies the currently running commandBackupSet that the client machine is
	 * about to shutdown or the client program is being terminated.<br>
	 * <br>
	 */
	public void interruptBySystem()
	{
		// Unlike the scheduler and user interruptions, a system interruption also cancels the task
		// manager.
		ActivityConsole.remove(this.backupSet);
		taskManager.cancel();
		setRunning(false);
		event.fireInterruptedBySystemEvent("");
	}

	/**
	 * Notifies the currently running commandBackupSet that the backup hour has
	 * been reached.<br>
	 * <br>
	 */
	public void interruptByScheduler()
	{
		ActivityConsole.remove(this.backupSet);
		// Only clears running and fires the event; the task manager, listeners and stop flag are
		// left as they are.
		setRunning(false);
		event.fireInterruptedBySchedulerEvent("");
	}

	/**
	 * Notifies the currently running commandBackupSet that it has been interrupted
	 * by user.<br>
	 * <br>
	 */
	public void interruptByUser()
	{
		ActivityConsole.remove(this.backupSet);
		setRunning(false);
		event.fireInterruptedByUserEvent("");
	}

	/**
	 * Checks whether a host path is selected for backup.
	 *
	 * @param fileName
	 *            The host path to check.
	 * @return True if it is selected.
	 */
	public boolean isSelected(String fileName)
	{
		// Paths not selected by the set's own rules are checked again against extraPaths when that
		// list is set.
		boolean isSelected = backupSet.isSelected(fileName);
		if(isSelected == false && extraPaths != null)
		{
			isSelected = backupSet.isSelected(fileName,extraPaths);
		}
		return isSelected;
	}

	/** Get list of drives to be mount by shadow copy */
	public ArrayList getMatchingDrives(String fileName)
	{
		// Each drive root is tested for a prefix match in either direction with fileName.
		ArrayList sd = new ArrayList();
		HashMap drives = new HashMap();
		String rd[] = DriveUtil.getRoots();
		for(int i = 0; i < rd.length; i++)
		{
			String root = DriveUtil.getRootPath(rd[i]);
			if(fileName.startsWith(root) || root.startsWith(fileName))
			{
				drives.put(root,"");
				// Only the first matching root is kept, so the list holds at most one drive.
				break;
			}
		}
		for(Iterator iter = drives.entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String) entry.getKey();
			int ptype = DriveUtil.getDriveType(key);
			if(ptype == 3)
			{
				// A root of drive type 3 contributes its first two characters; other drive types
				// add nothing.
				sd.add(key.substring(0,2));
			}
		}
		return sd;
	}

	// ------------------------------------------------------------

	public long getMinUpdateInterval()
	{
		int interval = backupSet.getMinUpdateIntervalMinutes();
		// The minutes are multiplied by 60 as an int, then by 1000 as a long, so 5 minutes gives
		// 300000 ms.
		return interval * 60 * 1000L;
	}

	/**
	 * Update backup set path and rules
	 */
	public void updateSettings(JobContext jobContext, BackupSetInfo backupSet)
	{
		// The job keeps clones of the new context and set, and the activity console is updated
		// from the passed set.
		this.jobContext = (JobContext) jobContext.clone();
		this.backupSet = (BackupSetInfo) backupSet.clone();
		idleBackup = ActivityConsole.update(backupSet, event);
	}

	/**
	 * Rounds the calendar down to the latest multiple of the given minute
	 * interval within the hour and clears seconds and milliseconds.
	 *
	 * @param	backupJobCount	The interval in minutes.
	 * @param	cal				A Calendar.
	 *
	 * @return	The adjusted <code>Calendar.getTimeInMillis()</code>
	 */
	private long roundToInterval(int backupJobCount, Calendar cal)
	{
		// The interval must be positive, because getIntervalMinutes only stops once its running
		// total reaches 60.
		int minutes = cal.get(Calendar.MINUTE);
		if(backupJobCount >= 60)
		{
			// An interval of 60 minutes or more rounds to the top of the hour, so 10:37 becomes
			// 10:00.
			cal.set(Calendar.MINUTE, 00);
		}
		else if (minutes != 00)
		{
			// With a 15-minute interval the boundaries are 15, 30, 45 and 60, and the search runs
			// from the largest down. Minute 37 becomes 30, while minute 7 matches no boundary and
			// falls back to 0.
			int minuteNew = 00;
			ArrayList backupIntervalMinutes = getIntervalMinutes(backupJobCount);
			int backupSize = backupIntervalMinutes.size();
			int minutelimit = 0;
			// Round the minutes down to the latest interval boundary.
			for(int intcount = backupSize - 1; intcount >= 0; intcount--)
			{
				minutelimit = ((Integer) backupIntervalMinutes.get(intcount)).intValue();
				if(minutes >= minutelimit)
				{
					minuteNew = minutelimit;
					break;
				}
			}
			cal.set(Calendar.MINUTE, minuteNew);
		}
		// Seconds and milliseconds are always cleared, which also happens when the minute was
		// already 0.
		cal.set(Calendar.SECOND,00);
		cal.set(Calendar.MILLISECOND, 00);

		long outcome = cal.getTimeInMillis();

		return outcome;
	}

	/**
	 * Returns the list of minute values for the supplied interval.
	 * @param intBackupJobCount the interval in minutes
	 * @return the multiples of the interval up to the first one reaching 60.
	 */
	private static ArrayList getIntervalMinutes(int intBackupJobCount)
	{
		// The total grows by the interval until it reaches at least 60, so 25 gives 25, 50 and 75,
		// and 15 gives 15, 30, 45 and 60.
		ArrayList outcome = new ArrayList();

		int minutes = 0;

		while(minutes < 60)
		{
			minutes = minutes + intBackupJobCount;
			outcome.add(new Integer(minutes));
		}

		return(outcome);
	}

	public String getDateString()
	{
		// Uses the current clock, not the job time, so a log opened late in the day carries the
		// day it is created.
		Calendar cal = Calendar.getInstance();
		return DateFormatter.format(cal.getTime(), "yyyy-MM-dd");
	}

	/**
	 * Get drive root from the given path
	 * @param path the path
	 * @return the matching root, or the path itself
	 */
	public String getDriveRoot(String path)
	{
		// The first root that is a prefix of the path, or that the path is a prefix of, is
		// returned; with no match the path itself is returned.
		String[] pl = DriveUtil.getRoots();
		String root ="";
		for(int i=0;i<pl.length;i++)
		{
			root = DriveUtil.getRootPath(pl[i]);
			if(path.startsWith(root) || root.startsWith(path))
			{
				return root;
			}
		}
		return path;
	}

	public boolean isUserDeleted() {
		// Each of these compares the stop reason with one user state; doUpload treats any of the
		// three as a reason to do nothing.
		return stopReason == StopReason.USER_DELETED;
	}

	public boolean isUserLocked() {
		return stopReason == StopReason.USER_LOCKED;
	}

	public boolean isUserSuspended() {
		return stopReason == StopReason.USER_SUSPENDED;
	}

	private BackupFile buildFileInfo(FileEntryBase fiLocalRule, String sUploadName)
	{
		// The local entry is reduced to the string and number fields BackupFile takes, with T or F
		// marking a folder.
		String isDir = fiLocalRule.isDir() ? "T" : "F";
		long lLastModified = fiLocalRule.getLastModified();
		long lFileSize = fiLocalRule.getSize();
		String sLow = fiLocalRule.getFilePermission();
		long lPlatformFileSize = fiLocalRule.getActualFileSize();
		String sPathType;

		if(JobContext.SKIP_SHADOW_COPY)
		{
			// When shadow copy is skipped the path type is this fixed string rather than a drive
			// type.
			sPathType = "MAC_FORK_FILE";
		}
		else {	// map the shadow path back to its volume to find the path type
			// A path inside a shadow copy is mapped back to its original volume so the drive type
			// of the real drive is found; a null mapping falls back to the path as read.
			String sTargetPath = shadowCopy == null ? fiLocalRule.getPath() : shadowCopy.ShadowPathToVolume(fiLocalRule.getPath());
			sTargetPath = sTargetPath == null ? fiLocalRule.getPath() : sTargetPath;
			int pathType = getPathType(sTargetPath);
			// Path type 0, meaning no matching root, is stored as an empty string.
			sPathType = (pathType == 0) ? "" : Integer.toString(pathType);
		}

		event.fireLogDebugEvent("sUploadPath " + sUploadName
				+ " type " + fiLocalRule.getLinkType());

		BackupFile b = new BackupFile(isDir, "", sUploadName,
				Long.toString(lLastModified), -1L, "",
				false, "", lFileSize, lFileSize, "", -1, -1, "", "", "", "", "", "", "", sLow, sPathType,
				Long.toString(lPlatformFileSize), "", "", fiLocalRule.getPath());

		// drive roots carry no permission
		if(sUploadName.endsWith(":\\"))
		{
			b.setFilePermission("");
		}

		// The link type from the local entry decides whether the target fields below are filled.
		b.setFileSystemObjectType(fiLocalRule.getLinkType());

		if(b.isFileSystemObject())
		{
			// For file system objects the target's type, its path as stored in the object and its
			// canonical form resolved against the object's own location are recorded;
			// isTypeChanged compares these with the server entry.
			b.setFileSystemObjectTargetType(FileOps.getTargetType(fiLocalRule));

			String fileSystemObjectTargetPath = fiLocalRule.FileSystemObjectTargetPath();
			String fileSystemObjectTargetCanonicalPath = PathUtil.toCanonicalPath(fiLocalRule.getAbsolutePath(),fileSystemObjectTargetPath);

			b.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
			b.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
		}

		return b;
	}

	private void initPathTypes()
	{
		// Each root is stored with its drive type for getPathType, keyed by its root path.
		String[] physicalDrives = DriveUtil.getRoots();
		for(int i = 0; i < physicalDrives.length; i++)
		{
			String root = DriveUtil.getRootPath(physicalDrives[i]);
			int pType = DriveUtil.getDriveType(root);
			pathTypeMap.put(root,new Integer(pType));
		}
	}

	private int getPathType(String path)
	{
		// The first entry whose root is a prefix of the path, or the reverse, wins; HashMap
		// iteration order decides among several matches, and no match gives 0.
		for(Iterator iter = pathTypeMap.entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String root = (String) entry.getKey();
			int pType = ((Integer)entry.getValue()).intValue();
			if(path.startsWith(root) || root.startsWith(path))
			{
				return pType;
			}
		}
		return 0;
	}

	private void sendDeltaMergeRequest() throws IOException
	{
		// Only sets flagged for delta merge send the request; if the options do not enable delta
		// merge an info message is logged and nothing is sent.
		if(!backupSet.isDeltaMerge())
		{
			return;
		}
		if (!jobContext.getOptions().isDeltaMergeEnabled())
		{
			event.fireInfoEvent(resources.getMessage("BS_DELTA_MERGE_NOT_ENABLED"));
			return;
		}
		ConfigurationFile	config		= jobContext.getConfiguration();
		String				host		= config.getHost();
		String				port		= config.getPort();
		EncryptionSettings	encSet		= backupSet.getEncryptionSettings();
		InputStream			reply		= new DeltaMergeRequest(jobContext,
					host,port,backupSet.getId(),encSet.getKey()).send();
		try
		{
			reply = new ReplyInputStream(reply);
			BufferedReader r = new BufferedReader(new InputStreamReader(reply));

			try
			{
				String line = r.readLine();

				// A reply whose first line is exactly the OK element is silent; any other first
				// line is logged as a server error.
				if ("<Reply><OK/></Reply>".equals(line)) {
					return;	// No Need to log OK
				}
				else {
					event.fireLogErrorEvent(resources.getMessage("BS_LOG_SERVER_ERROR", line));
				}
			}
			finally
			{
				r.close();
			}
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			reply.close();
		}
	}

	public void updateFile(BackupFile b, boolean isEqualOrNext) throws FileTaskException
	{
		// type F,I,D
		String backupType = backupSet.getBackupType();
		boolean isUpload = false;
		boolean isDelta;
		boolean isFullUpload2 = jobContext.getOptions().isDeltaBlockEnabled();
		boolean isBlockLevel = backupSet.isBlockLevelEnabled();
		// isEqualOrNext is the isSameJob value from doUploadFile, so this branch handles an entry
		// already uploaded in this job.
		if(isEqualOrNext)
		{
			// A full backup file is uploaded again in full, with a working file only when block
			// level and delta blocks are both enabled.
			if(b.isFullBackupFile())
			{
				if(isBlockLevel && isFullUpload2)
				{
					isUpload = true;
				}
				isDelta = false;
			}
			else
			{
				// A delta entry stays a delta, keeping its incremental or differential kind.
				isUpload = true;
				isDelta = true;
				backupType = b.isIncDeltaFile() ? "I" : "D";
			}
		}
		else
		{
			// For an entry from an earlier job, a delta is chosen only for large block-level files
			// that already have deltas and are under the delta limit.
			boolean isDeltaAdv = jobContext.getOptions().isDeltaMergeEnabled();
			long largeFileSize = backupSet.getLargeFileSize();
			boolean isdeltaMode = backupSet.isDeltaMerge();
			long fileSize = b.getFileSize();
			boolean hasDeltaMade = b.getNumOfDeltaMade() > -1;
			boolean isLargeSize = fileSize >= largeFileSize && fileSize > 0;
			// With a maximum of 100 deltas, 100 made and delta merge off, the limit counts as
			// exceeded; a maximum of -1, or delta merge enabled both on the set and in the
			// options, means no limit.
			boolean isExceedNum = !((isdeltaMode && isDeltaAdv) || b.getNumOfDeltaMade() < backupSet.getMaxDeltaCount() || backupSet.getMaxDeltaCount() == -1);
			isUpload = isBlockLevel && isLargeSize;
			// A delta needs a working file, so isDelta can only be true when isUpload is.
			isDelta = isUpload && !isExceedNum && hasDeltaMade;

			// When a delta would be made but the options do not enable delta blocks, the file is
			// sent in full without a working file and the reason is logged locally and on the
			// server.
			if(isDelta && !isFullUpload2)
			{
				// delta disabled
				isDelta = false;
				isUpload = false;
				String isDeltaDone = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
				event.fireLogInfoEvent(isDeltaDone);
				event.fireLogServerInfoEvent(isDeltaDone);
			}
			else if(isBlockLevel && isLargeSize && isExceedNum)
			{
				Object inum[] =
				{
						b.getFullPath(),
						Integer.toString(backupSet.getMaxDeltaCount())
				};
				String isDeltaDone = resources.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA",inum);
				event.fireLogInfoEvent(isDeltaDone);
				event.fireLogServerInfoEvent(isDeltaDone);
			}
			else if(isBlockLevel && isLargeSize &&
					!hasDeltaMade)
			{
				Object inum[] =
				{
						b.getFullPath()
				};
				String isDeltaDone = resources.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM",inum);
				event.fireLogInfoEvent(isDeltaDone);
				event.fireLogServerInfoEvent(isDeltaDone);
			}
		}

		// The update is built on a clone so the entry passed in keeps its own operation and type.
		BackupFile updateBackupFile = (BackupFile) b.clone();
		updateBackupFile.setOperation(FileOperation.UPDATE_FILE);
		if(isUpload)
		{
			updateBackupFile.setWorkingFilePath(backupSet.getWorkingFile(updateBackupFile.getName(), false).getAbsolutePath());
		}
		// The task manager prepares the delta only for non-full backup types; a delta under a full
		// backup type keeps its type unchanged.
		if(isDelta)
		{
			if(!"F".equals(backupType))
			{
				taskManager.prepareDelta(updateBackupFile, backupType, isEqualOrNext);
			}
		}
		else
		{
			// full upload
			updateBackupFile.setType("F");
		}

		// The task gets an empty string as its fourth argument and this job as its owner.
		UpdateFileTask updateFileTask = new UpdateFileTask(taskManager,
				updateBackupFile, jobState, "",this
		);
		uploadTaskQueue.add(updateFileTask, "[UpdateFileTask]" + updateBackupFile.getFullPath());
	}

	/** Checks the content changes between the local and the remote file entry by
	 * comparing the last modified date and the size. Plain folders never count as changed.
	 *
	 * @param backupFileEntryLocal The local file entry.
	 * @param backupFileEntryRemote The remote file entry.
	 * @return true if the content has changed
	 */
	private boolean isContentChanged(BackupFileEntry backupFileEntryLocal, BackupFileEntry backupFileEntryRemote)
	{
		// A plain folder never counts as changed, while a folder that is a file system object is
		// compared like a file.
		if(backupFileEntryLocal.isDir() && !backupFileEntryLocal.isFileSystemObject())
			return false;

		long lFiRemoteLastModified = Long.parseLong(backupFileEntryLocal.getLastModified());
		long lFiLocalLastModified = Long.parseLong(backupFileEntryRemote.getLastModified());
		// The two variable names are swapped, but the test is symmetric: a different modification
		// time or a different actual original size string counts as changed.
		boolean	isFileChanged 	= (lFiRemoteLastModified != lFiLocalLastModified)
				|| !(backupFileEntryRemote.getActualOrgFileSize().equals(backupFileEntryLocal.getActualOrgFileSize()));

		return isFileChanged;
	}

	private boolean isTypeChanged(BackupFileEntry backupFileEntryLocal, BackupFileEntry backupFileEntryRemote)
	{
		// When the server entry records a file system object type other than -1, any difference in
		// type, target path or target type counts as a change.
		if (backupFileEntryRemote.getFileSystemObjectType() != -1)
			return (backupFileEntryLocal.getFileSystemObjectType() != backupFileEntryRemote.getFileSystemObjectType())
				|| (!(backupFileEntryLocal.getFileSystemObjectTargetPath().equals(backupFileEntryRemote.getFileSystemObjectTargetPath())))
				|| (backupFileEntryLocal.getFileSystemObjectTargetType() != backupFileEntryRemote.getFileSystemObjectTargetType());

		// Otherwise a server folder matches a local entry of object type 0 and a server file
		// matches object type 2; every other combination counts as a type change.
		if (backupFileEntryRemote.isDir() && backupFileEntryLocal.getFileSystemObjectType() == 0)
			return false;

		if (backupFileEntryRemote.isFile() && backupFileEntryLocal.getFileSystemObjectType() == 2)
			return false;

		return true;
	}

	public boolean replaceFile(BackupFile fiLocal, BackupFileEntry fiRemote)
	{
		// clear ahead
		BackupFile deleteFileRemote = new BackupFile(fiRemote);
		// The old server entry is deleted first, so the delete task is queued ahead of the upload
		// that replaces it.
		deleteFileRemote.setOperation(FileOperation.DELETE);

		DeleteFileTask deleteT = new DeleteFileTask(taskManager,
				deleteFileRemote, jobState
		);
		// The new upload goes through doUpload, so the user state, skip and pending checks run
		// again and their result becomes this method's result.
		uploadTaskQueue.add(deleteT, "[DeleteFileTask]" + deleteFileRemote.getFullPath());

		// upload as usual
		return doUpload(new UploadTask(fiLocal.getFullPath(), "", (byte) 1));
	}

	private void deleteFile(BackupFile remoteFile)
	{
		// if remotefile is directory, list and delete its children first
		if(remoteFile.isDir())
		{
			// Children are queued for deletion before the folder's own delete, so contents come
			// before their folder in the queue.
			remoteFile.setOperation(FileOperation.DELETE);
			try
			{
				// Children are listed from the server as of the current job, and each is deleted
				// recursively with the same rules.
				List children = listChildren(remoteFile);

				for(Iterator i = children.iterator(); i.hasNext();)
				{
					FileEntry child = (FileEntry) i.next();

					deleteFile(new BackupFile(child));
				}
			}
			catch(Exception e)
			{
				// If listing fails the error is only printed, and the folder's own delete is still
				// queued.
				e.printStackTrace();
			}
		}
		else if(remoteFile.isFile())
		{
			remoteFile.setOperation(FileOperation.DELETE_FILE);
		}

		// An entry that is neither a folder nor a file is queued with the operation it already
		// had.
		DeleteFileTask deleteT = new DeleteFileTask(taskManager,remoteFile, jobState);

		uploadTaskQueue.add(deleteT, "[DeleteFileTask]" + remoteFile.getFullPath());
	}

	private List listChildren(BackupFileEntry remoteFile) throws BackupException
	{
		// Asks the server for the children of the entry under this set and the current backupJob.
		ChildListRequest req = new ChildListRequest(jobContext);

		List children = new ArrayList();

		req.requestChildren(jobContext,children,remoteFile.getFullPath(),null,backupSet.getId(),backupJob
				,0,-1,"ALL",null,"ALL"
		);

		FileEntry parent = new FileEntry(remoteFile);

		for(Iterator i = children.iterator(); i.hasNext();)
		{
			FileEntry child = (FileEntry) i.next();

			// Each child is linked to a FileEntry for the parent, so a child entry knows the
			// folder it came from.
			child.setParentRestoreFile(parent);
		}

		return children;
	}

	private boolean isPermissionEqual(BackupFileEntry backupFileEntryLocal, BackupFileEntry backupFileEntryRemote)
	{
		// In lenient mode, everything up to and including SD= is dropped from each permission
		// string; if the local remainder is empty the permissions count as equal, otherwise the
		// full strings must match.
		if (LENIENT_PERMISSION_CHECK)
		{
			String permLocal = backupFileEntryLocal.getFilePermission();
			String permRemote = backupFileEntryRemote.getFilePermission();

			CoreSettings.trace("BackupSetChangeFile", "isEqualPermission",
					permLocal + " and " + permRemote);

			String attr = "ATTR=";
			String sd = "SD=";

			int attrIndex = permLocal.indexOf(attr) + attr.length();
			int sdIndex = permLocal.indexOf(sd);
			if(attrIndex < 0 || sdIndex < 0) {
				return backupFileEntryRemote.getFilePermission().equals(backupFileEntryLocal.getFilePermission());
			}
			// attrLocal holds only the text after SD= despite its name; a string without SD= takes
			// the full comparison above.
			String attrLocal = permLocal.substring(sdIndex + sd.length());

			attrIndex = permRemote.indexOf(attr) + attr.length();
			sdIndex = permRemote.indexOf(sd);
			if(attrIndex < 0 || sdIndex < 0) {
				return backupFileEntryRemote.getFilePermission().equals(backupFileEntryLocal.getFilePermission());
			}
			// The remote remainder is computed but only the local one decides the lenient case.
			String attrRemote = permRemote.substring(sdIndex + sd.length());

			// an empty local security descriptor counts as equal
			if("".equals(attrLocal))
				return true;
			else
				return backupFileEntryRemote.getFilePermission().equals(backupFileEntryLocal.getFilePermission());
		}
		else
		{
			CoreSettings.trace("BackupSetChangeFile", "isEqualPermission"," fiRemoteChild.getFilePermission(): "
					+backupFileEntryRemote.getFilePermission()+" fiLocalChild.getFilePermission(): "
					+backupFileEntryLocal.getFilePermission());

			// Outside lenient mode the full permission strings must be identical.
			return backupFileEntryRemote.getFilePermission().equals(backupFileEntryLocal.getFilePermission());
		}
	}

	private synchronized boolean hasPendingTask(UploadTask uploadTask)
	{
		//check source under queue.
		for(QueuedTask queued : (List<QueuedTask>) uploadTaskQueue.getTasks())
		{
			// Every queued task is cast to PathTask, so only path tasks may be placed in
			// uploadTaskQueue; a match on either the source or the upload path counts.
			PathTask task = (PathTask) queued;
			if(task.getPath().equals(uploadTask.getFromPath()))
			{
				return true;
			}
			else if(task.getPath().equals(uploadTask.getUploadPath()))
			{

				return true;
			}
		}
		return false;
	}

	// Accessors used by the job thread, listener and event handler classes.

	static boolean isStopped(UploadCdpJob job)
	{
		// These static accessors let the job thread, listener and event handler classes reach
		// private state without widening field visibility.
		return job.stopped;
	}

	static long roundOf(UploadCdpJob job, int backupJobCount, Calendar cal)
	{
		return job.roundToInterval(backupJobCount, cal);
	}

	static long getJobTimeMillis(UploadCdpJob job)
	{
		return job.jobTimeMillis;
	}

	static boolean rolloverIfNewDay(UploadCdpJob job, long timeMillis)
	{
		return job.rolloverIfNewDay(timeMillis);
	}

	static long setJobTimeMillis(UploadCdpJob job, long jobTimeMillis)
	{
		// Each setter returns the value it stored so it can be used inside an expression.
		job.jobTimeMillis = jobTimeMillis;
		return jobTimeMillis;
	}

	static String setPreviousJobTime(UploadCdpJob job, String previousJobTime)
	{
		job.previousJobTime = previousJobTime;
		return previousJobTime;
	}

	static String setBackupJob(UploadCdpJob job, String backupJob)
	{
		job.backupJob = backupJob;
		return backupJob;
	}

	static String setBackupJobPath(UploadCdpJob job, String backupJobPath)
	{
		job.backupJobPath = backupJobPath;
		return backupJobPath;
	}

	static String getBackupSetPath(UploadCdpJob job)
	{
		return job.backupSetPath;
	}

	static UploadBase getTaskManager(UploadCdpJob job)
	{
		return job.taskManager;
	}

	static void sendStartRequest(UploadCdpJob job)
	{
		job.sendStartRequest();
	}

	static String getBackupJob(UploadCdpJob job)
	{
		return job.backupJob;
	}

	static BackupSetEvent getEvent(UploadCdpJob job)
	{
		return job.event;
	}

	static Gate getSleeper(UploadCdpJob job)
	{
		return job.sleeper;
	}

	static DailyBackupLog getCalendarTask(UploadCdpJob job)
	{
		return job.calendarTask;
	}

	static boolean setStopped(UploadCdpJob job, boolean stopped)
	{
		job.stopped = stopped;
		return stopped;
	}

	static boolean setDispatcherNeedsRestart(UploadCdpJob job, boolean dispatcherNeedsRestart)
	{
		// The next upload call restarts the dispatcher, and until then doUploadFile reports its
		// fall-through cases as needing a retry.
		job.dispatcherNeedsRestart = dispatcherNeedsRestart;
		return dispatcherNeedsRestart;
	}

	static ObcRes getResources(UploadCdpJob job)
	{
		return job.resources;
	}

	static int setStopReason(UploadCdpJob job, int stopReason)
	{
		// A user-state reason set here makes later doUpload calls return true without doing any
		// work.
		job.stopReason = stopReason;
		return stopReason;
	}
}
