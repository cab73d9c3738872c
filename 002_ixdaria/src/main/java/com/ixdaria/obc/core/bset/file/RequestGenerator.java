/*
 * Turns detected file changes into upload tasks for one backup set and runs them on a bounded
 * pool. The process methods sort each change by kind into a change table, and larger changed files
 * go to a queue for delta generation instead. run drains the table, builds a task object for each
 * entry's kind and submits it, and returns only after markStarted has been called and all work and
 * tasks are finished. parseMoves pairs added and deleted entries by name, modification date and
 * size so they upload as moves. generateDelta fetches server checksums and writes a delta file,
 * falling back to a full upload on failure. The stopped flag, the sleeper gate and the statistics
 * tracker are shared across these threads.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.LogDeltaEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupEventSource;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupLimiter;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BlockInputStream;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.DeltaCache;
import com.ixdaria.encryptedio.DeltaEventSource;
import com.ixdaria.encryptedio.DeltaException;
import com.ixdaria.encryptedio.DeltaGenerator;
import com.ixdaria.encryptedio.DeltaInterruptedException;
import com.ixdaria.encryptedio.DeltaListener;
import com.ixdaria.encryptedio.DeltaOptions;
import com.ixdaria.encryptedio.DeltaSourceException;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.MaxDeltaSizeExceededException;
import com.ixdaria.encryptedio.RestoreOutputStream;
import com.ixdaria.encryptedio.ShallUploadSyncer;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.rpc.BlockRequest;
import com.ixdaria.obc.core.bset.rpc.DeltaRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class RequestGenerator implements BackupEventSource, Runnable
{
	/**
	 * Read once at class load; when set, it replaces the computed delta thread count below.
	 */
	private static final String MAX_DELTA_THREADS_PROPERTY = System.getProperty("com.ixdaria.obc.core.bset.file.RequestGenerator.maxDeltaThreads");
	
	/**
	 * With the property unset, the count is a quarter of the processors, clamped to 1..2. With 8
	 * processors, 8/4=2 gives 2; with 2 processors, 2/4=0 is raised to 1. A set property is parsed
	 * as-is, with no clamp.
	 */
	private static final int deltaThreadCount = MAX_DELTA_THREADS_PROPERTY == null? Math.min(2, Math.max(1, AppConfig.getProcessorCount()/4)): Integer.parseInt(MAX_DELTA_THREADS_PROPERTY);

	/**
	 * The default pool size for upload tasks: the processor count, capped at 4. For example, 2
	 * processors gives 2 and 16 gives 4.
	 */
	public final static int maxThreads = Math.min(4, AppConfig.getProcessorCount());
	
	/**
	 * Overrides maxThreads in the constructor. When it is absent or not numeric, parseInt throws
	 * NumberFormatException, which is swallowed there, so maxThreads stays in force.
	 */
	public final static String MAX_CONCURRENT_REQUEST_PROPERTY=System.getProperty("com.ixdaria.obc.core.bset.file.RequestGenerator.maxConcurrentRequest");
	
	/**
	 * Added to backupEvent when run starts and removed in run's finally block.
	 */
	protected EventListener eventListener = new ReindexTriggerListener(this);

	/**
	 * Started by run alongside the statistics thread; it receives this generator so it can reach
	 * the delta accessors at the bottom of the class.
	 */
	private Thread deltaThread = new DeltaGenerateThread(this, "DeltaGenerateThrd");
	
	protected ObcRes resources = BackupContext.getResources();
	/**
	 * Passed to every task; generateDelta also takes nextId from it to build a unique temporary
	 * message id.
	 */
	protected BackupDestination runtimeOptions = new BackupDestination();
	protected long startTime = System.currentTimeMillis();
	
	protected BackupSet backupJob;
	protected String host;
	protected String account;
	protected String backupSetName;
	protected String jobId;
	protected String backupSetId;

	/**
	 * Only assigned when a non-null limiter is given. A null limiter is treated as always ready by
	 * run and hasPendingWork.
	 */
	protected BackupLimiter backupLimiter;

	protected BackupSetEvent backupEvent;

	/**
	 * Volatile because stop and cancel set it from other threads while run, parseMoves and
	 * waitForCompletion poll it.
	 */
	protected volatile boolean stopped = false;
	protected BackupContext backupSetContext;

	protected BlockRequest rpcClient;
	/**
	 * Timed waits in run, waitForCompletion and the delta retry go through this gate, so a signal
	 * can end a wait before its timeout.
	 */
	protected SignalGate sleeper = new SignalGate();

	protected boolean localCopy = false;

	protected MacUtil checksumCache = null;
	protected ProgressHandler cacheFile = null;
	/**
	 * Holds the classified changes. run takes entries with next, and parseMoves rewrites pairs of
	 * entries in it.
	 */
	protected BackupFileChangeTable bfTable = new BackupFileChangeTable();
	/**
	 * Files picked by processNewFile for delta generation; isBusy counts it as outstanding work
	 * until it is empty.
	 */
	protected BackupFileQueue deltaQueue = new BackupFileQueue();
	protected ArrayList pendingTasks = new ArrayList();

	// delta settings
	protected boolean deltaEnabled = false;
	protected boolean deltaEnabledForJob = false;
	/**
	 * Files must be strictly larger than this size to be considered for delta generation.
	 */
	private long deltaSizeThreshold = 0;
	
	// objects used for checking whether generator has started or not
	private volatile boolean started = false;

	public boolean firstRun = false;
	public LogDeltaEvent deltaEvent = new LogDeltaEvent();
	/**
	 * Makes the "delta not enabled" warning fire at most once per generator, however many files
	 * qualify.
	 */
	private boolean deltaDisabledWarned = false;

	protected MAPIExMessageBackupManager mapiManager = null;

	protected volatile boolean cancelled = false;
	
	protected VmHost cryptoKey = null;
	
	protected int retryCount = 1;
	
	private ConcurrencyManager concurrencyManager;
	private volatile int activeTask = -1;
	
	protected String deltaMode;
	
	protected ProgressTracker statistics;
	
	protected DeltaEventSource eventManager = new DeltaEventSource();
	/**
	 * lastFileSize and lastDeltaSize describe the delta currently being generated. The static
	 * accessors below expose them, and the revert paths in generateDelta subtract lastDeltaSize.
	 */
	private long lastFileSize;
	private long lastDeltaSize;
	
	private boolean skipped = false;
	
	/**
	 * A separate pool for delta work, sized by deltaThreadCount. isDeltaBusy and cancel inspect
	 * it.
	 */
	private ConcurrencyManager deltaGroup = new ConcurrencyManager("CM-Delta-Generate-Group", deltaThreadCount);

	/**
	 * Set from outside through setDeltaPending. It keeps isDeltaBusy true while a delta is about
	 * to start, even before deltaGroup shows a task.
	 */
	private boolean deltaPending = false;
	
	protected DeltaListener deltaListener = new DeltaEventLogger(this);
	
	public RequestGenerator(BackupSetEvent backupEvent, BackupSet backupJob, String jobId, BackupLimiter backupLimiter, BackupDestination runtimeOptions, BackupContext rbContext, String deltaMode)
	{
		// The shorter constructors all delegate to the full one. They default localCopy to false,
		// the mail manager and crypto key to null, and create a fresh ProgressTracker on the same
		// event.
		this(backupEvent, backupJob, jobId, backupLimiter, runtimeOptions, rbContext, deltaMode, false);
	}
	
	public RequestGenerator(BackupSetEvent backupEvent, BackupSet backupJob, String jobId, BackupLimiter backupLimiter, BackupDestination runtimeOptions, BackupContext rbContext, String deltaMode, boolean localCopy)
	{
		this(backupEvent, backupJob, jobId, backupLimiter, runtimeOptions, rbContext, deltaMode, localCopy, null, null, new ProgressTracker(backupEvent));
	}

	public RequestGenerator(BackupSetEvent backupEvent, BackupSet backupJob, String jobId, BackupLimiter backupLimiter, BackupDestination runtimeOptions, BackupContext rbContext, String deltaMode, boolean localCopy, MAPIExMessageBackupManager mapiManager)
	{
		this(backupEvent, backupJob, jobId, backupLimiter, runtimeOptions, rbContext, deltaMode, localCopy, mapiManager, null, new ProgressTracker(backupEvent));
	}
	
	public RequestGenerator(BackupSetEvent backupEvent, BackupSet backupJob, String jobId, BackupLimiter backupLimiter, BackupDestination runtimeOptions, BackupContext rbContext, String deltaMode, boolean localCopy, VmHost cryptoKey)
	{
		this(backupEvent, backupJob, jobId, backupLimiter, runtimeOptions, rbContext, deltaMode, localCopy, null, cryptoKey, new ProgressTracker(backupEvent));
	}

	/**
	 * backupJob and rbContext must be non-null, since the id, server info and settings are read
	 * from them directly. Fields are filled before the pool is created because
	 * getConcurrencyManagerName reads backupSetName.
	 */
	public RequestGenerator(BackupSetEvent backupEvent, BackupSet backupJob, String jobId, BackupLimiter backupLimiter, BackupDestination runtimeOptions, BackupContext rbContext, String deltaMode, boolean localCopy, MAPIExMessageBackupManager mapiManager, VmHost cryptoKey, ProgressTracker statistics)
	{
		this.backupJob = backupJob;
		backupSetId = backupJob.getId();
		this.backupEvent = backupEvent;

		if(backupLimiter != null) this.backupLimiter = backupLimiter;

		this.backupSetContext = rbContext;

		this.checksumCache = rbContext != null? rbContext.getAttributeComparator() :null;
		this.cacheFile = rbContext != null? rbContext.getProgressHandler() :null;

		host = rbContext.getServerInfo().getHost();
		account = rbContext.getServerInfo().getLoginName();
		backupSetName = backupJob.getName();
		this.jobId = jobId;
		
		this.deltaEnabled = rbContext.getSettings().isDeltaEnabled();
		this.deltaEnabledForJob = backupJob.isDeltaEnabled();
		this.deltaSizeThreshold = backupJob.getDeltaThreshold();

		this.localCopy = localCopy;
		
		this.deltaMode = deltaMode;
		
		this.mapiManager = mapiManager;
		
		this.cryptoKey = cryptoKey;
		
		this.statistics = statistics;
		
		int cpuThreads = maxThreads;
		try
		{
			cpuThreads = Integer.parseInt(MAX_CONCURRENT_REQUEST_PROPERTY);
		}
		catch(NumberFormatException nfe){}
		// The pool name embeds the backup set name, set a few lines above.
		this.concurrencyManager = new ConcurrencyManager(getConcurrencyManagerName(), cpuThreads);
	}

	public void init()
	{
		// Both structures live under the set's cache directory; run and the process methods work
		// on them.
		bfTable.createTable(backupJob.getCacheDir(), "bfTable");
		deltaQueue.open(backupJob.getCacheDir(), "deltaQueue");
	}
	
	public void run()
	{
		long WAIT_INTERVAL = 500;

		// Listeners are registered before any thread starts, and the finally block undoes this on
		// every exit path.
		backupEvent.addListener(eventListener);
		
		eventManager.addListener(deltaListener);
		
		try
		{
			
			Thread statisticsThread = new Thread(statistics, "BackupStatistics");
			statisticsThread.start();
			
			deltaThread.start();
	
			while(true)
			{
				// True only when a limiter exists and is not ready; in that state run holds off
				// its final submit.
				boolean busy = backupLimiter != null && !backupLimiter.isReady();
	
				// The exit test requires markStarted to have been called, no changes or delta work
				// left (isBusy), a ready limiter, no cancellation and no running task. Any pending
				// rpcClient is handed to the limiter before breaking out.
				if(isStarted() && isBusy() && !busy && !isCancelled() && concurrencyManager.getTaskCount() == 0)
				{
					try
					{
						if(rpcClient != null)
						{
							backupLimiter.submit(rpcClient);
							rpcClient = null;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				
				if (stopped)
				{
					break;
				}
	
				// isBusy is true when nothing is left to hand out, so in that case the loop just
				// waits up to 500 ms for a signal.
				if (isBusy())
				{
					sleeper.awaitSignal(WAIT_INTERVAL);
				}
				else
				{
					BackupFile backupFile = null;
					try
					{
						// Drains every entry the table currently yields, one task per entry, until
						// the table is empty or the generator stops.
						while (!stopped && (backupFile = bfTable.next()) != null)
						{
							FileTaskType fileTaskType = backupFile.getTaskType();
							BackupRequestTask fileTask = null;
							String taskName = null;
							if (fileTaskType.isNew())
							{
								fileTask = newFileTask(backupFile);
								taskName = "[RequestGenerator][NewFileTask] " + backupFile.getSourcePath();
							}
							else if (fileTaskType.isUpdate())
							{
								fileTask = updateFileTask(backupFile, deltaMode);
								taskName = "[RequestGenerator][UpdateFileTask] " + backupFile.getSourcePath();
							}
							else if (fileTaskType.isDelete())
							{
								fileTask = deleteFileTask(backupFile);
								taskName = "[RequestGenerator][DeleteFileTask] " + backupFile.getFullPath();
							}
							else if (fileTaskType.isPermission())
							{// permission change
								fileTask = permissionTask(backupFile);
								taskName = "[RequestGenerator][UpdatePermissionTask] " + backupFile.getSourcePath();
							}
							else if (fileTaskType.isCopy())
							{// copy file
								fileTask = copyFileTask(backupFile);
								taskName = "[RequestGenerator][CopyFileTask] " + backupFile.getSourcePath();
							}
							else if (fileTaskType.isMove())
							{
								// move file
								fileTask = moveFileTask(backupFile);
								taskName = "[RequestGenerator][MoveFileTask] " + backupFile.getSourcePath() + " -> " + backupFile.getFullPath();
							}
							else
								throw new RuntimeException("This should never be called because there should be no other value");
	
							// The task joins the shared pool. The run exit test waits until the
							// pool's task count is zero.
							concurrencyManager.submit(fileTask, taskName);

							// Once submitted, the entry is passed back through add and the local
							// reference is cleared, so the catch below does not add it a second
							// time.
							bfTable.add(backupFile);
							backupFile = null;
						}

						sleeper.awaitSignal(WAIT_INTERVAL);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// Only an entry taken but not yet submitted is still referenced here, and
						// it is returned to the table.
						if (backupFile != null)
						{
							bfTable.add(backupFile);
						}
					}
				}
			}
		}
		finally
		{
			// Runs however the loop ends, including after stop, so listeners are detached and the
			// no-more-requests event is always fired.
			statistics.finish();
			
			backupEvent.removeListener(eventListener);
			
			eventManager.removeListener(deltaListener);
	
			fireNoMoreRequests();
		}
	}
	
	protected NewFileTask newFileTask(BackupFile backupFile) throws FileBackupExpt
	{
		// Each task factory passes null in the same argument position. They are protected, so a
		// subclass can return its own task types.
		return new NewFileTask(this, backupFile, runtimeOptions, null, mapiManager, cryptoKey);
	}
	
	protected UpdateFileTask updateFileTask(BackupFile backupFile, String deltaGenMode) throws FileBackupExpt
	{
		return new UpdateFileTask(this, backupFile, runtimeOptions, deltaGenMode, null, mapiManager, cryptoKey);
	}

	protected DeleteFileTask deleteFileTask(BackupFile backupFile) throws FileBackupExpt
	{
		return new DeleteFileTask(this, backupFile, runtimeOptions, null, mapiManager);
	}

	protected MoveFileTask moveFileTask(BackupFile backupFile) throws FileBackupExpt
	{
		return new MoveFileTask(this, backupFile, runtimeOptions, null, mapiManager);
	}
	protected FileCopyTask copyFileTask(BackupFile backupFile) throws FileBackupExpt {
		return new FileCopyTask(this, backupFile, runtimeOptions, null, mapiManager);
	}
	protected UpdatePermissionTask permissionTask(BackupFile backupFile) throws FileBackupExpt
	{
		return new UpdatePermissionTask(this, backupFile, runtimeOptions, null, mapiManager);
	}
	
	protected boolean isStopped()
	{
		return stopped;
	}

	public final BackupContext getBackupSetContext()
	{
		return backupSetContext;
	}
	
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public BackupSet getBackupJob()
	{
		return backupJob;
	}

	public String getHost()
	{
		return host;
	}

	public String getAccount()
	{
		return account;
	}

	public String getBackupSetName()
	{
		return backupSetName;
	}
	
	/**
	 * Names the job the next tasks upload into, as a continuous job moves on to its next job.
	 */
	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public String getJobId()
	{
		return jobId;
	}

	// queue file for delta generation
	public void queueDelta(BackupFile backupFile)
	{
		// The file's full size is counted as delta source up front; generateDelta subtracts it
		// again on each path where no delta results.
		deltaQueue.add(backupFile);

		statistics.addDeltaSourceSize(backupFile.getFileSize());
	}

	public void processUpdatedFile(BackupFile backupFile)
	{
		// Every process method works on a clone, so the caller's entry keeps its own task type;
		// processMove is the exception.
		BackupFile backupFile2 = (BackupFile)backupFile.clone();
		// A forced update skips all delta checks. It is queued as NEW_FILE with a checksum path,
		// so a new checksum file is written for it.
		if(backupFile2.isForcedUpdate())
		{
			final String absolutePath = backupJob.getChecksumFile(backupFile2.getName(), localCopy).getAbsolutePath();
			backupFile2.setChecksumPath(absolutePath);

			backupFile2.setTaskType(FileTaskType.NEW_FILE);

			statistics.updateCount(backupFile2, true);

			bfTable.addNew(backupFile2);

			return;
		}

		if(backupFile2.isDir())
		{
			backupFile2.setTaskType(FileTaskType.NEW_DIR);

			statistics.updateCount(backupFile2, true);

			bfTable.addNew(backupFile2);

			return;
		}

		// Links never get a checksum path. For example, with a threshold of 1024, a 1024-byte file
		// fails the strict test and a 1025-byte file passes it.
		if(deltaEnabledForJob && !BackupFile.isLinkType(backupFile2.getFileSystemObjectType()))
		{
			// checks for delta, must be larger than threshold
			long updatedFileSize = backupFile2.getFileSize();
			boolean needDelta = updatedFileSize > deltaSizeThreshold && updatedFileSize > 0;

			if(needDelta)
			{
				// When the set wants delta but the global setting is off, a warning is logged once
				// and the file goes in with no checksum path.
				if(!deltaEnabled)
				{
					if(!deltaDisabledWarned)
					{
						final String logMsg = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
						backupEvent.fireLogWarnEvent(logMsg);
						deltaDisabledWarned = true;
					}
				}
				else
				{
					final String absPath = backupJob.getChecksumFile(backupFile2.getName(), localCopy).getAbsolutePath();
					backupFile2.setChecksumPath(absPath);
				}
			}
		}

		// This path only records a checksum path and never queues a delta; every non-directory
		// entry is queued here as NEW_FILE.
		backupFile2.setTaskType(FileTaskType.NEW_FILE);

		statistics.updateCount(backupFile2, true);

		bfTable.addNew(backupFile2);
	}

	public void processNewFile(BackupFile backupFile)
	{
		BackupFile backupFile2 = (BackupFile)backupFile.clone();
		// Starts as type "F" with task UPDATED_FILE. Only the path that queues a delta leaves the
		// table untouched, and every other path falls through to addUpdate.
		backupFile2.setType("F");

		backupFile2.setTaskType(FileTaskType.UPDATED_FILE);

		statistics.updateCount(backupFile2, true);

		if(deltaEnabledForJob && !BackupFile.isLinkType(backupFile2.getFileSystemObjectType()))
		{
			// checks for delta, must be larger than threshold
			long newFileSize = backupFile2.getFileSize();
			boolean needDelta = newFileSize > deltaSizeThreshold && newFileSize > 0;


			if(needDelta)
			{
				if(!deltaEnabled)
				{
					if(!deltaDisabledWarned)
					{
						final String msg = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
						backupEvent.fireLogWarnEvent(msg);

						deltaDisabledWarned = true;
					}
				}
				else
				{
					final String abPath = backupJob.getChecksumFile(backupFile2.getName(), localCopy).getAbsolutePath();
					backupFile2.setChecksumPath(abPath);

					if(backupFile2.isCorrupted())
					{
						final String msg = resources.getMessage("CORRUPTED_FULL_FILE_UPLOAD_FULL", backupFile2.getFullPath());

						backupEvent.fireLogInfoEvent(msg);
						backupEvent.fireLogServerInfoEvent(msg);
					}
					else if(backupFile.getNumOfDeltaMade() >= backupJob.getMaxDeltaCount() && backupJob.getMaxDeltaCount() != -1)
					{
						final String msg = resources.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", new Object[] { backupFile.getFullPath(), Integer.toString(backupJob.getMaxDeltaCount())});

						backupEvent.fireLogInfoEvent(msg);
						backupEvent.fireLogServerInfoEvent(msg);
					}
					else
					{
						// An empty deltaMode is replaced by the set's mode and stored in the
						// field, so later calls and run's updateFileTask use the resolved value.
						if("".equals(deltaMode))
						{
							deltaMode = backupJob.getDeltaMode();
						}
						
						// Any mode other than "F" sends the file to the delta queue and returns,
						// so it never reaches bfTable.addUpdate.
						if(!"F".equals(deltaMode))
						{
							queueDelta(backupFile2);

							return;
						}
					}
				}
			}
		}
		
		bfTable.addUpdate(backupFile2);
	}

	public void processDeletedFile(BackupFile backupFile)
	{
		BackupFile backupFile2 = (BackupFile)backupFile.clone();

		// The first matching test wins, so a link to a directory is marked DELETED_LINK_TO_DIR
		// before the plain link and directory tests are tried.
		if(backupFile2.isFileSystemObjectToDir())
			backupFile2.setTaskType(FileTaskType.DELETED_LINK_TO_DIR);
		else if(backupFile2.isFileSystemObject())
			backupFile2.setTaskType(FileTaskType.DELETED_LINK);
		else if(backupFile2.isDir())
			backupFile2.setTaskType(FileTaskType.DELETED_DIR);
		else
			backupFile2.setTaskType(FileTaskType.DELETED_FILE);

		bfTable.addDelete(backupFile2);

		statistics.updateCount(backupFile2, true);
	}
	
	public void processPermissionChange(BackupFile backupFile)
	{
		BackupFile backupFile2 = (BackupFile)backupFile.clone();

		backupFile2.setTaskType(FileTaskType.PERMISSION_CHANGE);

		bfTable.addPermissionUpdate(backupFile2);

		statistics.updateCount(backupFile2, true);
	}

	public void processRename(BackupFile backupFile)
	{
		BackupFile backupFile2 = (BackupFile)backupFile.clone();

		backupFile2.setTaskType(FileTaskType.RENAME);

		// Renamed entries go through putRenamed; revertMove relies on this to record the target of
		// a detected move.
		bfTable.putRenamed(backupFile2);
		
		statistics.updateCount(backupFile2, true);
	}

	public void processMove(BackupFile orgFile, BackupFile targetFile)
	{
		// Unlike the other process methods, this sets the task type on the caller's objects and
		// then stores clones. Either side may be null, and only the non-null sides are counted and
		// stored.
		if(orgFile != null)
		{
			orgFile.setTaskType(FileTaskType.DELETED_FILE);
			statistics.updateCount(orgFile, true);
			bfTable.putMoved((BackupFile)orgFile.clone());
		}
		if(targetFile != null)
		{
			targetFile.setTaskType(FileTaskType.UPDATED_FILE);
			statistics.updateCount(targetFile, true);
			bfTable.putMoved((BackupFile)targetFile.clone());
		}
	}

	public void stop()
	{
		// Also makes isBusy return true and reportTotals return early. run sees the flag at its
		// next check and exits.
		stopped = true;
		bfTable.close();
		deltaQueue.close();
	}

	public boolean isBusy()
	{
		// Despite its name, the method is true when there is nothing left to hand out: the table
		// is empty, the delta queue is empty and no delta is pending or running.
		if(stopped) return true;

		return bfTable.isEmpty() && deltaQueue.isEmpty() && !isDeltaBusy();
	}
	
	protected void markStarted()
	{
		// run cannot finish until this is called. The END category given to the table marks where
		// its input ends.
		started = true;
		bfTable.setEndCategory(FileTaskType.END);
	}

	protected void clearTasks()
	{
		bfTable.clear(FileTaskType.ALL);
	}

	protected boolean isStarted()
	{
		return started;
	}	

	/**
	 * Waits until the run loop's end condition holds (input ended, nothing queued or generating,
	 * no task running) or the generator stops, then reports the totals.
	 */
	public void waitForCompletion()
	{
		// Polls every 500 ms; the sleeper can wake it early.
		while (!stopped && !(isStarted() && isBusy() && concurrencyManager.getTaskCount() == 0))
		{
			sleeper.awaitSignal(500);
		}
		reportTotals();
	}
	
	// loads the request classes by name
	static Class     loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}
	static Class newFileClass;
	static Class updatedFileClass;
	static Class deletedFileClass;
	static Class copyFileClass;
	static Class permissionClass;
	static Class movedFileClass;
	
	public Class     getNewFileClass()
	{
		// Each getter loads its class by name on first use and caches it in a static field shared
		// by all generators.
		return newFileClass == null? newFileClass=loadClass("com.ixdaria.obc.core.bset.rpc.NewFile"): newFileClass;
	}
	public Class     getUpdatedFileClass()
	{
		return updatedFileClass == null? updatedFileClass=loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile"): updatedFileClass;
	}
	public Class     getDeletedFileClass()
	{
		return deletedFileClass == null? deletedFileClass=loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile"): deletedFileClass;
	}
	public Class getCopyFileClass() {
		return copyFileClass == null ? copyFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile") : copyFileClass;
	}
	public Class getPermissionClass()
	{
		return permissionClass == null? permissionClass=loadClass("com.ixdaria.obc.core.bset.rpc.UpdatePermission"): permissionClass;
	}
	public Class     getMovedFileClass()
	{
		return movedFileClass == null? movedFileClass=loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile"): movedFileClass;
	}
	protected void fireNoMoreRequests()
	{
		backupEvent.fireNoMoreRequestEvent("");
	}

	public BackupSetEvent getBackupEvent()
	{
		return backupEvent;
	}

	/**
	 * Reverses the counts of both sides of a detected move. The target is then queued as a
	 * move, which counts it once again.
	 */
	protected void revertMove(BackupFile targetFile, BackupFile orgFile)
	{
		// The deleted original goes back through add. Its count and the target's count are both
		// reversed, and processRename counts the target once more as a rename.
		bfTable.add(orgFile);

		statistics.updateCount(targetFile, false);
		statistics.updateCount(orgFile, false);

		processRename(targetFile);
	}

	protected String getMovedFilesMessage()
	{
		return resources.getMessage("BS_GETTING_MOVED_FILES_LIST");
	}

	public void reportTotals()
	{
		// Skipped after stop or cancel, because the counts would be incomplete.
		if(stopped) return;

		String newFileTotalMsg = resources.getMessage("BS_NEW_FILE_TOTAL", new
				Integer(statistics.getNewFileCount()));
		// One event object is reused for every total; only its message changes between firings,
		// while path and progress stay as set here.
		LogBackupEvent lbe = new LogBackupEvent();
		lbe.message = newFileTotalMsg;
		lbe.path = "";
		lbe.progress = -1;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(newFileTotalMsg);

		String newDirTotalMsg = resources.getMessage("BS_NEW_DIRECTORY_TOTAL", new
				Integer(statistics.getNewDirCount()));
		lbe.message = newDirTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(newDirTotalMsg);

		String newLinkTotalMsg = resources.getMessage("BS_NEW_LINK_TOTAL", new
				Integer(statistics.getNewLinkCount()));
		lbe.message = newLinkTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(newLinkTotalMsg);

		// The updated-file total is read from getSkippedFileCount.
		String updatedFileTotalMsg = resources.getMessage("BS_UPDATED_FILE_TOTAL", new
				Integer(statistics.getSkippedFileCount()));
		lbe.message = updatedFileTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(updatedFileTotalMsg);

		// display update permission report
		if(backupJob.isUpdatePermissionEnabled() || (AppConfig.resourceMode))
		{
			String permissionMsgKey = "BS_UPDATE_PERMISSION_TOTAL";

			if(AppConfig.resourceMode) permissionMsgKey = "BS_UPDATE_RESOURCE_TOTAL";

			String updatePermissionTotalMsg = resources.getMessage(permissionMsgKey, new
					Integer(statistics.getPermissionCount()));
			lbe.message = updatePermissionTotalMsg;
			backupEvent.fireLogBackupEvent(lbe);
			backupEvent.fireLogInfoEvent(updatePermissionTotalMsg);
		}

		String deletedFileTotalMsg = resources.getMessage("BS_DELETED_FILE_TOTAL", new
				Integer(statistics.getDeletedFileCount()));
		lbe.message = deletedFileTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(deletedFileTotalMsg);

		String deletedDirTotalMsg = resources.getMessage("BS_DELETE_DIRECTORY_TOTAL", new
				Integer(statistics.getDeletedDirCount()));
		lbe.message = deletedDirTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(deletedDirTotalMsg);

		String deletedLinkTotalMsg = resources.getMessage("BS_DELETED_LINK_TOTAL", new
				Integer(statistics.getDeletedLinkCount()));
		lbe.message = deletedLinkTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(deletedLinkTotalMsg);

		String movedFileTotalMsg = resources.getMessage("BS_MOVED_FILE_TOTAL", new
				Integer(statistics.getMovedFileCount()));
		lbe.message = movedFileTotalMsg;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(movedFileTotalMsg);
	}
	
	// match new and deleted entries of the same name to detect moved files
	public void parseMoves()
	{
		String message = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", getMovedFilesMessage());

		LogBackupEvent lbe = new LogBackupEvent();
		lbe.message = message;
		lbe.path = "";
		lbe.progress = -1;
		backupEvent.fireLogBackupEvent(lbe);
		backupEvent.fireLogInfoEvent(message);
		backupEvent.fireLogLocalInfoEvent(message);
		
		try
		{
			if(ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] start");

			int deleteCount = statistics.getDeletedFileCount();
			int fileCount = statistics.getNewFileCount();

			// Picks the cheaper side to scan. With 10 deletions the limit is 10<<4=160: 100 new
			// files scans the added entries, while 200 scans the deleted ones.
			if (fileCount <= (deleteCount << 4))
			{
				Iterator iterator = bfTable.iterateAdded();

				while(iterator.hasNext())
				{
					BackupFile curFile = (BackupFile)iterator.next();
					// Cloned before any change so setEndKey gets this entry's key even after the
					// entry is removed or rewritten.
					BackupFileChangeKey endKey = (BackupFileChangeKey)curFile.getKey().clone();

					if(stopped)
						return;

					// Forced updates are never paired with a deletion; only their key is recorded.
					if(curFile.isForcedUpdate())
					{
						bfTable.setEndKey(endKey);
						continue;
					}

					String filepath = curFile.getFullPath();
					lbe = new LogBackupEvent();
					lbe.message = message;
					lbe.path = filepath;
					lbe.progress = -1;
					backupEvent.fireLogBackupEvent(lbe);

					String filename = new File(filepath).getName();
					String modifydate = curFile.getLastModified();
					String filesize = curFile.getActualOrgFileSize();
					BackupFile sameName = null;

					if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] finding same name'" + filename + "' path = " + filepath + "'");

					// Candidates are deleted entries of the same name and directory flag. The name
					// is then rechecked ignoring case.
					Iterator sameNameFiles = bfTable.searchDeleted(filename, curFile.isDir());

					while(sameNameFiles != null && sameNameFiles.hasNext())
					{
						if(stopped)
							return;

						BackupFile sameNameFile = (BackupFile)sameNameFiles.next();
						String sameNameFilePath = sameNameFile.getFullPath();
						String sameNameFileModifyDate = sameNameFile.getLastModified();
						String sameNameFileSize = sameNameFile.getActualOrgFileSize();

						if(!filename.equalsIgnoreCase(new File(sameNameFilePath).getName()))
						{
							continue;
						}

						if(ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found '" + sameNameFilePath + "'");

						// Directories match on path alone. An identical path cancels both entries
						// and their counts as no change. A path differing only in case becomes a
						// single updated entry through processMove.
						if(curFile.isDir())
						{
							if(filepath.equalsIgnoreCase(sameNameFilePath))
							{
								if(filepath.equals(sameNameFilePath)) // same case and path means no change
								{
									if(ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact file'" + sameNameFilePath + "'");

									statistics.updateCount(curFile, false);
									statistics.updateCount(sameNameFile, false);
									iterator.remove();
									sameNameFiles.remove();
								}
								else
								{
									if(ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact but different case file'" + sameNameFilePath + "'");

									iterator.remove();
									
									processMove(null, curFile);
									bfTable.commit();
								}
								
								break;
							}

							continue;
						}

						// For files, a candidate needs equal modification date and size. Later
						// matches replace earlier ones, so the last match wins unless a path check
						// breaks first.
						if(modifydate.equals(sameNameFileModifyDate) && filesize.equals(sameNameFileSize))
						{
							sameName = (BackupFile)sameNameFile.clone();

							// An identical path cancels both entries as no change. A path
							// differing only in letter case keeps the candidate and stops the
							// search, so it is treated as a move.
							if(filepath.equalsIgnoreCase(sameNameFilePath))
							{
								if(filepath.equals(sameNameFilePath)) // same case and path means no change
								{
									if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact file'" + sameNameFilePath + "'");
									statistics.updateCount(curFile, false);
									statistics.updateCount(sameNameFile, false);
									iterator.remove();
									sameNameFiles.remove();
									sameName = null;
									bfTable.commit();
								}
								break;
							}
						}
					}

					// The new entry leaves the added set and takes the deleted entry's path as its
					// source, then is requeued as a rename through revertMove.
					if(sameName != null)
					{
						if(ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] Move file from'" + sameName.getFullPath() + "' to '" + filepath + "'");
						iterator.remove();
						
						curFile.setSourcePath(sameName.getFullPath());
						curFile.setBackupJob(sameName.getInBackupJob());
						// Turns a delete plus new pair into one entry. The original is put back,
						// both counts are reverted, and the target is recorded as a move.
						revertMove(curFile, sameName);
					}
					
					bfTable.setEndKey(endKey);
				}
			}
			else
			{
				Iterator deletedFileIter = bfTable.iterateDeleted();
				
				if (ShallUploadSyncer.debugEnabled3) 
				{
					System.out.println("[RequestGenerator] [parseMove] start");
					System.out.println("Delete File Iterator =null? " + (deletedFileIter==null? "true":"false"));
				}
					

				// Mirror of the branch above, walking deletions and searching added entries.
				// Forced updates among the added entries are skipped as candidates.
				while (deletedFileIter != null && deletedFileIter.hasNext())
				{
					if(stopped)
						return;

					BackupFile deleteFile = (BackupFile) deletedFileIter.next();
					String filepath = deleteFile.getFullPath();

					lbe = new LogBackupEvent();
					lbe.message = message;
					lbe.path = filepath;
					lbe.progress = -1;
					backupEvent.fireLogBackupEvent(lbe);
					
					String filename = new File(filepath).getName();
					String modifydate = deleteFile.getLastModified();
					String filesize = deleteFile.getActualOrgFileSize();
					BackupFile sameName = null;

					if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] finding same name'" + filename + "' path = " + filepath + "'");

					Iterator sameNameFiles = bfTable.searchAdded(filename, deleteFile.isDir());

					while(sameNameFiles != null && sameNameFiles.hasNext())
					{
						if(stopped)
							return;

						BackupFile sameNameFile = (BackupFile)sameNameFiles.next();
						String sameNameFilePath = sameNameFile.getFullPath();
						String sameNameFileModifyDate = sameNameFile.getLastModified();
						String sameNameFileSize = sameNameFile.getActualOrgFileSize();

						if(!(new File(sameNameFilePath).getName()).equalsIgnoreCase(filename) || sameNameFile.isForcedUpdate())
						{
							continue;
						}

						if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found '" + sameNameFilePath + "'");

						if(deleteFile.isDir())
						{
							if(filepath.equalsIgnoreCase(sameNameFilePath))
							{
								if(filepath.equals(sameNameFilePath)) // same case and path means no change
								{
									if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact file'" + filepath + "'");
									statistics.updateCount(sameNameFile, false);
									statistics.updateCount(deleteFile, false);

									sameNameFiles.remove();
									deletedFileIter.remove();
								}
								else
								{
									if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact but different case file'" + filepath + "'");

									sameNameFiles.remove();
									processMove(null, sameNameFile);
								}

								bfTable.commit();
								break;
							}

							continue;
						}

						if (modifydate.equals(sameNameFileModifyDate) && filesize.equals(sameNameFileSize))
						{
							sameName = (BackupFile) sameNameFile.clone();

							if(filepath.equalsIgnoreCase(sameNameFilePath))
							{
								// same case and path means no change
								if(filepath.equals(sameNameFilePath))
								{
									if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] found exact file'" + filepath + "'");

									statistics.updateCount(sameNameFile, false);
									statistics.updateCount(deleteFile, false);

									sameNameFiles.remove();
									deletedFileIter.remove();

									sameName = null;
									bfTable.commit();

								}

								break;
							}
						}
					}

					if (sameName != null)
					{
						if (ShallUploadSyncer.debugEnabled3) System.out.println("[RequestGenerator] [parseMove] copy file from'" + sameName.getFullPath() + "' to '" + filepath + "'");

						// The matched added entry, here a clone, is put back and then given the
						// deleted file's path as its source before revertMove counts it as a
						// rename.
						bfTable.add(sameName);
						sameName.setSourcePath(deleteFile.getFullPath());
						sameName.setBackupJob(deleteFile.getInBackupJob());
						
						revertMove(sameName,deleteFile);
					}
				}
			}
		}
		finally
		{
			if (ShallUploadSyncer.debugEnabled3)
			{
				bfTable.dump();
				System.out.println("[RequestGenerator] [parseMove] end");
			}

			// Fires on every exit, including the early returns on stop, and reuses the last event
			// object with its path reset.
			String doneMsg = resources.getMessage("BS_GENERAL_MSG", message, resources.getMessage("BS_COMPLETE"));
			lbe.message = doneMsg;
			lbe.path = "";
			lbe.progress = -1;
			backupEvent.fireLogBackupEvent(lbe);
			backupEvent.fireLogLocalInfoEvent(doneMsg);
			backupEvent.fireLogInfoEvent(doneMsg);
		}
	}

	protected InputStream requestChecksum(String path, String encryptionKeyStr, String deltaGenMode, String lastBackupsetName) throws IOException
	{
		try
		{
			InputStream checksumStream = null;

			// Asks the server for the checksums of the given path, based on the named previous job
			// and the generation mode.
			DeltaRequest deltaRequest = new DeltaRequest(host, account, backupSetName, "Current", path, 1, backupSetContext, deltaGenMode, lastBackupsetName);

			try
			{
				checksumStream = deltaRequest.send();

				return new ChecksumInputStream(checksumStream);
			}
			catch(Exception e)
			{
				// A stream that opened before the failure is closed, then the failure is wrapped
				// in an IOException with a localized message and the original as cause.
				if(checksumStream != null) checksumStream.close();

				IOException io = new IOException(resources.getMessage("DELTA_CHK_ERROR", e.getMessage()));
				io.initCause(e);
				
				throw io;
			}
		}
		catch(Throwable t)
		{
			// the IOException is passed on although the method declares none
			throw sneakyThrow(t);
		}
	}

	public BackupFile generateDeltaForFile(BackupFile backupFile)
	{
		// Uses the generator's current deltaMode and applies the size-ratio limit.
		return generateDelta(backupFile, deltaMode, false);
	}
	
	public BackupFile generateDelta(BackupFile backupFile, String deltaGenMode, boolean excludeThreshold)
	{
		// The source path can be replaced later by a temporary copy for the MAPI mail set type.
		String mySourcePath = backupFile.getSourcePath();
		File myDeltaFile = backupJob.getDeltaFile(backupFile.getName(), localCopy);

		String lastJobName = "";

		String filePath = backupFile.getFullPath();
		long fileSize = backupFile.getFileSize();
		InputStream checksumStream = null;

		int deltaBlockSize = backupFile.getDeltaBlockSize();
		File checksumFile = backupFile.getChecksumFile();
		
		String displayPath = filePath;
		if("Microsoft Exchange Mail (MAPI)".equals(backupJob.getType()))
		{
			ObcLog.trace("BackupToLocal", "seedBackupMAPIMail");
			displayPath = MAPINodes.getDisplayPath(displayPath, backupFile.getExMailSubject());
		}

		try
		{
			try
			{
				// Mode "I" bases the delta on the file's last backup job; any other mode bases it
				// on its last full backup job.
				lastJobName = "I".equals(deltaGenMode) ? backupFile.getBackupJob() : backupFile.getFullBackupJob();
				checksumStream = requestChecksum(filePath, backupFile.getCrypto(), deltaGenMode, lastJobName);
			}
			catch(Exception e)
			{
				// Without checksums the file falls back to type "F", and its size is taken back
				// out of the delta source total added by queueDelta.
				backupFile.setType("F");

				String fullBackupMessage = resources.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", displayPath);
				fullBackupMessage = decorateMessage(fullBackupMessage);

				// revert
				statistics.addDeltaSourceSize(-fileSize);

				MessageEvent fullBackupMessage2 = new MessageEvent("gdt", fullBackupMessage);
				backupEvent.fireLogInfoEvent(fullBackupMessage2);
			}

			// Covers both a failed request and a request that returned no stream; in both cases
			// the caller gets null.
			if (checksumStream == null)
			{
				backupFile.setType("F");

				return null;
			}

			try
			{
				String deltaOptionString = "";
				if("D".equals(deltaGenMode))
				{
					deltaOptionString = resources.getMessage("DELTA_DIFFERENTIAL");
				}
				else
				{
					deltaOptionString = resources.getMessage("DELTA_INCREMENTAL");
				}

				String deltaGneration = resources.getMessage("DELTA_GEN_DELTA_FILE", deltaOptionString, lastJobName);
				deltaGneration = decorateMessage(deltaGneration);

				String myMessage = deltaGneration + "(" + filePath + ")";

				LogBackupEvent lbe = new LogBackupEvent();
				lbe.message = myMessage;
				lbe.path = displayPath;
				lbe.progress = -1;
				backupEvent.fireLogBackupEvent(lbe);

				MessageEvent fullBackupMessage = new MessageEvent("gdt", myMessage);
				backupEvent.fireLogInfoEvent(fullBackupMessage);
				backupEvent.fireLogServerInfoEvent(myMessage);

				if (checksumFile == null && ObcLog.debugEnabled)
					backupEvent.fireLogInfoEvent("[RequestGenerator] genDelta ChecksumFile=null");

				// The checksum file from the entry is written fresh while the delta is generated;
				// its directory is created first when missing.
				File storeCheckSumDir = checksumFile.getParentFile();

				try
				{
					if(!storeCheckSumDir.exists()) FileOps.mkdirs(storeCheckSumDir, true);
				}
				catch(Exception e)
				{
					String fullBackupMessage2 = e.getMessage();
					fullBackupMessage2 = decorateMessage(fullBackupMessage2);

					MessageEvent disableBS = new MessageEvent("gdt", resources.getMessage("DELTA_CHK_ERROR", fullBackupMessage2));
					backupEvent.fireLogErrorEvent(disableBS);
					statistics.addDeltaSourceSize(-fileSize);

					return null;
				}
				
				if("Microsoft Exchange Mail (MAPI)".equals(backupJob.getType()))
				{
					File targetFile = new File(backupJob.getTempDir() + File.separator + backupJob.getName());
					if(!targetFile.exists())
					{
						FileOps.mkdirs(targetFile, true);
					}

					// For the MAPI mail set type, the message is first saved into a temporary
					// folder named after the set, and the delta is computed from that saved copy.
					if(mapiManager == null) throw new BackupAbortException("MAPIExMessageBackupManager is not created");
					// save to a temporary message in the store
					String existingMailFolder = new File(backupFile.getFullPath()).getParent();

					String targetPath = targetFile.getAbsolutePath();
					// The id combines the current time with a hex counter from runtimeOptions, so
					// ids differ across calls.
					String uploadMessageID = (new StringBuffer())
							.append(Long.toString(System.currentTimeMillis()))
							.append(Integer.toHexString(runtimeOptions.nextId()))
							.append("_upload")
							.toString();

					mySourcePath = mapiManager.saveToMessage(existingMailFolder, backupFile.getExMailId(), targetPath, uploadMessageID);
				}

				DataOutputStream os = new DataOutputStream(RestoreOutputStream.open(checksumFile.getPath()));
				try
				{
					DeltaOptions deltaOptions = new DeltaOptions(deltaBlockSize, os);

					boolean isJunctionPoint = BackupFile.isLinkType(backupFile.getFileSystemObjectType());
					// For the virtualization set type, a non-empty target marks the entry as a
					// link instead of the file-system type.
					if ("VMware Virtualization".equals(backupJob.getType()))
						isJunctionPoint = !"".equals(backupFile.getTarget());

					// With the limit applied, a 1,000,000-byte file and a ratio of 50 allow at
					// most 500,000 bytes of delta. excludeThreshold removes the limit.
					long maxDeltaSize = excludeThreshold?Long.MAX_VALUE: fileSize * backupJob.getDeltaRatio() / 100;

					// The base class returns -1; subclasses can supply a value per source path.
					int rollingUnit = getRollingUnit(mySourcePath);
					
					if (ObcLog.debugEnabled) backupEvent.fireLogInfoEvent((new StringBuffer())
							.append("[RequestGenerator] genDelta sFilePath=")
							.append(mySourcePath)
							.append(" lUpdatedFileSize ")
							.append(fileSize)
							.append(" sDisplayPath=")
							.append(displayPath)
							.append(" fDelta =")
							.append(myDeltaFile.getAbsolutePath())
							.append(" iRollingUnit=").append(rollingUnit)
							.append(" lMaxDeltaSize=").append(maxDeltaSize)
							.toString());

					DeltaGenerator deltaGenerator = new DeltaGenerator(deltaOptions, eventManager, mySourcePath, fileSize, displayPath, myDeltaFile, checksumStream, null, rollingUnit, maxDeltaSize);
					deltaEvent=new LogDeltaEvent();
					deltaEvent.message=resources.getMessage("BLACKET",deltaOptionString);
					deltaEvent.path=displayPath;

					// Reset before generation so the revert paths below only subtract what this
					// run added.
					lastDeltaSize = 0;
					lastFileSize = fileSize;
					backupEvent.fireLogDeltaEvent(deltaEvent);
					try
					{
						// All server checksums are read, and the checksum stream is closed, before
						// the source file is opened.
						deltaGenerator.readChecksums();
					}
					finally
					{
						checksumStream.close();
					}

					InputStream inputStream = backupJob.openInputStream(mySourcePath, isJunctionPoint, cryptoKey);
					try
					{
						inputStream = BlockInputStream.wrap(inputStream);
						deltaGenerator.generate(inputStream);
					}
					finally
					{
						inputStream.close();
					}
				}
				finally
				{
					os.close();
				}
			}
			catch(DeltaSourceException dse)
			{
				// A source problem discards both output files and the counted delta size, logs a
				// 60-second retry notice, waits up to a minute, then starts over by calling
				// itself.
				if(FileOps.exists(myDeltaFile)) FileOps.delete(myDeltaFile);
				if(FileOps.exists(checksumFile)) FileOps.delete(checksumFile);

				statistics.addDeltaSize(-lastDeltaSize);

				String msg = resources.getMessage("DELTA_RETRY_GET_CHECKSUM", displayPath, new Long(60L));
				MessageEvent gfmb = new MessageEvent("gdt", msg);
				backupEvent.fireLogInfoEvent(gfmb);

				LogBackupEvent lbe = new LogBackupEvent();
				lbe.message = msg;
				lbe.path = "";
				lbe.progress = -1;
				backupEvent.fireLogBackupEvent(lbe);

				sleeper.awaitSignal(60000L);
				backupFile = generateDelta(backupFile, deltaGenMode, excludeThreshold);
				return backupFile;
			}
			catch(DeltaInterruptedException die)
			{
				//revert here start
				statistics.addDeltaSize(-lastDeltaSize);
				// An interrupt reverts both counters and deletes the outputs. It returns null
				// without changing the file's type.
				statistics.addDeltaSourceSize(-fileSize);
				if(FileOps.exists(myDeltaFile)) FileOps.delete(myDeltaFile);
				if(FileOps.exists(checksumFile)) FileOps.delete(checksumFile);
				//revert here end

				return null;
			}
			catch(MaxDeltaSizeExceededException mdsee)
			{
				// Exceeding maxDeltaSize reverts the counters, logs the ratio limit and switches
				// the file to a full upload of type "F".
				statistics.addDeltaSize(-lastDeltaSize);

				statistics.addDeltaSourceSize(-fileSize);

				final String msgHexDec = resources.getMessage(
						"BS_DELTA_BLOCK_OVER_RATIO",
						new Object[] {displayPath, Integer.toString(backupJob
								.getDeltaRatio())});
				String hexDecMsg = decorateMessage(msgHexDec);

				MessageEvent message = new MessageEvent("gdt", hexDecMsg);
				backupEvent.fireLogInfoEvent(message);
				backupEvent.fireLogServerInfoEvent(hexDecMsg);

				backupFile.setType("F");

				if(FileOps.exists(myDeltaFile)) FileOps.delete(myDeltaFile);
				if(FileOps.exists(checksumFile)) FileOps.delete(checksumFile);

				return null;
			}
			catch(DeltaException de)
			{
				// Any other delta failure is logged as a corrupt delta with its detail, and the
				// outputs are deleted.
				statistics.addDeltaSize(-lastDeltaSize);

				statistics.addDeltaSourceSize(-fileSize);

				final String msgDeltaCorrupt = resources.getMessage("DS_DELTA_CORRUPT", displayPath);
				String errorMessage = msgDeltaCorrupt
						+ FileTaskException.getErrorDetail(de);

				errorMessage = decorateMessage(errorMessage);

				MessageEvent message = new MessageEvent("gdt", errorMessage);
				backupEvent.fireLogInfoEvent(message);
				backupEvent.fireLogServerInfoEvent(errorMessage);

				if (ObcLog.debugEnabled)
					backupEvent.fireLogInfoEvent((new StringBuffer()).append(
							"[RequestGenerator] genDelta Error").append(filePath)
							.append(" Reason=").append(de.getMessage())
							.toString());

				if(FileOps.exists(myDeltaFile)) FileOps.delete(myDeltaFile);
				if(FileOps.exists(checksumFile)) FileOps.delete(checksumFile);

				return null;
			}
			finally
			{
				checksumStream.close();
			}

			long deltaSize = myDeltaFile.length();

			// Integer percentage of the source size. For example, a 150,000-byte delta of a
			// 1,000,000-byte file gives 15.
			long deltaRatio = (deltaSize * 100) / fileSize;

			Object summaryArgs[] = new Object[] { SizeFormatter.format(deltaSize), SizeFormatter.format(fileSize), Long.toString(deltaRatio) };

			String fCompletedMsg = (new StringBuffer()).append(
					resources.getMessage("DB_DELTA_GENERATE_SUMMARY",
					summaryArgs)).append(" (").append(displayPath)
					.append(")").toString();

			fCompletedMsg = decorateMessage(fCompletedMsg);

			MessageEvent deltaGen = new MessageEvent("gdt", fCompletedMsg);
			backupEvent.fireLogInfoEvent(deltaGen);
			backupEvent.fireLogServerInfoEvent(fCompletedMsg);

			// On success the entry now describes the delta: its type becomes the mode, and its
			// file, size and base job point at the delta.
			backupFile.setType(deltaGenMode);
			backupFile.setFile(myDeltaFile);
			backupFile.setFileSize(myDeltaFile.length());
			backupFile.setFullBackupJob(lastJobName);
			return backupFile;
		}
		catch(Exception e)
		{
			String convertDeltaMessage = resources.getMessage("DS_DELTA_CORRUPT", displayPath);
			// lastJobName is reused here to hold the error message; the method returns null
			// afterwards.
			lastJobName = convertDeltaMessage
					+ FileTaskException.getErrorDetail(e);
			lastJobName = decorateMessage(lastJobName);
			MessageEvent message = new MessageEvent("gdt", lastJobName);
			backupEvent.fireLogInfoEvent(message);
			backupEvent.fireLogServerInfoEvent(lastJobName);
			if (ObcLog.debugEnabled)
				backupEvent.fireLogInfoEvent((new StringBuffer()).append("[RequestGenerator] genDelta Error").append(filePath).append(" Reason=").append(e.getMessage()).toString());
			return null;
		}
		finally
		{
			// A fresh empty delta event is fired after every outcome, replacing the one fired when
			// generation began.
			deltaEvent = new LogDeltaEvent();
			backupEvent.fireLogDeltaEvent(deltaEvent);
		}
	}

	public ProgressTracker getStatistics()
	{
		return statistics;
	}

	public boolean hasPendingWork()
	{
		boolean busy = backupLimiter != null && !backupLimiter.isReady();

		// Returns true exactly when run's own exit test holds.
		return isBusy() && !busy && !isCancelled() && concurrencyManager.getTaskCount() == 0;
	}

	public synchronized void cancel()
	{
		// Synchronized, and a no-op once stopped, so the shutdown steps run at most once.
		if(stopped) return;

		stopped = true;
		
		concurrencyManager.shutdown(true);
		
		deltaGroup.shutdown(true);
		
		// Clears the DeltaCache, which is static and shared by the whole process, not just this
		// generator.
		DeltaCache.clear();
		
		// Sent through the same event source given to each DeltaGenerator, so generators still
		// running receive the interrupt.
		eventManager.fireInterrupt("");
	}
	
	protected int getRollingUnit(String srcPathOverride)
	{
		return -1;
	}
	
	protected String getFileExtension(String name)
	{
		// Only the part after the last dot is kept. "a.tar.gz" gives "gz", "README" gives "", and
		// "file." gives "".
		int i = name.lastIndexOf(".");
		if(i == -1) return "";
		
		return name.substring(i + 1);
	}
	
	protected String decorateMessage(String msg)
	{
		// Local-copy runs prefix every message with the local-copy label so their log lines can be
		// told apart.
		if (localCopy) return resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), msg);
		
		return msg;
	}
	
	public boolean isDeltaBusy()
	{
		// Busy while deltaGroup has any task or while another thread has marked a delta as
		// pending.
		return deltaGroup.getTaskCount() > 0 || deltaPending;
	}
	
	protected String getConcurrencyManagerName()
	{
		return (new StringBuffer()).append("[RequestGenerator.ConcurrencyManager] BackupSet=").append(backupSetName).toString();
	}
	
	/**
	 * These package-level static accessors let helper classes that hold a generator reference read
	 * and set its private delta state.
	 */
	static boolean  setDeltaPending(RequestGenerator generator, boolean  value)
	{
		return generator.deltaPending = value;
	}
	static ConcurrencyManager    getDeltaGroup(RequestGenerator generator)
	{
		return generator.deltaGroup;
	}
	static long     getLastFileSize(RequestGenerator generator)
	{
		return generator.lastFileSize;
	}
	static long     getLastDeltaSize(RequestGenerator generator)
	{
		return generator.lastDeltaSize;
	}
	static long     setLastDeltaSize(RequestGenerator generator, long value)
	{
		return generator.lastDeltaSize = value;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
