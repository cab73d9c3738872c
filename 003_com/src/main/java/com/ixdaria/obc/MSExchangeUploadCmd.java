/*
 * Runs one upload session for a backup set that may include a Microsoft Exchange source. The
 * constructor resolves the set, its IPC folder, the session time and an optional Exchange handler,
 * and it builds a task runner and a dispatcher that share a one-slot queue. run() starts the
 * loggers and calls executeBackup. Whatever happens, it then records the result, logs it and
 * completes the session. executeBackup either does only a local copy, or builds the remote tree on
 * a second thread while scanning the local tree, optionally copies locally, compares both trees
 * and dispatches the work. The static accessors let the listener and the remote builder read this
 * state and set the cancelled and remoteDownloadDone flags.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;

public class MSExchangeUploadCmd extends BackupTask
{
  /**
   * Tag handed to the IPC thread. If the held running tag already reads this value, another upload
   * is running and this session stops early.
   */
  private static String uploadType = "UPLOAD";
  private IpcThread ipcThread;
  
  /**
   * Registered on the event in the constructor and removed in completeBackup.
   */
  private EventListener listener = new UploadCmdListener(this);

	private boolean running = false;

  /**
   * Checked at the start of each phase and again before the remote thread starts; it is set from
   * outside through setCancelled.
   */
  private boolean cancelled = false;
  private TimedLatch timer = new TimedLatch();
	
  /**
   * Single-slot queue shared by taskRunner and dispatcher; both are built with this same instance
   * in the constructor.
   */
  private EventPipe semaphore = new BoundedTaskQueue(1);
  private RemoteFileTree remoteTree;
  private LocalFolderTree localTree;
  private BackupSet backupSet;
  private SequenceCounter stats;
  private DatabaseBackupEvent fileSet; 
	private String timestamp; 

  private long backupTimeMillis;
	private String backupType; 
	
  private BackupSessionLogger monitor; 
	private Thread remoteBuilderThread; 
	private ReflectionTestRunner taskRunner; 
  private BlockDispatcher dispatcher; 
	
  private ExchangeBackupJob exchangeHandler = null;
	
  private File backupDir;

  private File sourceDir;

  /**
   * Starts as "[info]". logResult changes it to "[erro]" or "[warn]", and completeBackup passes it
   * to the completed event, so logResult must run before completeBackup.
   */
  private String logPrefix = "[info]";

	private ReportGenerator localCopier;
	
  private boolean localCopyEnabled = false;
  private BackupToLocalLogger sessionMonitor = null;
  private Uploader uploader = null;
	private String backupSetId;

	private LocalFileTree localReader;

	/**
	 * Set through setRemoteDownloadDone. If it is still false after the remote thread has been
	 * joined and the session is not cancelled, executeBackup fails with an IOException.
	 */
	private boolean remoteDownloadDone = false;
    
  public MSExchangeUploadCmd(BackupContext context, String fileSetName, String timestamp, String backupType, BackupSetEvent event, String dataBackupSetId) throws MSExchangeExpt, BackupException {
    this(context, fileSetName, timestamp, backupType, event, dataBackupSetId, false);
  }
  
  public MSExchangeUploadCmd(BackupContext context, String fileSetName, String timestamp, String backupType, BackupSetEvent event, String dataBackupSetId, boolean reParse) throws MSExchangeExpt, BackupException {
    super(context, event);
    
    this.backupSet = context.getServerInfo().getBackupSet(fileSetName);
    
    this.timestamp = timestamp;
    this.backupDir = getIpcFile(context, this.backupSet, timestamp);
    // When parsing gives null, the session time falls back to the current clock.
    Date backupDate = DateUtil.parseDate(timestamp, "yyyy-MM-dd-HH-mm-ss");
    this.backupTimeMillis = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();
  
    this.backupType = backupType;
    this.stats = new SequenceCounter();
    this.fileSet = new DatabaseBackupEvent(backupSet, event, backupType);
    
	  // Only the first selected source starting with "Microsoft Exchange Server" creates the
	  // handler, in a temp folder named by the set id; with no such source the handler stays null
	  // and backupDatabase does nothing.
	  for (String str : (ArrayList<String>) backupSet.getSelectedSources()) {
		  if (str != null && str.startsWith("Microsoft Exchange Server")) {
			  File tempRoot = new File(backupSet.getTempDir(), backupSet.getId());
			  this.exchangeHandler = new ExchangeBackupJob(tempRoot.getAbsolutePath(), this.backupTimeMillis, backupSet, event, context);
			  break;
		  }
	  }  
    
    this.taskRunner = new ReflectionTestRunner(this.fileSet, event, backupSet, timestamp, this.semaphore, this.stats, context, dataBackupSetId);
    this.dispatcher = new BlockDispatcher(event, this.semaphore);
    
	// Trees are read from the index folder, or from the data folder when the index folder is not
	// accessible.
	this.sourceDir = backupSet.getIndexDir();
	if (!backupSet.isAccessible(sourceDir)) {
	  sourceDir = backupSet.getDataDir();		
	}
	
	// Extra local process initialization 
	this.backupSetId = dataBackupSetId;
	// Local copy needs both product support and the set's own local setting.
	localCopyEnabled = BackupContext.getProductConfig().isLocalCopySupported() && backupSet.getLocalSettings().isLocalEnabled();
	
	event.addListener(this.listener);
	
	this.ipcThread = new IpcThread(this.backupSet.getDataDir(), event, uploadType, "[Thread][BackupIpcThread]");
  }
  
  public final void run() {
	  // startMonitors runs before the try, so running is true and the loggers exist for the whole
	  // session.
	  this.startMonitors();
	  try {
		  this.executeBackup();			
	  } catch (Throwable e) {
		  event.fireLogErrorEvent(e.getMessage());
	  } finally {
		  this.recordBackupResult();
		  this.logResult(messages.getMessage(taskRunner.getStatus()));
		  this.completeBackup();
	  }
  }
  
  private final void executeBackup() throws MSExchangeExpt, IOException {
    enableBackupPrivilege2 (backupSet);
    // The backup privilege is enabled and the working thread drops to the lowest priority before
    // any work starts.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    
    File errorIpc;
    File warningIpc;
    try {
    	
      // Returning here still runs the outer finally block, which stops the IPC thread and deletes
      // backupDir.
      if (this.cancelled) return;
      
      // When the IPC thread holds a running tag equal to "UPLOAD", the session waits on a fresh
      // latch with 1000L, reports that it was interrupted by a running job and returns.
      if (this.ipcThread.isRunningHeld() && uploadType.equals(this.ipcThread.readRunningTag())) {
        TimedLatch waitTmLatch = new TimedLatch();
        waitTmLatch.await(1000L);
        event.fireInterruptedByRunning("");
        return;
      }
      
      errorIpc = new File(this.backupDir, "error");
      warningIpc = new File(this.backupDir, "warning");

      // Marker files left in the IPC folder set the final status key and are removed together with
      // the folder. The error check comes second, so if both markers are seen, the error key
      // overwrites the warning key.
      if (warningIpc.exists()) {
        this.taskRunner.statusKey = "BS_STOP_SUCCESS_WITH_WARNING";
        warningIpc.delete();
        if (this.backupDir.exists()) {
          FileUtil.delete(this.backupDir);
        }
      }
      if (errorIpc.exists()) {
        this.taskRunner.statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
        errorIpc.delete();
        if (this.backupDir.exists()) {
          FileUtil.delete(this.backupDir);
        }
      }

      // A headless run without JVM royalty ends with a warning status, and the IPC thread is never
      // started.
      if (!this.context.getServerInfo().isJvmRoyaltyEnabled() && SystemEnvironment.IS_HEADLESS) {
        event.fireLogWarnEvent(messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
        this.taskRunner.setStatus("BS_STOP_SUCCESS_WITH_WARNING");
        return;
      }
    
      if (!this.context.getServerInfo().isMSExchangeModuleEnabled()) {
        // Thrown outside the inner try, so no inner catch handles it; it passes through the
        // finally block and is logged by run().
        throw new MSExchangeExpt(messages.getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
      }

      this.ipcThread.start();

      try {

		this.backupDatabase();
		
		// Only the local copy runs when the offsite backup is skipped
		if (localCopyEnabled && this.backupSet.getLocalSettings().isVerifyAfter()) {
			if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath())) {
				
				String errorMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
				
				event.fireLogErrorEvent(errorMsg);
				event.fireLogLocalErrorEvent(errorMsg);
			  
			} else {
				
				IdMapping.debug("UploadMSExchangeCmd", "Skip offsite backup");
				this.buildLocalTree();
				this.readLocalFiles();
				this.runLocalCopy(true);
				
			}
		} else {
		
			IdMapping.debug("UploadMSExchangeCmd", "With offsite backup");
			// The remote tree is built on its own thread while the local tree is scanned on this
			// one; the join below waits for it before the trees are compared.
			this.startRemoteTreeBuild();
			this.buildLocalTree();
			
			if (localCopyEnabled) {
				IdMapping.debug("UploadMSExchangeCmd", "Local Copy Enable");
				if (!LocalBackupSettings.isValidPath(this.backupSet.getLocalSettings().getPath())) {
				String errorMsg = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalSettings().getPath());
        
				event.fireLogErrorEvent(errorMsg);
				event.fireLogLocalErrorEvent(errorMsg);
				
				} else {
				this.readLocalFiles();
				try {
					this.runLocalCopy(false);
				} catch (IOException e) {
					event.fireLogWarnEvent(e.getMessage());
				}
				}
			}
			if (this.remoteBuilderThread != null) {
				this.remoteBuilderThread.join();
			}
			if (!remoteDownloadDone && !this.cancelled) {
			throw new IOException(
				messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
					messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
					messages.getMessage("BS_FAILED")));
			}

			try {
				IdMapping.debug("UploadMSExchangeCmd", "BackupSetChangeFile");
			// The file set stays open from the tree comparison through dispatching and is always
			// closed.
			this.fileSet.open();
			this.finishBackupSet();
			this.runDispatcher(); 
			} finally {
			this.fileSet.close();
			}
		}
      } catch (IOException e) {

        // IOExceptions, such as the remote download failure above, are logged as warnings; other
        // exceptions are logged as errors, with their message used as a message key.
        event.fireLogWarnEvent(e.getMessage());

      } catch (Exception e) {

        event.fireLogErrorEvent(messages.getMessage(e.getMessage()));
      }
	} finally {
      // Runs on every exit from executeBackup: it stops the IPC thread, releases whichever trees
      // were built and deletes the IPC folder.
      this.ipcThread.requestStop();

      if (this.localTree != null) this.localTree.dispose();
      if (this.remoteTree != null) this.remoteTree.release();
      if (this.localReader != null) this.localReader.dispose();
      if (backupDir.exists()) {
        FileUtil.delete(this.backupDir);
      }
    }
  }

  private final void backupDatabase() {
  	if (this.cancelled) return;
	// Only "DATABASE" backups with an Exchange source reach the handler's cleanUp.
	if (!"DATABASE".equals(this.backupType)) return;
	
	if (this.exchangeHandler != null) {
	  this.exchangeHandler.cleanUp();
	}
  }

	private final void startRemoteTreeBuild() throws IOException {
		
		if (this.cancelled) return;
		
		SftIndexFile table = RemoteFileTree.createFileTable(sourceDir);
		this.remoteTree = new RemoteFileTree(table, "ROOT", this.event);
		this.remoteTree.flush();
		RemoteFileDownloader2 bldr = new RemoteFileDownloader2(this);
		
		// A cancel seen here means no thread is started; remoteBuilderThread stays null, the join
		// is skipped, and the cancelled flag keeps the missing download from raising an error.
		if (this.cancelled) return;
		
		this.remoteBuilderThread = new Thread(bldr, "Remote Tree Builder");
		this.remoteBuilderThread.start();
		
	}

  private final void buildLocalTree() throws MSExchangeExpt.ExchangeNotInstalled, IOException {
  	
	if (this.cancelled) return;
	
	SftIndexFile table = DirectoryList.createTree(sourceDir);
	this.localTree = new LocalFolderTree(table, context, this.event);
	this.localTree.init();
	// scan returns a replacement tree, which takes the place of the initialized one.
	this.localTree = this.localTree.scan(this.backupSet, this.event, this.backupTimeMillis);
  }
  
  private final void finishBackupSet() throws IOException {
  	
	if (this.cancelled) return; 
	
	// Needs both trees from the earlier steps; afterwards the local tree is cleared and the remote
	// tree closed before the work is dispatched.
	this.fileSet.compareTrees(this.remoteTree, this.localTree);
	this.localTree.clear();
	this.remoteTree.close();
	
	System.gc();
	System.gc();
	System.gc();
	System.runFinalization();
	
  }
  
  private final void runDispatcher() throws InterruptedException {
  
	if (this.cancelled) return;
	
	  // The dispatcher runs on its own thread while taskRunner runs on this one; both use the same
	  // one-slot queue. join keeps this method from returning until the dispatcher ends.
	  Thread disp = new Thread(this.dispatcher, "MSExchange BackupSet Dispatcher: '"
		   	+ this.backupSet.getName() + "'"
		   	);
	  disp.start();
	  Thread.sleep(500);
	  this.taskRunner.run();
	  disp.join();
	  
  }
  
  private final void startMonitors() {
	this.running = true;
	// The session logger always runs; the local-copy logger runs only when local copy is enabled,
	// which is why completeBackup checks both for null.
	this.monitor = new BackupSessionLogger(this.backupSet.getId(), this.timestamp, this.context);
	this.monitor.startLoggerThread();
	
	if (this.localCopyEnabled) {
		this.sessionMonitor = new BackupToLocalLogger(this.backupSet, this.timestamp, this.context);
		this.sessionMonitor.startLoggerThread();
	}
  }
  
  private final void completeBackup() {
	this.running = false;
	if (this.monitor != null) this.monitor.stopLoggerThread();
	if (this.sessionMonitor != null) this.sessionMonitor.stopLoggerThread();
	try {
	  // The notice goes to a pipe path built from the message slot path and the name of the
	  // application home folder; an IOException is only printed, and the completed event is still
	  // fired.
	  if (windowsUtil != null) {
		StringBuffer pipeBuf = new StringBuffer();
		pipeBuf.append(windowsUtil.getMessagePipeSlotPath());
		pipeBuf.append(File.separator);
		pipeBuf.append(context.getAppHome().getCanonicalFile().getName());
		windowsUtil.sendPipe(pipeBuf.toString(), messages.getMessage("BS_FINISH_BACKUP", this.backupSet.getName()));
	  }
	} catch (IOException ioe){
	  ioe.printStackTrace();
	}
    
	this.event.fireCompletedEvent(this.logPrefix);
	this.event.removeListener(this.listener);
  }
  
  private final void recordBackupResult() {
	
	ServerInfo si = this.context.getServerInfo();
	String hostname = si.getHostname();
	String vaultName = si.getVaultName();
	String status = this.taskRunner.getStatus();
	String fileSetName = this.backupSet.getId();
	
	try {
      // The last backup time is updated only when sending this message succeeds, because both
      // steps share one try block.
      EndBackupMessage msg = new EndBackupMessage(
    	hostname, 
    	vaultName, 
    	fileSetName, 
    	this.timestamp,
        this.stats.nextValue(),
        status, 
        this.context);
      msg.send(event);
      this.backupSet.setLastBackupTime(System.currentTimeMillis());
      this.initBackupSetFile (this.context);
    } catch (Exception e) {
      this.event.fireLogErrorEvent(e.getMessage());
    }
    
    // Fired even when sending the end message failed.
    this.event.fireLogEndLocalEvent(status);
      
	}

    
    private final void logResult(String result) {
        // The result is compared as localized text. Any status that is neither the error text nor
        // the plain success text, including success with warning, takes the warning branch.
        if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(result)) {
          this.logPrefix = "[erro]";
          this.event.fireLogErrorEvent(result);
        } else if (messages.getMessage("BS_STOP_SUCCESS").equals(result)) {

          this.event.fireLogInfoEvent(result);
        } else {
          this.logPrefix = "[warn]";
          this.event.fireLogWarnEvent(result);
        }

        KeyValueEntry r = new KeyValueEntry();
        r.key = result;
        r.value = "";
        r.index = 100;
        this.event.fireLogBackupEvent(r);
      }
    
    
	private final void readLocalFiles() throws IOException, InterruptedException {
		if (this.cancelled) return;
		
		String msgStart = messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
		event.fireLogInfoEvent(msgStart);

		// One entry object is reused for every stage message. Each stage is reported to the info,
		// local info, backup and server info logs.
		KeyValueEntry r = new KeyValueEntry();
		r.key = msgStart;
		r.value = "";
		r.index = -1;
		event.fireLogBackupEvent(r);

		event.fireLogLocalInfoEvent(msgStart);
		event.fireLogServerInfoEvent(msgStart);

		SftIndexFile table = LocalFileTree.createTree(sourceDir);
		this.localReader = new LocalFileTree(table, event);
		localReader.init();

		String msgStartFileReading = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		event.fireLogInfoEvent(msgStartFileReading);
		event.fireLogLocalInfoEvent(msgStartFileReading);

		r.key = msgStartFileReading;
		r.value = "";
		r.index = -1;
		event.fireLogBackupEvent(r);
		event.fireLogServerInfoEvent(msgStartFileReading);

		String backupPath = backupSet.getLocalBackupPath(context);
		// browse returns the tree of files already present at the local backup path, and it
		// replaces the initialized reader.
		this.localReader = (LocalFileTree) localReader.browse(backupSet, backupPath);
		String completeFileReading = messages.getMessage("BS_GENERAL_MSG", msgStartFileReading, messages.getMessage("BS_COMPLETE"));
		event.fireLogInfoEvent(completeFileReading);
		event.fireLogLocalInfoEvent(completeFileReading);
		r.key = completeFileReading;
		r.value = "";
		r.index = -1;
		event.fireLogBackupEvent(r);
		event.fireLogServerInfoEvent(completeFileReading);
	}
	
	private final void runLocalCopy(boolean skipOffsite) throws IOException, InterruptedException {
		if (this.cancelled) return;
	
		
		this.localCopier = new  ReportGenerator(backupSet, event, backupType, backupSet.getLocalSettings().isDeleteOld(), this.localCopyEnabled);
		this.localCopier.open();
		 
		try {
			// Compares what is already at the local destination with the scanned source tree, so
			// buildLocalTree and readLocalFiles must both have run first.
			this.localCopier.compareTrees(this.localReader, this.localTree);
			this.localReader.clear();
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
		
			copyToLocal(skipOffsite);
        
			String backupPath = backupSet.getLocalBackupPath(context);
			LocalFinalizer localFinalizer = new LocalFinalizer(context, backupSet, new File(backupPath), event);
        
			// A cancel seen after copying skips the retention policy and the end messages; the
			// finally block still closes the copier.
			if(this.cancelled) {
				return;
			}
			
			localFinalizer.applyRetentionPolicy();

			String msgEnd = messages.getMessage("BS_EXTRA_LOCAL_END");
			event.fireLogInfoEvent(msgEnd);
			event.fireLogLocalInfoEvent(msgEnd);

			KeyValueEntry r = new KeyValueEntry();
			r.key = msgEnd;
			r.value = "";
			r.index = -1;
			event.fireLogBackupEvent(r);
			event.fireLogServerInfoEvent(msgEnd); 
		} 
		finally {
			localCopier.close();
		}
		
	}
	
	private final void copyToLocal(boolean skipOffsite) throws IOException, InterruptedException {
		// A file named by the set id in the local folder is removed before copying starts.
		File lockFile = new File(this.backupSet.getLocalSettings().getPath(), this.backupSet.getId());
		if (FileUtil.exists(lockFile)) {
			FileUtil.delete(lockFile);
		}
		String backupPath = this.backupSet.getLocalBackupPath(context);
		File finalDestDir = new File(backupPath);
		if (!FileUtil.exists(finalDestDir)) {
			FileUtil.mkdirs(finalDestDir, true);
		}
    
		FileOwner fileOwner = context.getFileOwner();
		String fusName = fileOwner.getFusName();
		String fusOwner = fileOwner.getFusOwner();
    
		FileSetResolver fsResolver = new FileSetResolver(fusName, fusOwner, context);
		fsResolver.resolve(this.event);
    
		try { 
      
			if (this.cancelled) return;
      
			this.uploader = new Uploader(this.context,
				this.backupSet,
				this.timestamp,
				backupPath,
				this.event,
				fsResolver.getFileList(),
				fsResolver.getFilterList(),
				this.backupSetId,
				true);
      
			// skipOffsite is passed on unchanged: true on the local-only path and false when the
			// offsite backup also runs.
			this.uploader.runBackup(this.localCopier, skipOffsite);
      
			File verifyIndexFile = IndexFileLocator.getVerifyIndexFile(backupPath, backupSet.getId(), timestamp);
			if (!FileUtil.exists(verifyIndexFile)) {
				FileUtil.mkdirs(verifyIndexFile, true);
			}
			SessionCleaner.saveSetInfo(backupSet, backupPath); 
			
		} catch (Throwable thr) {
			throw thr;
		}
		
	}

	// Accessors used by the event listener and the remote tree builder
	static final boolean isRunning(MSExchangeUploadCmd cmd) {
		return cmd.running;
	}

	static final BackupSessionLogger getMonitor(MSExchangeUploadCmd cmd) {
		return cmd.monitor;
	}

	static final ReflectionTestRunner getTaskRunner(MSExchangeUploadCmd cmd) {
		return cmd.taskRunner;
	}

	static final BackupSet getBackupSet(MSExchangeUploadCmd cmd) {
		return cmd.backupSet;
	}

	static final String getTimestamp(MSExchangeUploadCmd cmd) {
		return cmd.timestamp;
	}

	static final TimedLatch getTimer(MSExchangeUploadCmd cmd) {
		return cmd.timer;
	}

	static final boolean setCancelled(MSExchangeUploadCmd cmd, boolean cancelled) {
		// Returns the value it stored, so the call can be used inside an expression.
		cmd.cancelled = cancelled;
		return cancelled;
	}

	static final BackupToLocalLogger getSessionMonitor(MSExchangeUploadCmd cmd) {
		return cmd.sessionMonitor;
	}

	static final boolean isCancelled(MSExchangeUploadCmd cmd) {
		return cmd.cancelled;
	}

	static final SequenceCounter getStats(MSExchangeUploadCmd cmd) {
		return cmd.stats;
	}

	static final RemoteFileTree getRemoteTree(MSExchangeUploadCmd cmd) {
		return cmd.remoteTree;
	}

	static final boolean setRemoteDownloadDone(MSExchangeUploadCmd cmd, boolean done) {
		cmd.remoteDownloadDone = done;
		return done;
	}
}
