/*
 * Uploads the data of one backup file to the server in size-limited block requests, or writes it
 * through a local-copy upload handler, and reports progress and status through backup events as it
 * goes. A subclass calls uploadFile or sendChecksumFile or sendDeltaFile, which go to
 * uploadWithRetry, which calls sendFile. sendFile fills a 64 KiB buffer from a ByteCounter stream,
 * packs the bytes into FileBlocks on the shared blockRequest, and flushes them through
 * sendBackupBlock; processReply turns the server's first reply line into a return or an exception.
 * The local-copy methods end in uploadToLocal, which hands the stream to uploadHandler. The
 * volatile stopped flag, the reused blockRequest and the lastBytesSent/lastDeltaBytes progress
 * baselines are shared by all these steps, and for the MAPI type each path first saves the message
 * to a temporary file that it deletes in a finally block.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.StatusInfo;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.event.UploadStatusInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupEventSource;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ByteCounter;
import com.ixdaria.encryptedio.CryptoException;
import com.ixdaria.encryptedio.DeltaOptions;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.KeyException;
import com.ixdaria.encryptedio.PlainByteCounter;
import com.ixdaria.encryptedio.Reply;
import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.rpc.BackupBlock;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.MessageInfo;
import com.ixdaria.obc.core.bset.rpc.MessageWrapper;
import com.ixdaria.obc.core.bset.rpc.UploadStats;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract class for Backup task.
 */
public abstract class BackupRequestTask
	implements ConflictAwareTask, BackupEventSource
{
	protected static final Object lock = new Object();

	/**
	 * Read once, when the class is initialised; it is null when the property is not set.
	 */
	public static final String schedulerProperty = System.getProperty("com.ixdaria.obcs.sch.scheduler");

	/**
	 * True when the property is "T" in either case, for example "t", or when AppConfig reports
	 * scheduler mode. "T".equalsIgnoreCase(null) is false, so an unset property only depends on
	 * AppConfig. The value is fixed at class load, so changing the property later has no effect.
	 */
	public static final boolean schedulerEnabled = "T".equalsIgnoreCase(BackupRequestTask.schedulerProperty) || AppConfig.isSchedulerMode();	

	// Resource keys of the backup status messages; each process key is followed by its error key
	private static final String[] backupStatusKeys = {"BS_NEW_FILE_PROCESS",
		"BS_PROCESS_NEW_FILE_ERROR",
		"BS_NEW_DIR_PROCESS",
		"BS_PROCESS_NEW_DIR_ERROR",
		"BS_UPDATED_FILE_PROCESS",
		"BS_PROCESS_UPDATED_FILE_ERROR",
		"BS_DELETED_FILE_PROCESS",
		"BS_PROCESS_DELETED_FILE_ERROR",
		"BS_NEW_LINK_FILE_PROCESS",
		"BS_PROCESS_NEW_LINK_FILE_ERROR",
		"BS_UPDATE_LINK_FILE_PROCESS",
		"BS_PROCESS_UPDATE_LINK_FILE_ERROR",
		"BS_DELETE_LINK_FILE_PROCESS",
		"BS_PROCESS_DELETE_LINK_FILE_ERROR",
		"BS_COPY_EXIST_FILE_PROCESS",
		"BS_PROCESS_COPY_EXIST_FILE_ERROR",
		"BS_MOVED_FILE_PROCESS",
		"BS_PROCESS_MOVED_FILE_ERROR",
		"BS_UPDATED_PERMISSION_PROCESS",
		"BS_PROCESS_UPDATED_PERMISSION_ERROR",
	};

	// Indexes into the status keys
	protected int statusCode = 0;

	/**
	 * Each index is even and points at a process key; the matching error key is the next index.
	 * For example getStatusKey(statusCode2) gives "BS_NEW_DIR_PROCESS" and index 3 gives
	 * "BS_PROCESS_NEW_DIR_ERROR", while statusCode10 = 18 gives "BS_UPDATED_PERMISSION_PROCESS".
	 */
	protected int statusCode2 = 2;

	protected int statusCode3 = 4;

	protected int statusCode4 = 6;

	protected int statusCode5 = 8;

	protected int statusCode6 = 10;

	protected int statusCode7 = 12;

	protected int statusCode8 = 14;

	protected int statusCode9 = 16;

	protected int statusCode10 = 18;

	// Parameter types of the block request constructor
	protected static final Class[] constructorParamTypes =
	{
		BackupRequestTask.stringClass == null ? (BackupRequestTask.stringClass = loadClass("java.lang.String")) : BackupRequestTask.stringClass,
		BackupRequestTask.stringClass == null ? (BackupRequestTask.stringClass = loadClass("java.lang.String")) : BackupRequestTask.stringClass,
		BackupRequestTask.stringClass == null ? (BackupRequestTask.stringClass = loadClass("java.lang.String")) : BackupRequestTask.stringClass,
		BackupRequestTask.stringClass == null ? (BackupRequestTask.stringClass = loadClass("java.lang.String")) : BackupRequestTask.stringClass,
		int.class,
		BackupRequestTask.connectionClass == null ? (BackupRequestTask.connectionClass = loadClass("com.ixdaria.obc.core.BackupContext")) : BackupRequestTask.connectionClass
	};

	/**
	 * Contains backup event listener
	 */
	protected BackupEventListener eventListener = new RefreshListener(this);

	/**
	 * Resources bundle
	 */
	protected final ObcRes resources = com.ixdaria.obc.core.BackupContext.getResources();

	/**
	 * Task cancelation flag
	 */
	protected volatile boolean stopped = false;

	/**
	 * Sequence generator
	 */
	protected BackupDestination sequenceGenerator;

	private FileTaskException pendingReply = null;

	/**
	 * Holds the backup set name. Together with serverHost, loginName, backupJobId and
	 * serverConnection it is the same data that createRequest passes to a block request
	 * constructor.
	 */
	protected final String sessionUser;

	protected final String serverHost;

	protected final String loginName;

	/**
	 * Stamped on every FileEntry and FileBlock this task builds, both as the job and as the
	 * full-backup job.
	 */
	protected final String backupJobId;

	/**
	 * Supplies the read option for the plain streams that sendFile opens for checksum files and
	 * for data sent with dataTooLarge.
	 */
	protected final com.ixdaria.obc.core.BackupContext serverConnection;
	
	/**
	 * The construction time in milliseconds as a decimal string. It prefixes the names of
	 * temporary MAPI message copies: a sessionId of "12345" and sequence number 31 give
	 * "123451f_upload".
	 */
	private String sessionId = Long.toString(System.currentTimeMillis());

	protected RequestGenerator context;

	private int pendingCount = 0;

	/**
	 * The task's own file entry. sendChecksumFile and the MAPI branches change its type and size,
	 * and progress calls identify the file by it.
	 */
	protected BackupFile currentFile;

	/**
	 * Request that carries the file blocks to the server.
	 */
	protected BackupBlock blockRequest;

	/**
	 * Receives every log, progress, upload, quota and stop event raised by this class.
	 */
	protected BackupSetEvent backupEvents;
	/**
	 * contains backup set configuration
	 */
	protected BackupSet backupSetConfig;

	/**
	 * The byte capacity of one block request. sendFile flushes the current block once the buffered
	 * data would reach this capacity minus what the request already holds.
	 */
	protected long totalBytes;

	/**
	 * Waited on between retry attempts, with the current back-off as the timeout.
	 */
	protected SignalGate sleeper = new SignalGate();

	/**
	 * Progress and totals tracker. Data paths add progress as blocks go out, retries revert it,
	 * and every successful path marks the file completed on it.
	 */
	protected ProgressTracker statUpdater;
	/**
	 * Needed only for the MAPI backup type; every MAPI branch throws BackupAbortException when it
	 * is null.
	 */
	protected com.ixdaria.afc.microsoft.MAPIExMessageBackupManager mapiBackupManager;

	/**
	 * Writes local-copy data. cancel() also cancels it so that a running local upload stops.
	 */
	protected VirtualMachineFile uploadHandler;

	/**
	 * Stream position already reported to statUpdater for the current attempt. sendFile resets it
	 * to 0, each flush adds the difference since the last flush, and uploadWithRetry passes it to
	 * revertProgress when an attempt fails.
	 */
	private long lastBytesSent = 0;
	/**
	 * Same as lastBytesSent but for the stream's getBytesRead count. The two are always updated
	 * together.
	 */
	private long lastDeltaBytes = 0;
	/**
	 * The file's full path captured at construction; getName2 returns it.
	 */
	private String fullPath;

	/**
	 * Passed unchanged to every openUploadStream and openUploadStreamWithChecksum call.
	 */
	private VmHost transferOptions = null;
	// Construction synchronization object
	private static final Object constructorLock = new Object();

	/**
	 * Creates a task for the given file.
	 */
	protected BackupRequestTask(RequestGenerator context,
		BackupFile newFile,
		BackupBlock request,
		BackupDestination sequenceGenerator,
		VirtualMachineFile uploadHandler,
		com.ixdaria.afc.microsoft.MAPIExMessageBackupManager mapiBackupManager,
		VmHost transferOptions) {
		this.context = context;
		// The task keeps a clone of the BackupFile, not the caller's object; later setType and
		// setFileSize calls act on the clone.
		currentFile = (BackupFile) newFile.clone();
		sessionUser = context.getBackupSetName();
		this.serverHost = context.getHost();
		this.loginName = context.getAccount();
		this.backupJobId = context.getJobId();
		this.serverConnection = context.getBackupSetContext();
		this.backupEvents = context.getBackupEvent();
		this.backupSetConfig = context.getBackupJob();
		// Every flush threshold in sendFile is measured against this maximum request size.
		this.totalBytes = this.backupSetConfig.getMaxRequestSize();
		this.statUpdater = context.getStatistics();
		this.blockRequest = request;
		// The request carries the file path before any block is added. It is set once here and
		// kept across all sends of this task.
		this.blockRequest.set("PATH", newFile.getFullPath());
		this.sequenceGenerator = sequenceGenerator;
		this.uploadHandler = uploadHandler;
		this.mapiBackupManager = mapiBackupManager;
		this.transferOptions = transferOptions;
		this.fullPath = newFile.getFullPath();
	}

	/**
	 * Returns the resource key of a backup status.
	 */
	public static String getStatusKey(int type)
	{
		// Valid types are 0 to 19. Any other value throws ArrayIndexOutOfBoundsException.
		return backupStatusKeys[type];
	}

	/**
	 * The text of a message key, with its values filled in.
	 */
	protected static String getMessage(String key, Object... values)
	{
		// Resolves the resources on each call, so it can be used from static code where the
		// instance field is not available.
		return com.ixdaria.obc.core.BackupContext.getResources().getMessage(key, values);
	}

	/**
	 * This task conflicts with no other task.
	 */
	public boolean conflictsWith(ManagedTask task) {
		// Returning false means this task never holds up another managed task, or is held up by
		// one, on conflict grounds.
		return false;
	}

	/**
	 * Cancels this task.
	 */
	public void cancel() {
		// Setting the volatile flag first lets the read and retry loops on other threads see the
		// stop at their next check.
		stopped = true;
		if (uploadHandler != null) {
			// A local-copy upload blocks inside the handler, so the handler is cancelled as well
			// as the flag being set.
			this.uploadHandler.cancel();
		}
	}

	/**
	 * Creates a new block request through its six-argument constructor.
	 */
	protected static final BackupBlock createRequest(RequestGenerator context, Class type)
	throws BackupAbortException
	{
		String sessionUser = context.getBackupSetName();
		String serverHost = context.getHost();
		String loginName = context.getAccount();
		String backupJobId = context.getJobId();
		com.ixdaria.obc.core.BackupContext serverConnection = context.getBackupSetContext();

		try {
			// new Integer(0) is the boxed value for the constructor's int parameter; reflection
			// unboxes it.
			Object[] params = {
				sessionUser,
				serverHost,
				loginName,
				backupJobId,
				new Integer(0),
				context.getBackupSetContext()
			};
			// Requires a public constructor of exactly (String, String, String, String, int,
			// BackupContext). Otherwise NoSuchMethodException is raised and turned into
			// BackupAbortException below.
			Constructor c = type.getConstructor(constructorParamTypes);

			// Construction is serialized across threads
			BackupBlock ret = null;

			// All callers of createRequest share the static constructorLock, so block requests
			// built here are constructed one at a time.
			synchronized (constructorLock) {
				ret = (BackupBlock) c.newInstance(params);
			}

			return ret;
		}
		catch (NoSuchMethodException ex) {
			// Each reflective failure becomes BackupAbortException with the original attached as
			// the cause; all four messages carry the same "[BackupRequestTask.init]" tag.
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected NoSuchMethodException", ex);
		}
		catch (InstantiationException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected InstantiationException", ex);
		}
		catch (IllegalAccessException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected IllegalAccessException", ex);
		}
		catch (InvocationTargetException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected InvocationTargetException", ex);
		}
	}

	/**
	 * Creates a new block request through its seven-argument constructor.
	 */
	protected static final BackupBlock createRequestWithDefaults(RequestGenerator context, Class t)
	throws BackupAbortException
	{
		String sessionUser = context.getBackupSetName();
		String serverHost = context.getHost();
		String loginName = context.getAccount();
		String backupJobId = context.getJobId();
		com.ixdaria.obc.core.BackupContext serverConnection = context.getBackupSetContext();

		try {
			// Seven parameter types: four Strings, an int, one more String and the BackupContext.
			// They share the same cached Class objects as constructorParamTypes.
			Class[] paramTypes =
			{
				stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
				stringClass == null ? (stringClass =  loadClass("java.lang.String")) : stringClass,
				stringClass == null ? (stringClass =  loadClass("java.lang.String")) : stringClass,
				stringClass == null ? (stringClass =  loadClass("java.lang.String")) : stringClass,
				int.class,
				stringClass == null ? (stringClass =  loadClass("java.lang.String")) : stringClass,
				connectionClass == null ? (connectionClass = loadClass("com.ixdaria.obc.core.BackupContext")) : connectionClass
			};
			// The extra String argument is passed as "".
			Object[] params = {
				sessionUser,
				serverHost,
				loginName,
				backupJobId,
				new Integer(0),
				"",
				context.getBackupSetContext()
			};
			Constructor c = t.getConstructor(paramTypes);
			return (BackupBlock) c.newInstance(params);
		}
		catch (NoSuchMethodException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected NoSuchMethodException", ex);
		}
		catch (InstantiationException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected InstantiationException", ex);
		}
		catch (IllegalAccessException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected IllegalAccessException", ex);
		}
		catch (InvocationTargetException ex) {
			throw new BackupAbortException("[BackupRequestTask.init] Unexpected InvocationTargetException", ex);
		}
	}

	/**
	 * Return the full path of the file for Display Purpose.
	 */
	protected String getFullDisplayPath(BackupFile file) {
		// Gives the same result as getDisplayFullPath. Non-MAPI sets get the plain full path. For
		// MAPI, a directory's path goes through getDisplayPath alone and a message's path goes
		// with its mail subject.
		String fullPath = "";
		
		// A null set type is not equal to the literal, so it takes the non-MAPI branch.
		if (!"Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getType()))
		{
			fullPath = file.getFullPath();
		}
		else
		{
			String folder;

			if (file.isDir())
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getFullPath());
			}
			else
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getFullPath(), file.getExMailSubject());
			}
			fullPath = folder;
		}
		
		return fullPath;
	}

	/**
	 * Return the relative path of the file for Display Purpose.
	 */
	protected String getRelativeDisplayPath(BackupFile file)
	{
		String fileName = "";

		// Works like getFullDisplayPath but starts from the relative path, so the MAPI display
		// path is relative too.
		if (!"Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getType()))
		{
			fileName = file.getRelativePath();
		}
		else
		{
			String folder;
			if (file.isDir())
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getRelativePath());
			}
			else
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getRelativePath(), file.getExMailSubject());
			}
			fileName = folder;
		}
		return fileName;
	}

	/**
	 * Return the full path of the file for Display Purpose.
	 */
	protected String getDisplayFullPath(BackupFile file)
	{
		String fullPath = "";
		
		if (!"Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getType()))
		{
			fullPath = file.getFullPath();
		}
		else
		{
			String folder;
			if (file.isDir())
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getFullPath());
			}
			else
			{
				folder = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(file.getFullPath(), file.getExMailSubject());
			}
			fullPath = folder;
		}
		return fullPath;
	}

	/**
	 * Every status and info string built in this class passes through this method before it is
	 * fired. The identity result here can be replaced by a subclass override.
	 */
	protected String toDisplayString(String msg)
	{
		return msg;
	}

	/**
	 * Generates the checksum file of a file and writes it locally.
	 * @param filePath The file path
	 * @param checksumPath The path whose parent is the MAPI session path
	 * @param fileSize The file length
	 * @param mapiId Only used for MAPI.
	 * @param checksumDestFile The destination of checksum file
	 * @param logMessage Source of the info log entries
	 * @param displayMessage Message to show on display
	 * @param isLocalCopy whether this backup is a local copy
	 * @throws IOException
	 */
	protected void generateChecksumFile(String filePath,
		String checksumPath,
		long fileSize,
		String mapiId,
		File checksumDestFile,
		String logMessage,
		String displayMessage,
		boolean isLocalCopy)
	throws MSExMessageExpt,
	CryptoException,
	KeyException,
	BackupAbortException,
	IOException,
	InterruptedException,
	InvalidKeyException,
	NoSuchAlgorithmException
	{
		// The status is the GENERATE_CHECKSUM text wrapped by BS_GENERAL_MSG_WITH_SYMBOL. The info
		// string joins that status with displayMessage.
		String status = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("GENERATE_CHECKSUM"));
		String tempInfoString = resources.getMessage("BS_GENERAL_MSG", status, displayMessage);

		if (isLocalCopy)
		{
			// For a local copy, the BS_LOCAL_COPY text is placed in front of both the status and
			// the info string.
			status = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), status);
			tempInfoString = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), tempInfoString);
		}

		String displayStatus = toDisplayString(status);
		String displayInfo = toDisplayString(tempInfoString);

		LogBackupEvent event1 = new LogBackupEvent();
		event1.message = displayStatus;
		event1.file = displayMessage;
		// A progress of -1 marks a status-only event that has no percentage.
		event1.progress = -1;
		this.backupEvents.fireLogBackupEvent(event1);
		this.backupEvents.fireLogInfoEvent(new MessageEvent(logMessage, displayInfo));
		this.backupEvents.fireLogServerInfoEvent(displayInfo);

		boolean isCompress = this.backupSetConfig.isCompressEnabled();
		int deltaValue = this.backupSetConfig.getDeltaSetting();
		// The delta block length depends on both the configured delta setting and the file length
		// passed in.
		int blockLength = new DeltaOptions(deltaValue).blockSizeForLength(fileSize);
		
		
		File f = checksumDestFile.getParentFile();
        if (f != null && !f.exists())
        {
               // Failure is reported only if mkdirs fails and the directory still does not exist,
               // so a directory created elsewhere between the two checks is not treated as an
               // error.
               if (!FileOps.mkdirs(f, true) && !FileOps.exists(f))
               {
                   String errorString = resources.getMessage("DELTA_CHK_ERROR", f);
                   this.backupEvents.fireLogErrorEvent(errorString);
                   throw new IOException(errorString);
               }
        }

        
		File tmpFileCopy = null;
		byte[] b = new byte[65536];
		// The checksum file is opened before the try, so it is created or truncated even if the
		// MAPI steps below throw; the finally block closes it.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(checksumDestFile), 65536);
		DataOutputStream out = new DataOutputStream(bos);

		try
		{
			// For MAPI, the message is first saved as a file under tempDir/id, and that copy
			// replaces filePath and fileSize for reading.
			if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSetConfig.getType()))
			{
				File mapiDir = new File(this.backupSetConfig.getTempDir() + File.separator + this.backupSetConfig.getId());
	
				if (!mapiDir.exists())
				{
					FileOps.mkdirs(mapiDir, true);
				}
	
				if (this.mapiBackupManager == null) {
					throw new BackupAbortException("MAPIExMessageBackupManager is not created");
				}
	
				File checksumFile = new File(checksumPath);
				String sessionPath = checksumFile.getParent();
				String mapiDirStr = mapiDir.getAbsolutePath();
				// The name is sessionId plus the generator's sequence number in hex plus
				// "_upload". This gives each saved copy a separate file in the shared temporary
				// directory.
				String uploadFileStr = sessionId + Integer.toHexString(this.sequenceGenerator.getSequenceNumber()) + "_upload";
	
				filePath = this.mapiBackupManager.saveToMessage(sessionPath, mapiId, mapiDirStr, uploadFileStr);
	
				tmpFileCopy = new File(filePath);
	
				fileSize = tmpFileCopy.length();
			}
			// The bytes read into b are not used. The loop below only pulls the whole source
			// through this stream, which was given out as its checksum destination.
			ByteCounter byteCounterInputStream = this.backupSetConfig.openUploadStreamWithChecksum(filePath, fileSize, out, blockLength, isCompress, false, transferOptions);

			try {
				do {
					// At end of stream, the "complete" status and info are fired once and the loop
					// ends.
					if (byteCounterInputStream.read(b) == -1)
					{
						tempInfoString = resources.getMessage("BS_GENERAL_MSG", displayInfo, resources.getMessage("BS_COMPLETE"));
						status = resources.getMessage("BS_GENERAL_MSG", displayStatus, resources.getMessage("BS_COMPLETE"));
						LogBackupEvent event = new LogBackupEvent();
						event.message = status;
						event.file = displayMessage;
						event.progress = -1;
						this.backupEvents.fireLogBackupEvent(event);
						this.backupEvents.fireLogInfoEvent(new MessageEvent(logMessage, tempInfoString));
						this.backupEvents.fireLogServerInfoEvent(tempInfoString);	
						break;
					}
	
					// Progress above 100 is clamped, so a reading of 104 is reported as 100.
					int percent = byteCounterInputStream.getProgress();
					if(percent > 100)
					{
						percent = 100;
					}
					LogBackupEvent event = new LogBackupEvent();
					event.message = displayStatus;
					event.file = displayMessage;
					event.progress = percent;
					this.backupEvents.fireLogBackupEvent(event);
				}
				while (!this.stopped);
			}
			finally {
				// The stream is closed even when the loop ends early because stopped was set. In
				// that case no completion event is fired.
				byteCounterInputStream.close();
			}
		}
		finally
		{
			if(out != null)
				out.close();

			// The temporary MAPI copy is removed whether the generation succeeded or failed.
			if (tmpFileCopy != null && FileOps.exists(tmpFileCopy))
			{
				FileOps.delete(tmpFileCopy);
			}
		}
	}

	/**
	 * Returns the display name of a special file type.
	 */
	public static String getSpecialFileTypeName(byte fileType)
	{
		ObcRes r = com.ixdaria.obc.core.BackupContext.getResources();

		// Byte codes 17, 18, 50 and 33 give the symbolic link text, 16 gives the junction point
		// text, and 49 and 34 give the named pipe text. Any other code, such as 0, gives "".
		if (fileType == 17
		|| fileType == 18
		|| fileType == 50
		|| fileType == 33)
			{
				return r.getMessage("SYMBOLIC_LINK");
			}
		else if (fileType == 16)
			{
				return r.getMessage("JUNCTION_POINT");
			}
		else if (fileType == 49
		|| fileType == 34)
			{
				return r.getMessage("NAMED_PIPE");
			}
		else
			{
				return "";
			}
	}

	/**
	 * Returns the file of this task.
	 */
	public BackupFile getCurrentFile()
	{
		return this.currentFile;
	}

	/**
	 * Returns the full path of the file of this task.
	 */
	public String getPath()
	{
		// Goes through getCurrentFile, so an override of that method also changes the path
		// reported here.
		return getCurrentFile().getFullPath();
	}

	/**
	 * Uploads the file for a local copy, writing the seed file when one is given.
	 */
	protected void backupFileToLocal(FileEntry currentFile,
		File seedFile,
		StatusInfo statInfoObj,
		String statuskey,
		boolean isLocalCopy)
	throws MSExMessageExpt,
	CryptoException,
	KeyException,
	BackupAbortException,
	IOException,
	InterruptedException,
	InvalidKeyException,
	NoSuchAlgorithmException
	{
		// Stays -1 when there is no seed file. The -1 is stored as the entry's delta block size.
		int blockSize = -1;
		boolean isCompress = this.backupSetConfig.isCompressEnabled();
		ByteCounter byteCounterInputStream = null;
		DataOutputStream out = null;
		File tmpFileCopy = null;

		try
		{
			// The source read is the task file's relative path, while the size comes from the
			// entry passed in. For MAPI, both are replaced by the saved message copy.
			String filename = this.currentFile.getRelativePath();
			long fileSize = currentFile.getFileSize();
			
			if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSetConfig.getType()))
			{
				File mapiDir = new File(this.backupSetConfig.getTempDir() + File.separator + this.backupSetConfig.getId());
				if (!mapiDir.exists())
				{
					FileOps.mkdirs(mapiDir, true);
				}
				if (this.mapiBackupManager == null) {
					throw new BackupAbortException("MAPIExMessageBackupManager is not created");
				}
				File currentFileFile = new File(currentFile.getFullPath());
				String sessionPath = currentFileFile.getParent();
				String mapiDirStr = mapiDir.getAbsolutePath();
				String uploadFileStr = sessionId + Integer.toHexString(this.sequenceGenerator.getSequenceNumber()) + "_upload";
				filename = this.mapiBackupManager.saveToMessage(sessionPath, currentFile.getExMailId(), mapiDirStr, uploadFileStr);
				// countFile is called with false before the size change and with true after it.
				// The tracker sees the file under its old size and then under the copy's new size.
				this.statUpdater.countFile(this.currentFile, false);
				tmpFileCopy = new File(filename);
				fileSize = tmpFileCopy.length();
				this.currentFile.setFileSize(fileSize);
				this.statUpdater.countFile(this.currentFile, true);
			}
			if (seedFile != null)
			{
				int deltaValue = this.backupSetConfig.getDeltaSetting();
				// The block size for the seed checksums is derived from the passed entry's size.
				blockSize = new DeltaOptions(deltaValue).blockSizeForLength(currentFile.getFileSize());

				File seedFileDir = seedFile.getParentFile();
	            if ((seedFileDir != null) && (!seedFileDir.exists())) {
	                FileOps.mkdirs(seedFileDir, true);
	            }
				// The seed file gets a 64 KiB buffered stream. The upload stream writes the
				// checksum data into it while the file is read.
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(seedFile), 65536));
				byteCounterInputStream = this.backupSetConfig.openUploadStreamWithChecksum(filename, fileSize, out, blockSize, isCompress, isLocalCopy, this.transferOptions);
			}
			else
			{
				byteCounterInputStream = this.backupSetConfig.openUploadStream(filename, fileSize, isCompress, isLocalCopy, this.transferOptions);
			}

			// Both stream factories are checked here, because a null stream would otherwise fail
			// later inside the handler.
			if (byteCounterInputStream == null)
			{
				throw new IOException("Cannot get InputStream");
			}

			// The entry sent to the handler is a copy of the passed entry. It is marked with this
			// job, the current crypto code, "Current" as its job and the delta block size.
			String key = backupSetConfig.getEncryption().getCryptoCode();
			FileEntry uploadFileEntry = new FileEntry(currentFile);
			uploadFileEntry.setBackupJob(this.backupJobId);
			uploadFileEntry.setCrypto(key);
			uploadFileEntry.setInBackupJob("Current");
			uploadFileEntry.setDeltaBlockSize(blockSize);

			if (ObcLog.enabled)
			{
				this.backupEvents.fireInfoEvent("[BackupToLocal] Crypto for " + uploadFileEntry.getFullPath() + " is " + key);
			}

			uploadFileEntry.setFullBackupJob(this.backupJobId);

			// statuskey is treated as a resource key and replaced by its resolved display text
			// before the upload.
			statuskey = toDisplayString(this.resources.getMessage(statuskey));
			uploadToLocal(uploadFileEntry.getFullPath(), uploadFileEntry, byteCounterInputStream, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), statuskey, statInfoObj);
			if (this.stopped) {
				return;
			}
		}
		finally
		{
			// The input stream, the seed stream and the temporary MAPI copy are each released here
			// on every exit, including exceptions.
			if (byteCounterInputStream != null) {
				byteCounterInputStream.close();
			}
			if(out != null)
				out.close();
			if (tmpFileCopy != null && FileOps.exists(tmpFileCopy))
			{
				FileOps.delete(tmpFileCopy);
			}

		}
	}

	protected void uploadChecksum(String uploadPath, File currentFile, String filename, StatusInfo statInfoObj, String strStatus, String typeStr) throws IOException
	{
		// "new" and "upd" add the checksum file's length to the new-file or updated-file totals.
		// Any other typeStr adds nothing.
		if ("new".equals(typeStr))
		{
			this.statUpdater.addToTotal(FileTaskType.NEW_FILE, currentFile.length());
		}
		else if ("upd".equals(typeStr))
		{
			this.statUpdater.addToTotal(FileTaskType.UPDATED_FILE, currentFile.length());
		}
		// The totals are already increased when a stop is seen here, so a stopped task still
		// counts the checksum file's length.
		if (this.stopped) {
			return;
		}
		ByteCounter in = null;
		in = new PlainByteCounter(currentFile.getAbsolutePath(), currentFile.length(), false);
		try
		{
			long size = currentFile.length();
			String modDate = Long.toString(currentFile.lastModified());
			// The modification time is the decimal string of lastModified in milliseconds, and the
			// file length is used for the size fields.
			FileEntry uploadFileEntry = new FileEntry(null, filename, this.backupJobId, uploadPath, modDate, 0, "8193", false, "400", currentFile.length(), size, "Current", -1, -1, this.backupJobId, "", "", "", "", "", "", "", "", Long.toString(size), "", System.currentTimeMillis(), 0, -1, false, -1, "");
	
			strStatus = toDisplayString(this.resources.getMessage(strStatus));
			// The task's file is marked as type "C" before the checksum upload goes out.
			this.currentFile.setType("C");
			uploadToLocal(uploadPath, uploadFileEntry, in, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), strStatus, statInfoObj);
			// completeFile is called only after upload returns normally. An exception skips it,
			// and the finally block still closes the stream.
			this.uploadHandler.completeFile("Current", uploadPath);
		}
		finally
		{
			if(in != null)
				in.close();
		}
	}

	private void uploadToLocal(String uploadPath, FileEntry uploadFileEntry, ByteCounter in, String dirPath, String fileType, String cmdBuffer, StatusInfo statInfoObj) throws IOException
	{
		if (this.stopped) {
			return;
		}

		// 5242880 bytes is 5 × 1024 × 1024, that is 5 MiB. Smaller entries upload on this thread,
		// and their progress is reported once afterwards.
		if (uploadFileEntry.getFileSize() < 5242880L)
		{
			this.uploadHandler.upload("Current", uploadPath, uploadFileEntry, in, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), cmdBuffer, statInfoObj);
			// The whole file's position and bytes read are added in a single step, then the file
			// is marked completed.
			this.statUpdater.addProgress(this.currentFile, in.getPosition(), in.getBytesRead());
			this.statUpdater.fileCompleted(this.currentFile);
		}
		else
		{
			// Large files report their progress from a separate thread
			TransferRateMonitor statUpdaterThread = new TransferRateMonitor(this, in);

			// A monitor thread reports progress while a large upload runs; the path in its name
			// identifies it in thread dumps.
			Thread t = new Thread(statUpdaterThread, "[LocalCopyStatUpdater]" + uploadPath);
			t.start();
			try
			{
				this.uploadHandler.upload("Current", uploadPath, uploadFileEntry, in, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), cmdBuffer, statInfoObj);
			}
			finally
			{
				// Stopping the monitor in finally ends it even when upload throws, so no reporting
				// thread outlives the transfer.
				statUpdaterThread.stop();
			}
		}
	}

	protected void uploadDeltaFile(File seedFile, String uploadPath, long fileSize, String modDate, String key, String fileType, String mode, String group, String owner, String JSON, String creationDate, String lastAccessDate, String lastWriteDate, String checksum, long attrFlag, File deltaFile)
	throws CryptoException,
	KeyException,
	IOException,
	InterruptedException,
	InvalidKeyException,
	NoSuchAlgorithmException
	{
		if (this.stopped) {
			return;
		}

			// Delta uploads read the seed file and describe it with the caller's size, mode, owner
			// and date values.
			int deltaValue = this.backupSetConfig.getDeltaSetting();
			boolean isCompress = this.backupSetConfig.isCompressEnabled();
			String name = uploadPath;
			if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSetConfig.getType()))
			{
				ObcLog.log("BackupToLocal", "seedBackupMAPIMail");
				// For MAPI, only the status display name changes, to the folder path joined with
				// the mail subject; the upload path stays the same.
				name = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(uploadPath, this.currentFile.getExMailSubject());
			}

			String statuskey = this.resources.getMessage("DELTA");
			statuskey = this.resources.getMessage("BLACKET", statuskey);
			// The status is the DELTA text in brackets, shown under the "upd" type.
			StatusInfo statInfoObj = new StatusInfo("upd", statuskey, name, "", 0);
			DeltaOptions deltaOptions = new DeltaOptions(deltaValue);
			deltaOptions.blockSizeForFile(seedFile);
			
			File dirPath = deltaFile.getParentFile();
            // The delta file's parent directory is created if missing; a mkdirs failure is not
            // checked here.
            if ((dirPath != null) && (!dirPath.exists())) {
                FileOps.mkdirs(dirPath, true);
            }
            
			ByteCounter in = null;
			try
			{
				String filePath = seedFile.getAbsolutePath();
				String fullPath = uploadPath;
				String encStr = "Current";
				String type = fileType;

				long oldFileSize = fileSize;
				long attr = attrFlag;
				String fileSizeStr = Long.toString(attr);
				
				// With direct file input on a "FILE" backup set, the seed file is wrapped raw with
				// its own length. Otherwise the configured upload stream is opened with the
				// caller's fileSize.
				if (UploadFlags.directFileInput && "FILE".equals(backupSetConfig.getType()))
				{
					in = backupSetConfig.wrapUploadStream(new FileInputStream(filePath), seedFile.length(), null, 0, isCompress);
				}
				else
				{
					in = backupSetConfig.openUploadStream(filePath, oldFileSize, isCompress, false, this.transferOptions);
				}
	
				String newKey = backupSetConfig.getEncryption().getCryptoCode();
				FileEntry uploadFileEntry = new FileEntry(null, key, this.backupJobId, fullPath, modDate, in.getChecksum(), newKey, false, "400", oldFileSize, oldFileSize, encStr, -1, -1, type, mode, group, owner, JSON, creationDate, lastAccessDate, lastWriteDate, checksum, fileSizeStr, "", System.currentTimeMillis(), 0, -1, false, -1, "");
	
				statuskey = toDisplayString(statuskey);
				// The entry goes through uploadToLocal, so a seed file of 5 MiB or more reports
				// its progress from a monitor thread.
				uploadToLocal(fullPath, uploadFileEntry, in, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), statuskey, statInfoObj);
				
				if (this.stopped) {
					return;
				}
			}
			finally
			{
				if(in != null)
					in.close();
			}

	}

	protected void uploadFileSystemObject(FileEntry item, StatusInfo stats, String statuskey2)
	throws IOException
	{
		if (this.stopped) {
			return;
		}

		// The copied entry carries no data, so its delta count and delta block size are both set
		// to -1.
		FileEntry uploadFileEntry = new FileEntry(item);
		uploadFileEntry.setBackupJob(this.backupJobId);
		uploadFileEntry.setInBackupJob("Current");
		uploadFileEntry.setNumOfDeltaMade(-1);
		uploadFileEntry.setDeltaBlockSize(-1);
		uploadFileEntry.setFullBackupJob(this.backupJobId);

		// For links and special files, the status gains the type name in brackets. The entry type
		// becomes "T" when the target type is 0, otherwise "F".
		if (item.isFileSystemObject())
		{
			String type = item.getType();
			type = getSpecialFileTypeName(item.getFileSystemObjectType());
			statuskey2 = this.resources.getMessage("BS_GENERAL_MSG", statuskey2, this.resources.getMessage("BLACKET", type));
			uploadFileEntry.setType(item.getFileSystemObjectTargetType() == 0 ? "T" : "F");
		}
		statuskey2 = toDisplayString(statuskey2);
		String path = item.getFullPath();

	    // The display path is set through getDisplayPath for every backup type, not only MAPI.
	    stats.path = com.ixdaria.afc.microsoft.MAPINodes.getDisplayPath(path);

		// A null stream sends the entry alone, with no file data.
		this.uploadHandler.upload("Current", path, uploadFileEntry, null, uploadFileEntry.getInBackupJob(), uploadFileEntry.getType(), statuskey2, stats);

		this.statUpdater.fileCompleted(this.currentFile);
	}

	protected void sendChecksumFile(String localFilePath, String uploadPath, long fileSize, long lastModified, String checksumMsg, UploadStatusInfo statInfoObj, String logDateStr, String dateStr, String realPath)
	throws FileTaskException, IOException
	{
		// dateStr "new" or "upd" adds the local file's length to the matching total. Other values
		// add nothing.
		if ("new".equals(dateStr))
		{
			this.statUpdater.addToTotal(FileTaskType.NEW_FILE, new File(localFilePath).length());
		}
		else if ("upd".equals(dateStr))
		{
			this.statUpdater.addToTotal(FileTaskType.UPDATED_FILE, new File(localFilePath).length());
		}

		// "DeltaChk" sends the file as type "CD", anything else as "C". Both calls set
		// dataTooLarge, so sendFile reads the file uncompressed through a PlainByteCounter with
		// key value "8193".
		if ("DeltaChk".equals(checksumMsg))
		{
			this.currentFile.setType("CD");
			// lastModified is passed in the compressedLength position and fileSize in the attrFlag
			// position, and dateStr becomes the status code of the upload messages.
			uploadWithRetry(localFilePath, uploadPath, "BS_CHECKSUM_FILE_PROCESS", false, null, "CD", false, true, fileSize, lastModified, "", "", "", "", "", "", "", "", "", fileSize, (byte) 2, "", "", (byte) 2, statInfoObj, logDateStr, dateStr, false, realPath);
		}
		else
		{
			this.currentFile.setType("C");
			uploadWithRetry(localFilePath, uploadPath, "BS_CHECKSUM_FILE_PROCESS", false, null, "C", false, true, fileSize, lastModified, "", "", "", "", "", "", "", "", "", fileSize, (byte) 2, "", "", (byte) 2, statInfoObj, logDateStr, dateStr, false, realPath);
		}
	}

	protected void sendDeltaFile(String ulStr, String filePath, long fileSize, long compressedLength, String deltaFilename, String fileType, String mode, String group, String owner, String JSON, String creationDate, String lastAccessDate, String lastWriteDate, String checksum, long attrFlag, byte blockSize, String updateType, String enckey, byte compressLevel, String dateStr, String realPath)
	{
		// The status is the DELTA text in brackets under the "upd" type. Errors from
		// uploadWithRetry propagate through this method without being declared.
		String strStatus = this.resources.getMessage("DELTA");
		strStatus = this.resources.getMessage("BLACKET", strStatus);
		UploadStatusInfo statInfo = new UploadStatusInfo("upd", strStatus, filePath, "", 0);
		// checksumFile and dataTooLarge are false, so sendFile opens a normal upload stream and
		// compresses unless deltaFilename is "C" or "CD".
		uploadWithRetry(ulStr, filePath, "BS_DELTA_FILE_PROCESS", false, null, deltaFilename, false, false, fileSize, compressedLength, fileType, mode, group, owner, JSON, creationDate, lastAccessDate, lastWriteDate, checksum, attrFlag, blockSize, updateType, enckey, compressLevel, statInfo, dateStr, "upd", false, realPath);
	}

	/**
	 * Writes a file to the local copy: a file-system object (a link or special file) as its entry
	 * only, any other file with its data and the seed file.
	 */
	protected void uploadFile(FileEntry item, File seedFile, StatusInfo stats, String statuskey, boolean isFileSystemObject)
	throws MSExMessageExpt,
	CryptoException,
	KeyException,
	BackupAbortException,
	IOException,
	InterruptedException,
	InvalidKeyException,
	NoSuchAlgorithmException
	{
		if (isFileSystemObject)
		{
			uploadFileSystemObject(item, stats, statuskey);
		}
		else
		{
			// This path is only for local copies, so isLocalCopy is always true.
			backupFileToLocal(item, seedFile, stats, statuskey, true);
		}
	}

	/**
	 * Uploads a file, retrying on failure.
	 */
	protected void uploadFile(String localFilePath, String uploadPath, String statuskey2, boolean isDir, File seedFile, String deltaFilename, long fileSize, long compressedLength, String group, String mode, String owner, String JSON, String creationDate, String lastAccessDate, String lastWriteDate, String checksum, String fileType, long attrFlag, byte blockSize, String enckey, String updateType, byte compressLevel, UploadStatusInfo statInfoObj, String logDateStr, String statusCodeLocal, boolean isLocalCopy, String realFullPath)
	throws FileTaskException, IOException
	{
		// Both checksumFile and dataTooLarge are false, so this is always a normal data upload
		// with the compression and encryption settings applied in sendFile.
		uploadWithRetry(localFilePath, uploadPath, statuskey2, isDir, seedFile, deltaFilename, false, false, fileSize, compressedLength, group, mode, owner, JSON, creationDate, lastAccessDate, lastWriteDate, checksum, fileType, attrFlag, blockSize, enckey, updateType, compressLevel, statInfoObj, logDateStr, statusCodeLocal, isLocalCopy, realFullPath);
	}

	/**
	 * Sends a file, retrying up to three times with a doubling wait.
	 */
	private void uploadWithRetry(String localFilePath, String uploadPath, String statuskey2, boolean isDir, File seedFile, String deltaFilename, boolean checksumFile, boolean dataTooLarge, long fileSize, long compressedLength, String group, String mode, String owner, String JSON, String creationDate, String lastAccessDate, String lastWriteDate, String checksum, String fileType, long attrFlag, byte blockSize, String enckey, String updateType, byte compressLevel, UploadStatusInfo statInfo, String logDateStr, String statusCodeLocal, boolean isLocalCopy, String realFullPath)
	{
		try
		{
			boolean done = false;
			int retry = 0;
			// The first wait is 60 s and it doubles after each wait.
			long waitTime = 60000;

			while (!done)
			{
				if (this.stopped)
				{
					throw new InterruptedExpt();
				}
				// Attempts run at retry 0, 1, 2 and 3, so four tries in all, with waits of 60, 120
				// and 240 s before the last three: 420 s in total. The fifth pass through the loop
				// fails.
				if (retry > 3)
				{
					String inUploadPath = this.resources.getMessage("BS_RETRY_REUPLOAD_FILE_FAILED", new Integer(retry), localFilePath, uploadPath, deltaFilename);
					throw new FileUploadFailedExpt(inUploadPath);
				}
				// There is no wait before the first attempt; each later attempt waits first and
				// then doubles the wait.
				if (retry != 0)
				{
					this.sleeper.awaitSignal(waitTime);
					waitTime <<= 1;
				}
				try
				{
					// Lets the catch clauses below name exceptions that sendBackupBlock passes on unchecked
					if (false) {
						throw (ChecksumIncorrectException) null;
					}
					if (false) {
						throw (ReUploadFileExpt) null;
					}
					sendFile(localFilePath, uploadPath, statuskey2, isDir, seedFile, deltaFilename, checksumFile, dataTooLarge, fileSize, compressedLength, group, mode, owner, JSON, creationDate, lastAccessDate, lastWriteDate, checksum, fileType, attrFlag, blockSize, enckey, updateType, compressLevel, statInfo, logDateStr, statusCodeLocal, isLocalCopy, realFullPath);
					done = true;
				}
				catch (FileNotFoundException e)
				{
					// Rethrown as it is, so the generic Throwable clause below cannot wrap it; the
					// outer catch passes it on unchanged.
					throw e;
				}
				catch (SkipOverwriteExpt e)
				{
					// The server declined to overwrite the file. It counts as handled, with no
					// retry and no error.
					return;
				}
				catch (ChecksumIncorrectException e)
				{
					this.backupEvents.fireLogInfoEvent(this.resources.getMessage("BS_CHECKSUM_INCORRECT", this.currentFile.getRelativePath()));
					// waitTime already holds the next wait, so the message shows the coming pause
					// in seconds. After the first failure it reads 60, after the second 120.
					String retryMessage = new StringBuffer().append(this.resources.getMessage("BS_RETRY_SENDING_FILE", new Long(waitTime / 1000L))).append(" (").append(this.currentFile.getRelativePath()).append(")").toString();
					// On the last allowed attempt (retry 3) the retry message is skipped, because
					// the next pass fails instead of resending.
					if (retry != 3) {
						this.backupEvents.fireLogInfoEvent(retryMessage);
					}
					// The progress added by the failed attempt is taken back, because the next
					// attempt resends the file from the start and adds it again.
					this.statUpdater.revertProgress(this.currentFile, this.lastBytesSent, this.lastDeltaBytes);
				}
				catch (ReUploadFileExpt e)
				{
					String retryMessage = new StringBuffer().append(this.resources.getMessage("BS_RETRY_SENDING_FILE", new Long(waitTime / 1000L))).append(" (").append(this.currentFile.getRelativePath()).append(")").toString();
					if (retry != 3) {
						this.backupEvents.fireLogInfoEvent(retryMessage);
					}
					this.statUpdater.revertProgress(this.currentFile, this.lastBytesSent, this.lastDeltaBytes);
				}
				catch (FileTaskException e)
				{
					// Any other FileTaskException ends the upload at once after reverting
					// progress, without a retry.
					this.statUpdater.revertProgress(this.currentFile, this.lastBytesSent, this.lastDeltaBytes);
					throw e;
				}
				catch (Throwable e)
				{
					this.statUpdater.revertProgress(this.currentFile, this.lastBytesSent, this.lastDeltaBytes);
					String excMesg;
					// When the local and upload paths are the same, the message names the path
					// only once.
					if (localFilePath.equals(uploadPath)) {
						excMesg = new StringBuffer().append("[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=").append(localFilePath).append(" sFileType=").append(deltaFilename).toString();
					}
					else {
						excMesg = new StringBuffer().append("[BackupRequestTask.uploadFiles] Unexpected exception for sFilename=").append(localFilePath).append(" sUploadPath=").append(uploadPath).append(" sFileType=").append(deltaFilename).toString();
					}
					FileUploadFailedExpt ex = new FileUploadFailedExpt(excMesg);
					ex.initCause(e);
					throw ex;
				}
				retry++;
			}
		}
		catch (Throwable t)
		{
			// Rethrows whatever escaped, checked or not, without wrapping, so callers see the
			// original exception type even though the method declares none.
			throw sneakyThrow(t);
		}
	}

	private void sendFile(String localFilePath, String uploadPath, String statuskey2, boolean isDir, File seedFile, String deltaFilename, boolean checksumFile, boolean dataTooLarge, long fileSize, long compressedLength, String group, String mode, String owner, String JSON, String creationDate, String lastAccessDate, String lastWriteDate, String checksum, String fileType, long attrFlag, byte blockSize, String enckey, String updateType, byte compressLevel, UploadStatusInfo statInfoObj, String logDateStr, String statusCodeLocal, boolean isLocalCopy, String realFullPath)
	throws MSExMessageExpt,
	CryptoException,
	KeyException,
	BackupAbortException,
	IOException,
	InterruptedException,
	InvalidKeyException,
	NoSuchAlgorithmException,
	FileTaskException
	{
		// These baselines start at 0 for each attempt, so revertProgress in uploadWithRetry only
		// takes back what this attempt added.
		this.lastBytesSent = 0;
		this.lastDeltaBytes = 0;
		int blockSeq = 0;
		int BUFSIZE = 65536;

		if (this.stopped)
		{
			return;
		}

		// Blocks left from an earlier attempt or an earlier file are removed. Only the request's
		// own data, such as PATH and SEQ, counts against the capacity.
		this.blockRequest.removeFileBlocks();
		long blockRemainder = this.totalBytes - this.blockRequest.size();
		// Block sequence numbers start at 1 for each attempt and go up by one with each flushed
		// block.
		long seqNum = 1;
		long localLength = compressedLength;

		// For the "D" and "I" types the length is taken from the file at localFilePath on disk. For all
		// others the caller's fileSize is used.
		if (!"D".equals(deltaFilename) && !"I".equals(deltaFilename))
		{
			localLength = fileSize;
		}
		else
		{
			File f = new File(localFilePath);
			localLength = f.length();
		}
		byte[] buffer = new byte[BUFSIZE];
		int deltaBlockSize = -1;
		FileBlock block;
		int sendLevel;
		int percent;
		long blockRemain;
		long statTimer;

		// "L" entries are sent as one metadata block with no data. The compression flag is "T"
		// when compressLevel is 0 and "F" otherwise.
		if ("L".equals(deltaFilename))
		{
			MessageWrapper wrapper = new MessageWrapper();
			String ccFlag;
			if (compressLevel == 0)
			{
				ccFlag = "T";
			} else {
				ccFlag = "F";
			}
			block = new FileBlock(uploadPath, this.backupJobId, compressedLength, "0", "400", seqNum, 0L, ccFlag, -1, lastWriteDate, group, mode, owner, JSON, creationDate, lastAccessDate, checksum, fileType, 0L, localFilePath, blockSize, enckey, updateType, compressLevel, this.statUpdater.getJobStartTime(), this.statUpdater.getTotalFiles(), this.statUpdater.getTotalBytes(false), this.statUpdater.getUploadedBytes(), realFullPath);

			// blockSize is used as the special-file type code here, so a value of 16 shows the
			// junction point text.
			String strStatus = getSpecialFileTypeName(blockSize);
			strStatus = this.resources.getMessage("BS_GENERAL_MSG", this.resources.getMessage(statuskey2), this.resources.getMessage("BLACKET", strStatus));
			strStatus = this.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strStatus);
			strStatus = this.resources.getMessage("BS_GENERAL_MSG", strStatus, logDateStr);
			wrapper.addMessage(new MessageInfo("info", strStatus, statusCodeLocal, false));

			this.backupEvents.fireLogInfoEvent(strStatus);

			this.backupEvents.fireLogUploadEvent(statInfoObj);
			statInfoObj.percent = 100;
			wrapper.addStatus(statInfoObj);

			this.blockRequest.addFileBlock(block);
			// The block is sent at once and the request is emptied, so a following send starts
			// with the full capacity.
			sendBackupBlock();
			this.blockRequest.removeFileBlocks();
			blockRemainder = this.totalBytes - this.blockRequest.size();
			this.statUpdater.fileCompleted(this.currentFile);
		} else if ("T".equals(deltaFilename))
		{
			MessageWrapper wrapper = new MessageWrapper();
			
			block = new FileBlock(uploadPath, this.backupJobId, 0L, "0", "400", seqNum, 0L, deltaFilename, -1, lastWriteDate, group, mode, owner, JSON, creationDate, lastAccessDate, checksum, fileType, 0L, localFilePath, blockSize, enckey, updateType, compressLevel, this.statUpdater.getJobStartTime(), this.statUpdater.getTotalFiles(), this.statUpdater.getTotalBytes(false), this.statUpdater.getUploadedBytes(), realFullPath);

			String strStatus = this.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.resources.getMessage(statuskey2));
			strStatus = this.resources.getMessage("BS_GENERAL_MSG", strStatus, logDateStr);
			statInfoObj.percent = 100;
			wrapper.addStatus(statInfoObj);
			wrapper.addMessage(new MessageInfo("info", strStatus, statusCodeLocal, false));
			this.backupEvents.fireLogInfoEvent(strStatus);

			this.backupEvents.fireLogUploadEvent(statInfoObj);

			this.blockRequest.addFileBlock(block);
			blockRemainder -= block.size();
			sendBackupBlock();
			this.statUpdater.fileCompleted(this.currentFile);
			
		}
		else
		{

			long blocksRemaining = 0;
			long blocksProcessed = 0;
			File tmpFileCopy = null;
			String sourcePath = localFilePath;

			// Only MAPI entries of type "F" are replaced by a saved message copy; the group
			// argument is used as the message id.
			if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSetConfig.getType()))
			{
				if ("F".equals(deltaFilename)) 
				
				{
					File mapiDir = new File(this.backupSetConfig.getTempDir() + File.separator + this.backupSetConfig.getId());
					if (!mapiDir.exists())
					{
						FileOps.mkdirs(mapiDir, true);
					}
					if (this.mapiBackupManager == null) {
						throw new BackupAbortException("MAPIExMessageBackupManager is not created");
					}
					File uploadPathFile = new File(uploadPath);
					String sessionPath = uploadPathFile.getParent();
					String mapiDirStr = mapiDir.getAbsolutePath();
					String uploadFileStr = sessionId + Integer.toHexString(this.sequenceGenerator.getSequenceNumber()) + "_upload";
	
					sourcePath = this.mapiBackupManager.saveToMessage(sessionPath, group, mapiDirStr, uploadFileStr);
					
					tmpFileCopy = new File(sourcePath);
					// The saved copy's length replaces both the size and the length stamped on the
					// blocks.
					fileSize = tmpFileCopy.length() ;
					localLength = fileSize;
	
					this.statUpdater.countFile(this.currentFile, false);
					this.currentFile.setFileSize(fileSize);
					this.statUpdater.countFile(this.currentFile, true);
				}
			}

			ByteCounter in = null;
			DataOutputStream linkingCopierOutStream = null;

			try
			{
			String encKeyValue;
			// Checksum files are read plain and marked with key value "0". Data sent with
			// dataTooLarge is read plain and marked "8193".
			if (checksumFile)
			{
				encKeyValue = "0";
				in = new PlainByteCounter(sourcePath, fileSize, this.serverConnection.getReadOption());
			}
			else if (dataTooLarge)
			{
				encKeyValue = "8193";
				in = new PlainByteCounter(sourcePath, fileSize, this.serverConnection.getReadOption());
			}
			else
			{
				boolean isCompress = false;
				// Compression follows the backup set setting, except that checksum types "C" and
				// "CD" are never compressed.
				if ((this.backupSetConfig.isCompressEnabled()) &&
				(!"C".equals(deltaFilename)) && (!"CD".equals(deltaFilename))) {
					isCompress = true;
				}

				// Only a call with isDir true and a seed file produces seed checksums. Every other
				// case opens the plain upload stream.
				if ((!isDir) || (seedFile == null))
				{
					in = this.backupSetConfig.openUploadStream(sourcePath, fileSize, isCompress, isLocalCopy, this.transferOptions);
				}
				else
				{
					int deltaValue = this.backupSetConfig.getDeltaSetting();
					// deltaBlockSize stays -1 in the blocks unless seed checksums are being
					// written.
					deltaBlockSize = new DeltaOptions(deltaValue).blockSizeForLength(fileSize);

					File seedFileDir = seedFile.getParentFile();

					// An IOException is thrown only when the seed directory is missing, cannot be
					// made, and still does not exist after the attempt.
					if ((seedFileDir != null) && (!FileOps.exists(seedFileDir)) && (!FileOps.mkdirs(seedFileDir, true)) && (!FileOps.exists(seedFileDir)))
					{
						String inUploadPath = this.resources.getMessage("DELTA_CHK_ERROR", seedFileDir);
						this.backupEvents.fireLogErrorEvent(inUploadPath);
						throw new IOException(inUploadPath);
					}
					linkingCopierOutStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(seedFile), 65536));
					in = this.backupSetConfig.openUploadStreamWithChecksum(sourcePath, fileSize, linkingCopierOutStream, deltaBlockSize, isCompress, isLocalCopy, this.transferOptions);
				}
				
				if (ObcLog.enabled)
				{
					ObcLog.log("RequestGenerator", new StringBuffer().append("getUserInputStream FileSize ").append(fileSize).toString());
				}

				encKeyValue = this.backupSetConfig.getEncryption().getCryptoCode();
				if (ObcLog.enabled)
				{
					this.backupEvents.fireInfoEvent(new StringBuffer().append("[RequestGenerator] Crypto for ").append(uploadPath).append(" is ").append(encKeyValue).toString());
				}

			}

				// The first data block is built before any read, so even an empty file has a block
				// to send.
				block = new FileBlock(uploadPath, this.backupJobId, compressedLength, encKeyValue, "400", seqNum, localLength, deltaFilename, deltaBlockSize, lastWriteDate, group, mode, owner, JSON, creationDate, lastAccessDate, checksum, fileType, attrFlag, localFilePath, blockSize, enckey, updateType, compressLevel, this.statUpdater.getJobStartTime(), this.statUpdater.getTotalFiles(), this.statUpdater.getTotalBytes(false), this.statUpdater.getUploadedBytes(), realFullPath);

				blockRemainder = this.totalBytes - this.blockRequest.size();
				blockSeq = 0;
				// blockSeq is the buffer's fill offset and sendLevel the room left; together they
				// always add up to BUFSIZE.
				sendLevel = BUFSIZE;

				statTimer = System.currentTimeMillis();

				percent = 0;
				// Holds the last percent reported; a progress event fires only when the percent
				// has changed since the previous flush.
				int numLinkFiles = 0;
				int readCount;
				String strStatus;

				// blockSeq is the fill offset of the buffer, sendLevel the room left in it
				while ((readCount = in.read(buffer, blockSeq, sendLevel)) != -1)
				{
					// Returning here skips sending the partial block; the finally block below
					// still closes the streams and deletes any temporary copy.
					if (this.stopped) {
						return;
					}
					// A zero-byte read leaves the offsets unchanged and reads again.
					if (readCount == 0)
					{
						continue;
					}

					// If the buffered bytes stay below the remaining capacity, a partial buffer
					// keeps filling. For example, with 1,000,000 bytes left, reads of 40000 and
					// then 25536 fill the buffer, and its 65536 bytes are appended, leaving
					// 934,464.
					if (blockSeq + readCount < blockRemainder)
					{
						if (readCount < sendLevel)
						{
							blockSeq += readCount;
							sendLevel -= readCount;
							continue;
						}
						block.append(buffer, 0, blockSeq + readCount);
						block.setProcessedBytes(in.getBytesRead());
						blockRemainder -= (blockSeq + readCount);
					}
					else
					{
						// The buffer would reach the capacity, so the current block is sent
						// without it and the buffer starts the next block. For example, with 60000
						// bytes left, a full 65536-byte buffer causes a flush.
						strStatus = this.resources.getMessage(statuskey2);
						// Only local copies clamp the percent to 100; server uploads report the
						// stream's value as it is.
						percent = in.getProgress();
						if (isLocalCopy) {
							if (percent > 100) {
								percent = 100;
							}
						}

						ObcLog.trace("RequestGenerator", new StringBuffer().append("uploading ").append(uploadPath).toString(), new Integer(percent).toString());

						if (percent != numLinkFiles)
						{
							strStatus = this.resources.getMessage("BS_GENERAL_PROCESS_SMSG", strStatus, new Integer(percent), logDateStr);

							this.backupEvents.fireLogInfoEvent(strStatus);

							statInfoObj.percent = percent;

							this.backupEvents.fireLogUploadEvent(statInfoObj);
						}

						this.blockRequest.addFileBlock(block);
						sendBackupBlock();
						this.blockRequest.removeFileBlocks();

						// Progress is added as the difference in position and bytes read since the
						// previous flush, and the baselines then move forward so a later revert
						// removes exactly these amounts.
						long s2 = in.getPosition();
						long e2 = in.getBytesRead();

						blocksProcessed = s2 - this.lastBytesSent;
						blockRemain = e2 - this.lastDeltaBytes;

						this.statUpdater.addProgress(this.currentFile, blocksProcessed, blockRemain);

						this.lastBytesSent = s2;
						this.lastDeltaBytes = e2;
						numLinkFiles = percent;

						// The old block's data is cleared and a new block with the next sequence
						// number takes the buffered bytes.
						block.clear();
						seqNum++;
						block = new FileBlock(uploadPath, this.backupJobId, compressedLength, encKeyValue, "400", seqNum, localLength, deltaFilename, deltaBlockSize, lastWriteDate, group, mode, owner, JSON, creationDate, lastAccessDate, checksum, fileType, attrFlag, localFilePath, blockSize, enckey, updateType, compressLevel, this.statUpdater.getJobStartTime(), this.statUpdater.getTotalFiles(), this.statUpdater.getTotalBytes(false), this.statUpdater.getUploadedBytes(), realFullPath);

						block.append(buffer, 0, blockSeq + readCount);
						block.setProcessedBytes(in.getBytesRead());
						// The remainder is measured again from the emptied request, less the
						// buffer that has moved into the new block.
						blockRemainder = this.totalBytes - this.blockRequest.size() - (blockSeq + readCount);
					}
					// After every branch that did not continue, the buffer is empty again and
					// fully available.
					blockSeq = 0;
					sendLevel = BUFSIZE;
				}

				percent = in.getProgress();
				if (isLocalCopy) {
					if (percent > 100) {
						percent = 100;
					}
				}
				if (ObcLog.enabled)
				{
					ObcLog.trace("RequestGenerator", new StringBuffer().append("uploading ").append(uploadPath).toString(), new Integer(percent).toString());
				}
				strStatus = this.resources.getMessage(statuskey2);
				strStatus = this.resources.getMessage("BS_GENERAL_PROCESS_SMSG", strStatus, new Integer(percent), logDateStr);

				this.backupEvents.fireLogInfoEvent(strStatus);

				// The leftover partial buffer goes into the last block. For an empty file this is
				// 0 bytes, and the block is still sent so the entry reaches the server.
				block.append(buffer, 0, blockSeq);
				block.setProcessedBytes(in.getBytesRead());
				// Only the final block carries the stream's checksum.
				block.setChecksum(in.getChecksum());

				this.blockRequest.addFileBlock(block);
				sendBackupBlock();

				this.blockRequest.removeFileBlocks();

				// Here e2 is the position and s2 the bytes read, the reverse of the names in the
				// loop; they are passed to addProgress in the same order as before.
				long e2 = in.getPosition();
				long s2 = in.getBytesRead();

				blocksProcessed = e2 - this.lastBytesSent;
				blocksRemaining = s2 - this.lastDeltaBytes;

				this.statUpdater.addProgress(this.currentFile, blocksProcessed, blocksRemaining);
				this.statUpdater.fileCompleted(this.currentFile);

				this.lastBytesSent = e2;
				this.lastDeltaBytes = s2;

				new UploadEvent();

				statInfoObj.percent = percent;
				this.backupEvents.fireLogUploadEvent(statInfoObj);
			}
			finally
			{
				// Streams are closed and the temporary MAPI copy is deleted on every exit:
				// completion, stop or exception.
				if (in != null) {
					in.close();
				}
				if(linkingCopierOutStream != null)
				{
					linkingCopierOutStream.close();
				}
				if (tmpFileCopy != null && FileOps.exists(tmpFileCopy))
				{
					FileOps.delete(tmpFileCopy);
				}
			}
		}
	}

	/**
	 * Sends the block request, retrying up to five times with a doubling wait.
	 */
	protected void sendBackupBlock() throws FileTaskException
	{
		try
		{
			// With noUpload set, nothing is sent and no reply is checked; callers carry on as if
			// the send succeeded.
			if (UploadFlags.noUpload) {
				return;
			}

			// The first wait is 30 s and it doubles after each wait.
			long TRY_BASE = 30000;
			long waitTime = TRY_BASE;

			// SEQ first takes the generator's number. If the request holds a file block, that
			// block's sequence number replaces it, so a file's blocks go out as 1, 2, 3 and so on.
			this.blockRequest.set("SEQ", this.sequenceGenerator.getSequenceNumber());
			FileBlock fb = this.blockRequest.getFirstFileBlock();
			if (fb != null)
			{
				this.blockRequest.set("SEQ", fb.getSequence());
			}

			int retry = 0;

			while (true)
			{
				if (this.stopped) {
					throw new InterruptedExpt();
				}
				// Five attempts at most, with waits of 30, 60, 120 and 240 s between them, 450 s
				// in total. After that ReUploadFileExpt makes uploadWithRetry resend the whole
				// file.
				if (retry >= 5) {
					throw new ReUploadFileExpt();
				}
				if (retry != 0)
				{
					this.sleeper.awaitSignal(waitTime);
					waitTime <<= 1;
				}
				try
				{
					UploadStats uploadStats = UploadStats.getInstance();
                	long start = System.currentTimeMillis();

						InputStream in = new RetryingSender(this.blockRequest).openStream();

						try
						{
							// A null stream leaves the retry loop, and the method returns without
							// any reply being checked.
							if (in == null)
							{

								break;
							}

							long finish = System.currentTimeMillis();
	                        // Each successful exchange records the request size together with its
	                        // start and finish times.
	                        uploadStats.record(blockRequest.size(), start, finish);

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            try 
                            {
							// Reply errors are thrown from here into the catch clauses below; only
							// RETRY replies stay at block level.
							processReply(reader);
                            }
                            finally
                            {
                                reader.close();
                            }
						}
						finally
						{
							if (in != null) {
							in.close();
							}
						}

					return;
				}
				catch (IOException e)
				{
					String retryMessage = new StringBuffer().append(this.resources.getMessage("BS_RETRY_SENDING_BLOCK", new Long(waitTime / 1000L))).append(" (").append(this.currentFile.getFullPath()).append(")").toString();
					this.backupEvents.fireLogInfoEvent(retryMessage);

					LogBackupEvent event = new LogBackupEvent();
					event.message = retryMessage;
					event.file = this.currentFile.getRelativePath();
					event.progress = -1;
					this.backupEvents.fireLogBackupEvent(event);
				}
				catch (ReUploadBlockExpt e)
				{
					String retryMessage = new StringBuffer().append(this.resources.getMessage("BS_RETRY_SENDING_BLOCK", new Long(waitTime / 1000L))).append(" (").append(this.currentFile.getFullPath()).append(")").toString();
					this.backupEvents.fireLogInfoEvent(retryMessage);

					LogBackupEvent event = new LogBackupEvent();
					event.message = retryMessage;
					event.file = this.currentFile.getRelativePath();
					event.progress = -1;
					this.backupEvents.fireLogBackupEvent(event);
				}
				catch (FileTaskException e)
				{
					// Other FileTaskExceptions, such as checksum or skip replies, go back to
					// uploadWithRetry unchanged.
					throw e;
				}
				catch (Throwable e) {
					// Anything unexpected becomes ReUploadFileExpt with the cause attached, so the
					// whole file is retried.
					ReUploadFileExpt ex = new ReUploadFileExpt("[BackupRequestTask.sendBackupBlock] Unexpected throwable");
					ex.initCause(e);
					throw ex;
				}
				retry++;
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	private void processReply(BufferedReader reader)
	throws ChecksumIncorrectException,
	GroupQuotaExceededExpt,
	GroupTotalQuotaExceededExpt,
	JobInterruptedExpt,
	ReUploadBlockExpt,
	ReUploadFileExpt,
	ServerStoppedExpt,
	SkipOverwriteExpt,
	UserLockedExpt,
	UserNotExistExpt,
	UserSuspendedExpt,
	QuotaExceededExpt,
	IOException
	{
		// Only the first line is compared against the known replies. If the reply is empty,
		// readLine gives null, startsWith below throws NullPointerException, and sendBackupBlock
		// turns that into ReUploadFileExpt.
		String line = reader.readLine();

		if ("<Reply><OK/></Reply>".equals(line)) {
			return;
		}

		// RETRY is the only reply that repeats just this block; the other errors work at file or
		// job level.
		if ("<Reply><RETRY/></Reply>".equals(line)) {
			throw new ReUploadBlockExpt();
		}

		if ("<Reply><CHECKSUM_INCORRECT/></Reply>".equals(line)) {
			throw new ChecksumIncorrectException();
		}

		if ("<Reply><SKIP_OVERWRITE/></Reply>".equals(line))
		{
			String statusMessage = this.resources.getMessage("SKIP_OVERWRITE", this.currentFile.getRelativePath());
			this.backupEvents.fireLogInfoEvent(statusMessage);
			throw new SkipOverwriteExpt();
		}

		// Each quota reply fires an interruption event with the resource text and a quota event
		// with the raw reply, then throws its own exception.
		if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String statusMessage = this.resources.getMessage("BS_QUOTA_EXCEEDED");
			this.backupEvents.fireInterruptedByQuotaEvent(statusMessage);
			this.backupEvents.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
			throw new QuotaExceededExpt();
		}

		if ("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String statusMessage = this.resources.getMessage("BS_GROUP_QUOTA_EXCEEDED");
			this.backupEvents.fireInterruptedByQuotaEvent(statusMessage);
			this.backupEvents.fireQuotaExceededEvent("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>");
			throw new GroupQuotaExceededExpt();
		}

		if ("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals(line))
		{
			String statusMessage = this.resources.getMessage("GROUP_TOTAL_QUOTA_EXCEEDED");
			this.backupEvents.fireInterruptedByQuotaEvent(statusMessage);
			this.backupEvents.fireQuotaExceededEvent("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>");
			throw new GroupTotalQuotaExceededExpt();
		}

		// The job, server and user replies fire their matching stop event before throwing.
		if ("<Reply><JOB_INTERRUPTED/></Reply>".equals(line))
		{
			String statusMessage = this.resources.getMessage("JOB_INTERRUPTED");
			this.backupEvents.fireStopByJobInterruptedEvent(statusMessage);
			throw new JobInterruptedExpt();
		}

		if ("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>".equals(line))
		{
			String statusMessage = this.resources.getMessage("SERVER_STOPPED");
			this.backupEvents.fireStopByServerStoppedEvent(statusMessage);
			throw new ServerStoppedExpt();
		}

		if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
		{
			String statusMessage = this.resources.getMessage("USER_NOT_EXIST");
			this.backupEvents.fireStopByDeleteUserEvent(statusMessage);
			throw new UserNotExistExpt();
		}

		if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(line))
		{
			String statusMessage = this.resources.getMessage("USER_LOCKED");
			this.backupEvents.fireStopByLockUserEvent(statusMessage);
			throw new UserLockedExpt();
		}

		if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(line))
		{
			String statusMessage = this.resources.getMessage("USER_SUSPENDED");
			this.backupEvents.fireStopByUserSuspendedEvent(statusMessage);
			throw new UserSuspendedExpt();
		}

		// Any other Reply or ROOT text is logged with its parsed reason, or with the raw line when
		// no reason is found, and the file is retried.
		if (line.startsWith("<Reply>") || line.indexOf("<ROOT>") > -1)
		{
			String statusMessage = Reply.parseErrorReason(line);
			if ("".equals(statusMessage)) {
				statusMessage = line;
			}

			this.backupEvents.fireLogLocalInfoEvent(statusMessage);
			throw new ReUploadFileExpt(statusMessage);
		}
		else
		{
			// Text that is not a reply is logged as local errors, the first line followed by every
			// remaining line, before the file is retried.
			do
			{
				this.backupEvents.fireLogLocalErrorEvent(line);
			} while ((line = reader.readLine()) != null);

			throw new ReUploadFileExpt();
		}
	}

	public String getName2() {
		// Returns the path captured at construction, which later changes to the task's file do not
		// affect.
		return this.fullPath;
	}
	
	public static boolean enableBackupPrivilege2(BackupSet d, BackupSetEvent event)
	{
		// Where ProgressHandler is not supported, the result is true without any attempt.
		boolean loginState = true;

		if (ProgressHandler.supported)
		{
			ProgressHandler p = new ProgressHandler();

			loginState = p.enableBackupPrivilege();
		}
		return loginState;
	}

	public static boolean enableImpersonateUser(BackupSet d, BackupSetEvent event)
	{
		if (ProgressHandler.supported)
		{
			ProgressHandler p = new ProgressHandler();

			// A missing or empty login name or password returns false before any impersonation is
			// tried; the domain is passed on as it is, including null.
			String sLanLoginName = d.getLanLoginName();
			if ((sLanLoginName == null) || ("".equals(sLanLoginName))) {
				return false;
			}
			String sLanPassword = d.getLanPassword();
			if ((sLanPassword == null) || ("".equals(sLanPassword))) {
				return false;
			}
			String sLanDomain = d.getLanDomain();
			try
			{
				p.impersonateUser(sLanDomain, sLanLoginName, sLanPassword);
			}
			catch (Throwable e)
			{
				if (event != null) {
					// The warning names the domain and login name along with the error; it is
					// fired only when an event sink is given.
					event.fireWarnEvent(new StringBuffer().append("[BackupRequestTask.enableImpersonateUser] sLanDomain:").append(sLanDomain).append(" sLanLoginName=").append(sLanLoginName).append(" Error: ").append(e.getMessage()).toString());
				}
				return false;
			}
		}

		return true;
	}

	// Cached classes of the block request constructor parameters
	static Class stringClass;
	/**
	 * Both caches start as null and are filled when constructorParamTypes is built during class
	 * initialisation. A declaration without an initialiser does not reset them, so later lookups
	 * reuse the same Class objects.
	 */
	static Class connectionClass;
	static Class loadClass(String className)
	{
		try
		{
			// A missing class becomes NoClassDefFoundError with the ClassNotFoundException as its
			// cause, raised without a throws clause.
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw sneakyThrow(new NoClassDefFoundError().initCause(ex));
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T has no effect at run time, so the original throwable leaves unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
		// accepts it, but nothing is ever returned.
		throw (T) thrown;
	}
}
