/*
 * Runs one backup session of a backup set: run starts the monitors, registers the log listener and
 * calls doBackup, then always writes the end summary and final status and stops the monitors.
 * doBackup stops early on cancellation, on another holder of the upload IPC tag, or when the
 * module flags forbid the backup. Otherwise it either makes only a local copy (local copy plus
 * verify-after) or builds the remote tree on a background thread while the local tree is built,
 * makes an optional local copy, waits for that thread, compares the trees and runs the copy task
 * against a dispatcher thread. Both tasks share a one-slot work queue. Package-level static
 * accessors let other classes read the task's state and set the volatile cancelled flag and
 * remoteReady.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * <p>Runs the backup of a Lotus Notes backup set, with an optional local copy.</p>
 */

public class LotusNotesBackupTask  extends BackupTask
{
   /**
    * Tag given to the IpcThread and compared with the running tag read back from it, so a second
    * session with the same tag returns before doing any work.
    */
   private static String uploadThreadType = "UPLOAD";
   private IpcThread ipcThread;
   /**
    * Added to the event in run and removed in stopMonitors, so it receives events only for the
    * length of one session.
    */
   private EventListener listener = new BackupLogListener12(this);

   /**
    * True from startMonitors until stopMonitors, and readable through isRunning.
    */
   private boolean running = false;
   /**
    * Volatile because setCancelled may be called from another thread; each step checks it on entry
    * and returns at once when it is set.
    */
   private volatile boolean cancelled = false;
   private Sleeper lock = new Sleeper();
   /**
    * One-slot queue shared by the FileCopyTask and the BlockDispatcher built in the constructor,
    * linking the producer on this thread to the consumer thread.
    */
   private WorkQueue semaphore = new LinkedWorkQueue(1);

   private RemoteFileTree remoteTree;
   /**
    * Replaced by the node that buildTree returns, so after buildLocalTree it holds the built tree
    * rather than the opened root.
    */
   private FileSystemBackupNode localTree;
   private BackupSet backupSet;
   private String sessionName;
   /**
    * Passed to the FileCopyTask; logEndSummary reads it once through nextValue for the end block.
    */
   private SequenceCounter changeStats;

   private DatabaseBackupSet changeTracker;
   private RequestGenerator backupRunner;
   private BlockDispatcher dispatcherTask;
   /**
    * Stays null when startRemoteTreeBuild returns on cancellation; otherwise it is joined both
    * before the trees are compared and again in doBackup's finally block.
    */
   private Thread treeBuilderThread;

   /**
    * Directory returned by getIpcFile; it may hold the warning and error flag files, and it is
    * deleted at the end of doBackup if it exists.
    */
   private File tempDir;
   private File sourceDir;
   /**
    * Starts as "[info]" and is changed by logFinalStatus, which runs before stopMonitors passes it
    * to fireCompletedEvent.
    */
   private String logType = "[info]";

   private String dateString;
   private long backupTime;
   private BackupProgressLogger monitor;
   private DatabaseBackupSetTask uploader;

   private boolean localCopyEnabled = false;
   private BackupToLocalLogger localMonitor = null;
   private Uploader downloader = null;
   private String pipeName = null;
   private LocalFileTree localFileTree;
   /**
    * Stays false until set through setRemoteReady; doBackup treats it still being false after the
    * join as a failed remote download unless the session was cancelled.
    */
   private boolean remoteReady = false;

   public LotusNotesBackupTask(BackupContext context, String backupSetID, String dateString, String sessionName, BackupSetEvent event, String pipeName)
         throws BackupException
   {
      // Same as the full constructor with listBackupingSession set to false.
      this(context, backupSetID, dateString, sessionName, event, pipeName, false);
   }

   /**
    * Creates a Lotus Notes backup task.
    */
   public LotusNotesBackupTask(BackupContext context, String backupSetID, String dateString, String sessionName, BackupSetEvent event, String pipeName, boolean listBackupingSession)
         throws BackupException
   {
      super(context, event);

      Date date;
      // The backup set is looked up by ID on the context's destination, and every later step works
      // on it.
      this.backupSet = context.getBackupDestination().getBackupSet(backupSetID);
      this.dateString = dateString;

      date = DateUtil.parse(dateString, "yyyy-MM-dd-HH-mm-ss");
      // If the date string does not parse with the given pattern, the backup time falls back to
      // the current clock time.
      this.backupTime = date == null ? System.currentTimeMillis() : date.getTime();

      this.sessionName = sessionName;
      this.changeStats = new SequenceCounter();
      this.changeTracker = new DatabaseBackupSet(this.backupSet, event, sessionName);

      // The copy task and the dispatcher get the same semaphore queue, so what the first produces
      // in runDispatcher is consumed by the second.
      this.backupRunner = new FileCopyTask(changeTracker, event, this.backupSet, dateString, this.semaphore, changeStats, context, pipeName);
      this.dispatcherTask = new BlockDispatcher(event, this.semaphore);
      this.tempDir = getIpcFile(context, this.backupSet, dateString);
      this.sourceDir = this.backupSet.getSourceDir();

      // An invalid source directory is replaced by the set's working directory, which all tree
      // builds then read from.
      if (!this.backupSet.isValidSourceDir(this.sourceDir)) sourceDir = this.backupSet.getWorkingDir();
      this.pipeName = pipeName;
      

      // Local copy needs both system support and the set's own local setting; this fixed value
      // also decides whether startMonitors creates the local monitor.
      this.localCopyEnabled = BackupContext.getSystemInfo().isLocalCopySupported() && (this.backupSet.getLocalCopySettings().isLocalEnabled() ? true : false);

      // The IPC thread works on the working directory, under the upload tag that doBackup checks.
      this.ipcThread = new IpcThread(this.backupSet.getWorkingDir(), event, uploadThreadType, "[Thread][BackupIpcThread]");

   }

   public final void run()
   {
      // Monitors start before the listener is added and before any listing, so progress of the
      // first stage is reported.
      startMonitors();
      event.addListener(listener);
      try
      {
         doBackup();
      }
      catch (Throwable th)
      {
         // Any Throwable, including errors, is reported as a log error event and not rethrown, so
         // the finally steps always run.
         event.fireLogErrorEvent(th.getMessage());
      }
      finally
      {
         // The order matters: the summary uses the stop status, logFinalStatus sets logType, and
         // only then does stopMonitors fire the completed event and remove the listener.
         logEndSummary();
         logFinalStatus(messages.getMessage(backupRunner.getStopStatus()));
         stopMonitors();
      }
   }

   private final void doBackup() throws Exception
   {
      enableBackupPrivilege(this.backupSet);
      // The calling thread runs at minimum priority for the whole session.
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      try
      {
         // stop if the backup has been cancelled
         if (this.cancelled) return;

         // check if any other Backup Task is running
         if (ipcThread.isRunningHeld() && uploadThreadType.equals(ipcThread.readRunningTag()))
         {
            // When another session with the same tag holds the IPC lock, this waits one second,
            // reports the interruption and returns; the finally block below still stops the IPC
            // thread and cleans up.
            Sleeper s = new Sleeper();
            s.await(1000);
            event.fireInterruptedByRunning("");
            return;
         }

         // Flag files left in the temp directory set the stop status. A warning flag sets warning
         // and removes the directory unless an error flag is also there. An error flag then
         // overrides with error and removes the directory.
         File flagWarningFile = new File(this.tempDir, "warning");
         File flagErrorFile = new File(this.tempDir, "error");
         if (flagWarningFile.exists())
         {
            this.backupRunner.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
            flagWarningFile.delete();
            if (this.tempDir.exists() && !flagErrorFile.exists())
            {
               FileUtil.deleteAll(this.tempDir);
            }
         }
         if (flagErrorFile.exists())
         {
            this.backupRunner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
            flagErrorFile.delete();
            if (this.tempDir.exists())
            {
               FileUtil.deleteAll(this.tempDir);
            }
         }

         // Headless without the royalty flag ends the session as a warning. Without the module
         // flag an exception goes to run's handler and skips the IPC start and the backup work.
         if (!this.context.getBackupDestination().isJvmRoyaltyEnabled() && SystemEnvironment.IS_HEADLESS)
         {
            this.event.fireLogWarnEvent(this.messages.getMessage("NAS_ENABLE_JVM_ROYALTY"));
            this.backupRunner.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
            return;
         }
         else if (!this.context.getBackupDestination().isLotusNotesEnabled())
         {
            throw new Exception(this.messages.getMessage("BS_LOTUS_NOTES_MODULE_NOT_ENABLED"));
         }

         // The IPC thread starts only after every early-exit check has passed.
         this.ipcThread.start();

         try
         {
            // Old temp files are cleared before the trees are built; finish may clear them again
            // afterwards.
            this.deleteOldFiles();

            if (this.localCopyEnabled && this.backupSet.getLocalCopySettings().isVerifyAfter())
            {
               // local copy only, skip offsite backup
               if(!LocalBackupSettings.isValidPath(this.backupSet.getLocalCopySettings().getPath()))
               {
                  // An invalid local copy path is reported to both the general and the local log,
                  // and the session goes on to finish with no copy.
                  String des = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalCopySettings().getPath());
                  this.event.fireLogErrorEvent(des);
                  this.event.fireLogLocalErrorEvent(des);
               }
               else
               {
                  IdMapping.debug("UploadLotusNotesCmd", "Skip offsite backup");
                  this.buildLocalTree();
                  this.readLocalFiles();
                  try
                  {
                     // In this branch a failed local upload is only a warning; in the offsite
                     // branch the same IOException goes to the outer catch and skips the tree
                     // comparison.
                     this.uploadLocal(false);
                  }
                  catch(IOException e)
                  {
                     this.event.fireLogWarnEvent(e.getMessage());
                  }
               }
            }
            else
            {
               // offsite backup
               IdMapping.debug("UploadLotusNotesCmd", "With offsite backup");
               // The remote tree is built on its own thread while this thread builds the local
               // tree and makes any local copy.
               this.startRemoteTreeBuild();
               this.buildLocalTree();

               if(this.localCopyEnabled)
               {
                  IdMapping.debug("UploadLotusNotesCmd", "Local Copy Enable");
                  if(!LocalBackupSettings.isValidPath(this.backupSet.getLocalCopySettings().getPath()))
                  {
                     String des = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", this.backupSet.getLocalCopySettings().getPath());
                     this.event.fireLogErrorEvent(des);
                     this.event.fireLogLocalErrorEvent(des);
                  }
                  else
                  {
                     this.readLocalFiles();
                     this.uploadLocal(false);
                  }
               }
               
               // Joined before remoteReady is read, so the flag reflects the finished remote
               // build.
               if(this.treeBuilderThread != null)
               {
                  this.treeBuilderThread.join();
               }
               // When the remote build did not report ready and the session was not cancelled,
               // this throws, and the catch below logs it instead of comparing against an
               // incomplete tree.
               if(!this.remoteReady && !this.cancelled)
               {
                  throw new IOException(this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                        this.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                        this.messages.getMessage("BS_FAILED")));
               }

               try
               {
                  IdMapping.debug("UploadLotusNotesCmd", "BackupSetChangeFile");
                  // begin and end are paired: end runs even when applyChanges or runDispatcher
                  // throws.
                  this.changeTracker.begin();
                  this.applyChanges();
                  this.runDispatcher();
               }
               finally
               {
                  this.changeTracker.end();
               }
            }
         }
         catch (Exception e)
         {
            // Failures in either branch are logged here, and finish still runs after them.
            this.event.fireLogErrorEvent(e.getMessage());
         }
         this.finish();
      }
      finally
      {
         // tell the IPC thread to stop
         this.ipcThread.requestStop();

         // The remote tree thread must finish before the trees are released.
         if (this.treeBuilderThread != null) this.treeBuilderThread.join();

         // Each tree is cleaned up only if it was created, because a cancelled or failed session
         // may never have built it.
         if (localTree != null) localTree.cleanup();
         if (remoteTree != null) remoteTree.cleanup();
         if (localFileTree != null) localFileTree.cleanup();
         if (this.tempDir.exists()) FileUtil.deleteAll(this.tempDir);
      }
   }
   /**
    * Builds the RemoteFileTree in a separate thread.
    */
   private final void startRemoteTreeBuild() throws IOException
   {
      // Cancellation is checked before the remote index is opened and again before the thread
      // starts; if it is set in between, the opened tree has no thread and is released by
      // doBackup's cleanup.
      if (this.cancelled) {
         return;
      }
      SftIndexFile source = RemoteFileTree.createFileTable(this.sourceDir);
      this.remoteTree = new RemoteFileTree(source, "ROOT", this.event);
      this.remoteTree.open();

      // The background runnable receives this task.
      RemoteFileDownloadTask runnable = new RemoteFileDownloadTask(this);

      if (this.cancelled) {
         return;
      }
      this.treeBuilderThread = new Thread(runnable, "Remote Tree Builder");
      this.treeBuilderThread.start();
   }

   /**
    * Builds the local tree.
    */
   private final void buildLocalTree() throws IOException
   {
    if (this.cancelled) {
         return;
      }
      SftIndexFile source = DirectoryList.createTree(this.sourceDir);
      this.localTree = new FileSystemBackupNode(source, this.context, this.event);
      this.localTree.open();
      // buildTree uses the session's backup time and returns the node that replaces localTree.
      this.localTree = this.localTree.buildTree(this.backupSet, this.backupTime);
   }

   /**
    * Applies the changes.
    */
   private final void applyChanges() throws IOException
   {
      if (this.cancelled) {
         return;
      }
      // Compares the remote tree with the local tree and records the result in the change tracker;
      // both trees must be built first, which is why doBackup joins the remote thread beforehand.
      this.changeTracker.compareTrees(this.remoteTree, this.localTree);

      // Preemptive and manual closing of streams.
      this.localTree.close();
      this.remoteTree.close();
      // After both trees are closed, collection and finalization are requested so their released
      // resources are reclaimed before the copy runs.
      System.gc();System.gc();System.gc();java.lang.System.runFinalization();
   }

   /**
    * Runs the change set.
    */
   private final void runDispatcher() throws InterruptedException
   {
      if (this.cancelled) {
         return;
      }
      // The dispatcher thread is named after the backup set.
      Thread dQ = new Thread(this.dispatcherTask, "Lotus Notes BackupSet Dispatcher: '" + this.backupSet.getName() + "'");

      dQ.start();

      /**
       * Wait for the dispatcher to be ready for input data from this BackupTaskBase.
       */
      Thread.sleep(500);

      // The copy task runs on the current thread, producing into the shared one-slot queue that
      // the dispatcher thread drains.
      this.backupRunner.run();

      /**
       * Wait for the dispatcher to finish.
       */
      dQ.join();
   }

   /**
    * Starts all registered monitors.
    */
   private final void startMonitors()
   {
      // Marks the task running before any monitor exists, so isRunning is already true while they
      // start.
      this.running = true;

      /**
       * Starts the backup monitor. Monitor must be started before all the file
       * listing is done, so that the progress status of the first part is shown
       * to the user.
       */
      this.monitor = new BackupProgressLogger(this.backupSet.getId(), this.dateString, this.context);
      this.monitor.startMonitor();

      // The local monitor exists only when local copy is enabled, which is why stopMonitors checks
      // it for null.
      if(this.localCopyEnabled)
      {
         this.localMonitor = new BackupToLocalLogger(this.backupSet, this.dateString, this.context);
         this.localMonitor.startMonitor();
      }
   }

   /**
    * Stops all registered monitors.
    */
   private final void stopMonitors()
   {
      // Cleared first, so isRunning reports false while the monitors shut down.
      this.running = false;

      if (this.monitor != null) this.monitor.stopMonitor();

      if(this.localMonitor != null) this.localMonitor.stopMonitor();

      // The finish message goes to a pipe path made of the message slot path and the canonical
      // name of the home directory; an IOException is only printed, and the completed event is
      // still fired.
      if (this.windowsUtil != null)
      {
         try
         {
            String pipePath = this.windowsUtil.getMessagePipeSlotPath() + File.separator +
            this.context.getHomeDir().getCanonicalFile().getName();
            this.windowsUtil.sendPipe(pipePath, this.messages.getMessage("BS_FINISH_BACKUP",
            this.backupSet.getName()));
         }
         catch (IOException ioe)
         { ioe.printStackTrace(); }
      }

      this.event.fireCompletedEvent(this.logType);
      // The listener is removed last, after the completed event has been fired.
      this.event.removeListener(listener);
   }

   /**
    * Logs a backup session summary.
    */
   private final void logEndSummary()
   {
      // The end block carries host key, user ID, backup set ID, date string, the next change count
      // and the stop status.
      BackupDestination dest = this.context.getBackupDestination();
      String hostKey = dest.getHostKey();
      String userID = dest.getUserId();
      String status = this.backupRunner.getStopStatus();
      String backupSetName = this.backupSet.getId();

      try
      {
         EndBackupBlock block =
               new EndBackupBlock(hostKey, userID, backupSetName, this.dateString, this.changeStats.nextValue(), status, this.context);
         block.submit(this.event);
         
         // The last backup time and the backup set file are updated only when the block was
         // submitted without an exception.
         this.backupSet.setLastBackupTime(System.currentTimeMillis());
         this.initBackupSetFile(this.context);
      }
      catch (Exception e)
      {
         this.event.fireLogErrorEvent(e.getMessage());
      }
      // The local end event is fired whether or not the submit succeeded.
      this.event.fireLogEndLocalEvent(status);
   }

   /**
    * Logs current status of the backup to all monitors.
    * @param status whatever told to the user about this backup.
    */
   private final void logFinalStatus(String status)
   {
      // The status is compared with localized messages: an error result gives "[erro]" and an
      // error event, plain success keeps "[info]", and every other status, including warning,
      // gives "[warn]".
      if (this.messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status))  {
    	  this.logType = "[erro]";
          this.event.fireLogErrorEvent(status);
       }
      else if (this.messages.getMessage("BS_STOP_SUCCESS").equals(status)) {
    	  this.event.fireLogInfoEvent(status);
      }
      else {
    	  this.logType = "[warn]";
          this.event.fireLogWarnEvent(status);
       }
      KeyValueEntry log = new KeyValueEntry();
      log.key   = status;
      log.value = "";
      // This entry uses index 100, while the progress entries in readLocalFiles and uploadLocal
      // use -1.
      log.index = 100;
      this.event.fireLogBackupEvent(log);
   }

   private final void readLocalFiles() throws IOException, InterruptedException
   {
      if (this.cancelled) {
         return;
      }
      String bLocal = this.messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
      // Each progress message is sent to the info, local, backup and server logs.
      this.event.fireLogInfoEvent(bLocal);
      KeyValueEntry log = new KeyValueEntry();
      log.key = bLocal;
      log.value = "";
      log.index = -1;
      this.event.fireLogBackupEvent(log);
      this.event.fireLogLocalInfoEvent(bLocal);
      this.event.fireLogServerInfoEvent(bLocal);

      SftIndexFile source = LocalFileTree.createTree(this.sourceDir);
      // The tree is opened before browse and then replaced by the tree that browse returns for the
      // local copy destination.
      this.localFileTree = new LocalFileTree(source, this.event);
      this.localFileTree.open();

      String readingFile = this.messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
      this.event.fireLogInfoEvent(readingFile);
      this.event.fireLogLocalInfoEvent(readingFile);
      log.key = readingFile;
      log.value = "";
      log.index = -1;
      this.event.fireLogBackupEvent(log);
      this.event.fireLogServerInfoEvent(readingFile);

      String destination = this.backupSet.getLocalCopyPath(this.context);
      this.localFileTree = (LocalFileTree)this.localFileTree.browse(this.backupSet, destination);

      String complete = this.messages.getMessage("BS_GENERAL_MSG", readingFile, this.messages.getMessage("BS_COMPLETE"));
      this.event.fireLogInfoEvent(complete);
      this.event.fireLogLocalInfoEvent(complete);
      log.key = complete;
      log.value = "";
      log.index = -1;
      this.event.fireLogBackupEvent(log);
      this.event.fireLogServerInfoEvent(complete);
   }

   /**
    * Must follow buildLocalTree and readLocalFiles, because it compares localFileTree with
    * localTree.
    */
   private final void uploadLocal(boolean listBackupingSession) throws IOException, InterruptedException
   {
      if (cancelled)
      {
         return;
      }

      // The delete-old setting from the local copy settings is passed to the new upload task.
      uploader = new DatabaseBackupSetTask(backupSet, event, sessionName, backupSet.getLocalCopySettings().isDeleteOld(),localCopyEnabled);
      uploader.begin();
      try
      {
         uploader.compareTrees(localFileTree, localTree);
         localFileTree.close();
         // The local file tree is closed after the comparison, and collection and finalization are
         // requested before the copy starts.
         java.lang.System.gc();java.lang.System.gc();java.lang.System.gc();java.lang.System.runFinalization();

         uploadMetadata(listBackupingSession);

         String path = backupSet.getLocalCopyPath(context);
         RetentionPolicyTask policyTask = new RetentionPolicyTask(context, backupSet, new File(path), event);
         // Cancellation is checked once more before the retention policy runs; returning here
         // still reaches uploader.end in the finally block.
         if (cancelled)
         {
            return;
         }
         policyTask.applyRetentionPolicy();

         String end = messages.getMessage("BS_EXTRA_LOCAL_END");
         event.fireLogInfoEvent(end);
         event.fireLogLocalInfoEvent(end);
         KeyValueEntry log = new KeyValueEntry();
         log.key = end;
         log.value = "";
         log.index = -1;
         event.fireLogBackupEvent(log);
         event.fireLogServerInfoEvent(end);
      }
      finally
      {
         uploader.end();
      }
   }

   private final void uploadMetadata(boolean listBackupingSession) throws IOException, InterruptedException
   {
      // An existing folder named by the set ID under the local copy path is removed before the
      // copy.
      File root = new File(this.backupSet.getLocalCopySettings().getPath(), this.backupSet.getId());
      if (FileUtil.exists(root))
      {
         FileUtil.deleteAll(root);
      }
      String destination = this.backupSet.getLocalCopyPath(this.context);
      File varStore = new File(destination);
      if (!FileUtil.exists(varStore))
      {
         // The destination directory is created if missing, so the copy and the index folder have
         // a parent.
         FileUtil.mkdirs(varStore, true);
      }

      RemoteFileEntry remoteEntry = this.context.getRemoteEntry();
      String dUserName = remoteEntry.getUserName();
      String dPassword = remoteEntry.getPassword();
      FileSetResolver resolver = new FileSetResolver(dUserName,dPassword,this.context);
      // Credentials from the context's remote entry are resolved first, and the result key and
      // value are handed to the Uploader.
      resolver.resolve(this.event);

      // Cancellation is checked again after resolving and before any data is copied.
      if (this.cancelled) return;

      this.downloader = new Uploader(this.context,this.backupSet,this.dateString,destination,this.event,resolver.getResultKey(),resolver.getResultValue(),pipeName,true);
      // Copies using the upload task that uploadLocal set just before, so this method only works
      // when called from there.
      this.downloader.copy(this.uploader, listBackupingSession);

      File indexFile = IndexFileLocator.getIndexDir(destination,this.backupSet.getId(),this.dateString);
      if (!FileUtil.exists(indexFile))
      {
         // The index directory for this set and date is created if it is missing.
         FileUtil.mkdirs(indexFile, true);
      }

      // The backup set info is saved into the destination last, after the copy.
      BackupSetStorage.saveSetInfo(this.backupSet, destination);
   }

   protected final void finish()
   {
      // Old temp files are removed a second time only when the set has cleanup enabled.
      if (this.backupSet.isCleanupEnabled())
      {
         this.deleteOldFiles();
      }
   }

   private final void deleteOldFiles()
   {
      // Skipped on cancellation, including when called from finish.
      if (this.cancelled) return;

      DirectoryCleaner applet = new DirectoryCleaner();
      // Removes older files under the set's temp path.
      applet.removeOlderFiles(new File(this.backupSet.getTempPath()), true);
   }

   static final boolean isRunning(LotusNotesBackupTask task)
   {
      // Static accessors give other classes in the package read access to this task's fields.
      return task.running;
   }

   static final BackupProgressLogger getMonitor(LotusNotesBackupTask task)
   {
      return task.monitor;
   }

   static final RequestGenerator getBackupRunner(LotusNotesBackupTask task)
   {
      return task.backupRunner;
   }

   static final BackupSet getBackupSet(LotusNotesBackupTask task)
   {
      return task.backupSet;
   }

   static final String getDateString(LotusNotesBackupTask task)
   {
      return task.dateString;
   }

   static final Sleeper getLock(LotusNotesBackupTask task)
   {
      return task.lock;
   }

   static final boolean setCancelled(LotusNotesBackupTask task, boolean cancelled)
   {
      // Returns the value it was given.
      task.cancelled = cancelled;
      return cancelled;
   }

   static final BackupToLocalLogger getLocalMonitor(LotusNotesBackupTask task)
   {
      return task.localMonitor;
   }

   static final boolean isCancelled(LotusNotesBackupTask task)
   {
      return task.cancelled;
   }

   static final SequenceCounter getChangeStats(LotusNotesBackupTask task)
   {
      return task.changeStats;
   }

   static final RemoteFileTree getRemoteTree(LotusNotesBackupTask task)
   {
      return task.remoteTree;
   }

   static final boolean setRemoteReady(LotusNotesBackupTask task, boolean remoteReady)
   {
      // Returns the value it was given; doBackup reads the flag only after joining the tree
      // thread.
      task.remoteReady = remoteReady;
      return remoteReady;
   }

}
