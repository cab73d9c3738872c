/*
 * Runs one backup session of user mailboxes for one backup set and reports each step through the
 * set's event object. The constructor loads the set from the codec and wires the mailbox scanner,
 * the dispatcher and the dispatcher task around one shared task queue. run calls doBackup, then
 * always reports the end to the server, logs the stop status and fires completion. doBackup counts
 * the mailboxes selected across all sets against a limit and diffs a remote tree, built on its own
 * thread, against a scanned local tree. It then dispatches the result and may also copy to a local
 * destination.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.afc.microsoft.MSExMessageExpt$ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIUserNode;

/**
 * Each instance runs once: monitorThread is created with the object and started in doBackup, and a
 * Thread cannot be started twice.
 */
public class MAPIBackupTask extends AbstractBackupTask
{
    private static final boolean debugMode = Platform.IS_WINDOWS_NON9X;

    private Thread monitorThread = new BackupMonitorThread(this);

    private EventListener eventListener = new StateController(this);

    /**
     * Read once when the class loads; true when the system property equals "true" in any case or
     * when Platform.isRunningAsSystem() is true. Only a non-scheduled run checks the running
     * status file in doBackup.
     */
    public static final boolean scheduled =
        "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) ||
        Platform.isRunningAsSystem();

    private ObcRes resources = AppContext.getResources();

    /**
     * doBackup resolves this under the data directory, then a folder named by the backup set id,
     * to find the running status file.
     */
    private static final String ipcDirName = "ipc" + File.separator + "BackupSet";

    private File lockFile;

    /**
     * aborted is reset at the start of doBackup and tested at the start of each phase; finished
     * turns true in doBackup's final block; running spans startMonitors to finishBackup.
     */
    private boolean running = false, aborted = false, finished = false;

    private Sleeper pauseTimer = new Sleeper(), stopTimer = new Sleeper();

    /**
     * The same one-slot queue is handed to both the mail dispatcher and the dispatcher task, and
     * the two run together in dispatchAndWait.
     */
    private TaskQueue taskQueue = new LinkedTaskQueue(1);

    /**
     * Built from the temp directory by startRemoteTreeBuild and filled by the builder thread;
     * closed in doBackup's final block.
     */
    private FileSetNode remoteTree;
    /**
     * Replaced by the tree that scanBackupSet returns; both the offsite diff and the local copy
     * compare against it.
     */
    private LocalMailboxTree localTree;
    private File dataDir;

    private BackupSetInfo backupSet;

    private BackupSetEvent backupSetEvent;

    private Counter stats;
    private FileIndexer progressMonitor;

    private Thread remoteBuilderThread;

    private MailboxFileScanner uploader;

    private AppContext appContext;

    private MailboxDispatcher mailDispatcher;
    private BackupDispatcherTask dispatchRunnable;
    private MAPIExMessageBackupManager backupManager;

    private String sessionKey;
    private ExtraLocalFileTree localFileList;
    private BackupFileListScanner localUploader;
    private File tempDir;
    /**
     * Keyed by the last path segment of each selected user node and valued by display name;
     * otherUsers holds only nodes from other backup sets, allUsers those from every set, so a
     * mailbox chosen in two sets counts once.
     */
    private HashMap otherUsers, allUsers;
    private ExtraFileIndexer localStatus;

    private long nextTime;

    /**
     * Passed to the completed event; logStopStatus changes it to "[erro]" or "[warn]" unless the
     * stop status is plain success.
     */
    private String statusTag = "[info]";

    private boolean paused = false;

    private int counter = 0;

    private boolean localCopyEnabled = false;

    private LocalBackupProcessor uploadTask = null;

    private String keyName;

    /**
     * Changed only through setDownloaded; if it is still false after the remote builder thread is
     * joined, a run that is not aborted and is within the mailbox limit fails.
     */
    private boolean downloaded = false;
  protected static WindowsUtil windowsUtil = null;

  /**
   * Created only when Platform.IS_WINDOWS_NON9X is true; while it stays null, finishBackup sends
   * no finish message.
   */
  static
  {
    if (Platform.IS_WINDOWS_NON9X)
    {
      windowsUtil = new WindowsUtil();
    }
  }

    public MAPIBackupTask(AppContext appContext, String backupSetId, String sessionKey, BackupSetEvent backupSetEvent) throws MSExMessageExpt, MSExMessageExpt$ExchangeNotInstalled, MSExMessageExpt$UnableToLoadLibrary, BackupException
    {
      // Same as the full constructor with overwriteBackupSet false.
      this(appContext, backupSetId, sessionKey, backupSetEvent, false);
    }

    /**
     * backupSet must be loaded first because the lock file, the scanner and the dispatcher all
     * take it. An invalid temp directory falls back to the set's default. Local copy is enabled
     * only when both the product and the set's settings allow it. The listener added last is
     * removed in finishBackup.
     */
    public MAPIBackupTask(AppContext appContext, String backupSetId, String sessionKey, BackupSetEvent backupSetEvent, boolean overwriteBackupSet) throws MSExMessageExpt, MSExMessageExpt$ExchangeNotInstalled, MSExMessageExpt$UnableToLoadLibrary, BackupException
    {
      super(backupSetEvent);

      this.appContext = appContext;
      BaseXmlCodec dec = appContext.getCodec();
      this.backupSet = dec.getBackupSet(backupSetId);
      this.sessionKey = sessionKey;
      this.backupSetEvent = backupSetEvent;
      this.lockFile = createLockFile(appContext, backupSet, sessionKey);
      this.dataDir = appContext.getDataDir();
      stats = new Counter();

            backupManager = ExchangeMailSupport.getBackupManager();

            uploader = new MailboxFileScanner(this.backupSet, this.backupSetEvent, overwriteBackupSet);

            mailDispatcher = new MailboxDispatcher(uploader, this.backupSetEvent, this.backupSet, this.sessionKey, taskQueue, stats, appContext);
            mailDispatcher.setBackupManager(backupManager);

            dispatchRunnable = new BackupDispatcherTask(this.backupSetEvent, taskQueue);

	    otherUsers = new HashMap();
	    allUsers = new HashMap();

	    //set temp area and check if exists
            tempDir = this.backupSet.getTempDir();
            if (!this.backupSet.isTempDirValid(tempDir))  tempDir = this.backupSet.getDefaultTempDir();

            //enable local copy?
            localCopyEnabled = AppContext.getProductInfo().isLocalCopyAllowed() && this.backupSet.getLocalCopySettings().isEnabled();

      backupSetEvent.addListener(eventListener);
    }

    /**
     * The finally steps run even when doBackup throws, and in this order: endBackup reports to the
     * server, logStopStatus sets statusTag, and finishBackup then sends that tag with the
     * completed event, so logStopStatus must come before finishBackup.
     */
    public final void run()
    {
        try
        {
            startMonitors();
            doBackup();
        }
        catch(Throwable t)
        {
            // Throwables are logged by their message only, which may be null.
            backupSetEvent.fireLogErrorEvent(t.getMessage());
        }
        finally {
            endBackup();
            // The dispatcher keeps the stop status as a resource key; logStopStatus compares the
            // translated text.
            logStopStatus(resources.getString(mailDispatcher.getStopStatus()));
            finishBackup();
        }
    }

    public final void doBackup() throws java.io.IOException
    {
      // Cleared here; every phase method below returns at once if it is set again.
      aborted = false;
      prepareBackup(backupSet);
      String s;
      BackupLogEvent blgEvent;

      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      nextTime = System.currentTimeMillis() + 1000L;

      ArrayList list = null;

      try
      {
        // Builds "OS description (OS version)" and formats it with the product name for the info,
        // backup and server logs.
        s = (new StringBuffer()).append(Platform.OS_DESCRIPTION).append(" (").append(Platform.getOsVersion()).append(")").toString();
        String app = AppContext.getProductInfo().getProductName();
        s = resources.formatStrings(app, s, "5.5.5.0");
        backupSetEvent.fireLogInfoEvent(s);
        blgEvent = new BackupLogEvent();
        blgEvent.message = s;
        blgEvent.detail = "";
        blgEvent.progress = -1;
        backupSetEvent.fireLogBackupEvent(blgEvent);
        backupSetEvent.fireLogServerInfoEvent(s);

        backupSetEvent.fireStartBackupEvent("");
        backupSetEvent.fireLogStartLocalEvent("");

        // The resulting path is dataDir/ipc/BackupSet/backup set id/running.
        File ipcDir = new File(dataDir, ipcDirName);
        File backupSetIpcDir = new File(ipcDir, backupSet.getId());
        File statusFile = new File(backupSetIpcDir, "running");

        // Running headless without the JVM royalty ends the run with a warning status; the outer
        // finally block still closes the trees and deletes the lock file.
        if (!appContext.getCodec().hasJvmRoyalty() && Platform.HEADLESS)
        {
          s = resources.getString("NAS_ENABLE_JVM_ROYALTY");
          backupSetEvent.fireLogWarnEvent(s);
          mailDispatcher.setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
          return;
        }
        else
        if (!appContext.getCodec().isMsMailModuleEnabled())
        {
          // Caught by the outer catch below and logged as an error.
          throw new MSExMessageExpt(resources.getString("BS_MSMAIL_MODULE_NOT_ENABLED"));
        }

        // A running file changed within the last 300000 ms (5 minutes) is deleted. If it exists
        // again after 10 seconds, this run fires the interrupted-by-running event and returns.
        // Older files and scheduled runs skip this check.
        if(!scheduled && statusFile.exists() && statusFile.lastModified() > System.currentTimeMillis() - 300000L) //if file modified within the last 5 mins
        {
            BufferedReader br;
            br = new BufferedReader(new FileReader(statusFile));
            try
            {
                br.close();
                statusFile.delete();
                (new Sleeper()).sleep(10000L); //wait for a while in case the other process is still shutting down
                if(statusFile.exists())
                {
                    backupSetEvent.fireInterruptedByRunning("");
					if (scheduled)
					{
		                System.out.println("Backup is still running. Scheduled backup skipped.");
					}
                    return;
                }
            }
            finally
            {
                br.close();
            }
        }

        // Started only after the early-return checks, so runs that stop above never start the
        // monitor thread.
        monitorThread.start();

        // A failed start request fires an interrupted event but does not throw.
        sendStartRequest();

       // set schedule
       applySchedule(backupSet.getSchedule());

        //collect the user mailboxes of all backup sets
        BackupSetInfo bs = null;
        MAPINodes$MAPINode userNode = null;
        String userId = null;
        list = appContext.getCodec().getBackupSets();
        // Every backup set is scanned, not just this one, because the mailbox limit is compared
        // with the mailboxes of all sets.
        for(int i = 0; list != null && i < list.size(); ++i)
        {
          bs = (BackupSetInfo)list.get(i);

          ArrayList list2 = bs.getSelectedNodes();

          for(int j = 0; list2 != null && j < list2.size(); ++j)
          {
            userNode = (MAPINodes$MAPINode) list2.get(j);
            if(userNode instanceof MAPINodes$MAPIUserNode) //if user node
            {
              // The id is the last segment of the node path; the path a/b/c gives c.
              userId = (new File(userNode.getPath())).getName();
              if(backupSet.equals(bs))
              {
                allUsers.put(userId, userNode.getDisplayName());
              }
              else {
                otherUsers.put(userId, userNode.getDisplayName());
                allUsers.put(userId, userNode.getDisplayName());
              }
            }
          }
        }

        // remainder is what is left under the limit; a limit of 10 with 12 distinct mailboxes
        // gives -2, which skips the offsite upload.
        int limit = appContext.getCodec().getMailboxLimit(), remainder = limit - allUsers.size();

        try {
          // In local-only mode no remote tree is built and nothing is uploaded offsite; a missing
          // destination is logged to both the error log and the local error log.
          if(localCopyEnabled && backupSet.getLocalCopySettings().isLocalOnly()) //if local-only
          {
            if(!BackupSetModeInfo.isDestinationAvailable(backupSet.getLocalCopySettings().getDestination())) //if destination not exists
            {
              s = resources.formatString("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getDestination());
              backupSetEvent.fireLogErrorEvent(s);
              backupSetEvent.fireLogLocalErrorEvent(s);
            }
            else {
              BackupLogger.log("UploadMAPIMessageCmd", "Skip offsite backup");
              readLocalFiles();
              readExtraLocal();
              uploadExtraLocal();
            }
          }
          else {
            BackupLogger.log("UploadMAPIMessageCmd", "With offsite backup");
            if(remainder < 0) //if over limit
            {
              s = resources.formatString("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", backupSet.getName());
              backupSetEvent.fireLogErrorEvent(s);

              // Over the limit, the local tree is still read when the set's local-copy setting is
              // on, so the local copy below has a source.
              if(backupSet.getLocalCopySettings().isEnabled()) //if local-copy enabled
              {
                readLocalFiles();
              }
            }
            else {

              // The remote tree builds on its own thread while the local files are scanned here.
              startRemoteTreeBuild(); //if not over limit
              readLocalFiles();
            }

            //if local copy enabled
            if(localCopyEnabled)
            {
              BackupLogger.log("UploadMAPIMessageCmd", "Local Copy Enable");

              if(!BackupSetModeInfo.isDestinationAvailable(backupSet.getLocalCopySettings().getDestination())) //if destination not exists
              {
                s = resources.formatString("BS_EXTRA_LOCAL_PROCESS_DES_FILE_NOT_EXIST", backupSet.getLocalCopySettings().getDestination());
                backupSetEvent.fireLogErrorEvent(s);
              }
              else {
                readExtraLocal();
                uploadExtraLocal();
              }
            }

            // Joined before downloaded is tested, so the builder has finished setting it.
            if(remoteBuilderThread != null)
              remoteBuilderThread.join();

            if(!downloaded && !aborted && remainder >= 0) //if error occurs during download server list
              throw new IOException(resources.formatStrings("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("BS_START_DOWNLOAD_REMOTE_FILES"), resources.getString("BS_FAILED")));

            if(remainder >= 0) //if not over limit
            {
              try {
                // endSession runs in finally even if the diff or the dispatch fails.
                uploader.startSession();

                // The scanner gets both mailbox maps and the remaining quota before the trees are
                // compared.
                uploader.setExistingState(otherUsers, allUsers, remainder);
                uploadTrees();
                dispatchAndWait();
              }
              finally {
                uploader.endSession();
              }
            }
          }
        }
        catch(Exception e)
        {
          // Failures after the checks are logged, and finishBackupSet still runs with the set's
          // finish settings.
          backupSetEvent.fireLogErrorEvent(resources.getString(e.getMessage()));
        }
        finally {
          finishBackupSet(backupSet.getFinishSettings());
        }
      }
      catch (Exception ex)
      {
        backupSetEvent.fireLogErrorEvent(resources.getString(ex.getMessage()));
      }
      finally {
        // Whatever path was taken, open trees are closed and the lock file is removed.
        finished = true;
        if(localTree != null)
            localTree.close();

        if(remoteTree != null)
            remoteTree.close();

        if(localFileList != null)
            localFileList.close();

        if(lockFile.exists())
            FileUtil.delete(lockFile);
      }
    }

  /**
   * The tree is opened before the abort test, so an aborted run leaves remoteBuilderThread null;
   * doBackup then skips the join and, because the run is aborted, does not raise the download
   * error.
   */
  private final void startRemoteTreeBuild() throws java.io.IOException
  {
    FileSource fs = FileSetNode.createSource(tempDir);
    remoteTree   = new FileSetNode(fs, "ROOT", backupSetEvent);
    remoteTree.open();

    RemoteTreeBuilder builder = new RemoteTreeBuilder(this);
    if (aborted)
    {
        return;
    }

    remoteBuilderThread = new Thread(builder, "Remote Tree Builder");
    remoteBuilderThread.start();


  }

  /**
   * scanBackupSet returns the tree that replaces localTree, and the returned tree is the one that
   * later diffs use and doBackup closes.
   */
  private final void readLocalFiles() throws java.io.IOException
  {
    if (aborted)
    {
        return;
    }

    FileSource fs = FolderFileSet.createSource(tempDir);
    localTree = new LocalMailboxTree(fs, backupManager, backupSetEvent);
    localTree.open();

    String s = resources.getString("BS_START_READ_LOCAL_FILES");
    backupSetEvent.fireLogInfoEvent(s);
    BackupLogEvent blgEvent = new BackupLogEvent();
    blgEvent.message = s;
    blgEvent.detail = "";
    blgEvent.progress = -1;
    backupSetEvent.fireLogBackupEvent(blgEvent);

    localTree = localTree.scanBackupSet(backupSet);

    s = resources.formatStrings("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resources.getString("BS_START_READ_LOCAL_FILES"), resources.getString("BS_COMPLETE"));
    backupSetEvent.fireLogInfoEvent(s);
    blgEvent.message = s;
    blgEvent.detail = "";
    blgEvent.progress = -1;
    backupSetEvent.fireLogBackupEvent(blgEvent);
  }

  private final void uploadTrees() throws java.io.IOException
  {
    if (aborted)
    {
            return;
    }
    // Compares the remote and local trees into the scanner's file list; both trees are released
    // afterwards, before dispatch.
    uploader.buildFileList(remoteTree, localTree);

    localTree.release();

    remoteTree.release();

    System.gc();
    System.gc();
    System.gc();
    System.runFinalization();
  }

  private final void dispatchAndWait()
      throws InterruptedException
  {
    if (aborted)
    {
            return;
    }

    // The dispatcher task runs on a new thread named after the backup set while mailDispatcher
    // runs on this thread, both using taskQueue; the method returns only after the dispatcher
    // thread ends.
    Thread dispThread = new Thread(dispatchRunnable, "MSExchangeMail BackupSet Dispatcher: \'" + backupSet.getName() + "\'");
    dispThread.start();
    Thread.sleep(500);
    mailDispatcher.run();
    dispThread.join();
  }

    private final void startMonitors()
    {
        running = true;

        progressMonitor = new FileIndexer(backupSet.getId(), sessionKey, appContext);
        progressMonitor.startIndexing();

       //start extra-local status thread
       if(localCopyEnabled)
       {
         // A second indexer for the local copy exists only when local copy is enabled;
         // finishBackup checks it for null.
         localStatus = new ExtraFileIndexer(backupSet.getId(), sessionKey, appContext);
         localStatus.startIndexing();
       }
    }

    private final void finishBackup()
    {
        running = false;

        // The null checks matter because run's finally calls this even if startMonitors failed
        // before creating the indexers.
        if(progressMonitor != null)
        {
            progressMonitor.stopIndexing();
        }

        if(localStatus != null)
        {
          localStatus.stopIndexing();
        }

        try
        {
          if(windowsUtil != null)
          {
            // The slot path ends with the application directory's own name; an IOException here is
            // printed and completion still fires.
            String slotPath = windowsUtil.getMessagePipeSlotPath() + File.separator + appContext.getApplicationDir().getCanonicalFile().getName();
            windowsUtil.sendPipe(slotPath, resources.formatString(
                "BS_FINISH_BACKUP", backupSet.getName()));
          }
        }
        catch(IOException ex)
        {
          ex.printStackTrace();
        }
        backupSetEvent.fireCompletedEvent(statusTag);
        backupSetEvent.removeListener(eventListener);
    }

    private final void endBackup()
    {
        BaseXmlCodec codec = appContext.getCodec();
        String serverHost = codec.getServerHost();
        String username   = codec.getUsername();
        // sessionId holds the dispatcher's stop status key, which is sent to the server with the
        // stats summary.
        String sessionId  = mailDispatcher.getStopStatus();
        String backupSetId = backupSet.getId();

      try
      {
        EndBackupRequest req = new EndBackupRequest(serverHost, username, backupSetId, sessionKey, stats.getSummary(), sessionId, appContext);
        req.send(backupSetEvent);
        // The last backup time is recorded only when the end request succeeds.
        backupSet.setLastBackupTime(System.currentTimeMillis());
        this.logBackupEnd(appContext);
      }
      catch (Exception ex)
      {
        String msg = new StringBuffer().append("[UploadMSExchangeMailCmd.doEndBackup]: Error logging end to server. Exception = \'").append(ex.getMessage()).append("\'").toString();
        backupSetEvent.fireLogErrorEvent(ex.getMessage());
      }

      // Fired whether or not the server call succeeded.
      backupSetEvent.fireLogEndLocalEvent(sessionId);
    }

    private final void logStopStatus(String s)
    {
        // Compared against translated strings because run passes the translated stop status; any
        // status other than success or success-with-error is logged as a warning.
        if(resources.getString("BS_STOP_SUCCESS_WITH_ERROR").equals(s))
        {
            statusTag = "[erro]";
            backupSetEvent.fireLogErrorEvent(s);
        }
        else
        if(resources.getString("BS_STOP_SUCCESS").equals(s))
        {
            backupSetEvent.fireLogInfoEvent(s);
        }
        else {
            statusTag = "[warn]";
            backupSetEvent.fireLogWarnEvent(s);
        }
        BackupLogEvent blgEvent = new BackupLogEvent();
        blgEvent.message = s;
        blgEvent.detail = "";
        // Progress is 100 here, unlike the -1 used by the other log entries.
        blgEvent.progress = 100;
        backupSetEvent.fireLogBackupEvent(blgEvent);
    }

    private final void sendStartRequest()
    {
        if (aborted)
        {
                return;
        }

        try
        {
            ConfigurationFile configStore = appContext.getConfigStore();
            String serverHost = configStore.getServerHost();
            String sp = configStore.getServerPort();
           InputStream is = null;
           StartBackupRequest req = new StartBackupRequest(serverHost, sp, backupSet.getId(), sessionKey, stats.getSummary(), appContext);
           is = req.post();
           BufferedReader br = new BufferedReader(new InputStreamReader(is));
           String reply;
           try
           {
               reply = br.readLine();
           }
           finally
           {
               br.close();
           }
           // Only a first line exactly equal to the OK reply passes; any other line, or none,
           // becomes an exception whose message goes into the interrupted event.
           if ("<Reply><OK/></Reply>".equals(reply))
               return;
           else throw new Exception(reply);
        }
        catch (Exception ex)
        {
          String s = resources.formatString("BS_LOG_START_ERROR", ex.getMessage());
          backupSetEvent.fireInterruptedBySystemEvent(s);
        }
    }

    /**
      * Generates a list of all available files under the extra-local destination
      * for comparing to the local source files.
      */
    private final void readExtraLocal() throws java.io.IOException, InterruptedException
    {
        // Opens a destination file tree in the temp directory; the tree that scanDestination
        // returns then replaces localFileList.
        if(aborted) return;

        String s;
        s = resources.getString("BS_EXTRA_LOCAL_BEGIN");
        backupSetEvent.fireLogInfoEvent(s);
        BackupLogEvent blgEvent = new BackupLogEvent();
        blgEvent.message = s;
        blgEvent.detail = "";
        blgEvent.progress = -1;
        backupSetEvent.fireLogBackupEvent(blgEvent);
        backupSetEvent.fireLogServerInfoEvent(s);


        //start reading destination
        FileSource fs = ExtraLocalFileTree.createSource(tempDir);
        localFileList = new ExtraLocalFileTree(fs, backupSetEvent);
        localFileList.open();

        s = resources.getString("BS_EXTRA_LOCAL_START_READING_FILES");
        backupSetEvent.fireLogInfoEvent(s);
        blgEvent.message = s;
        blgEvent.detail = "";
        blgEvent.progress = -1;
        backupSetEvent.fireLogBackupEvent(blgEvent);

        //destination directory
        String desString = backupSet.getDestinationPath(appContext);

        localFileList = (ExtraLocalFileTree)localFileList.scanDestination(backupSet, desString);

        // Reuses s, which still holds the start-reading text, joined with the completion text.
        s = resources.formatStrings("BS_GENERAL_MSG", s, resources.getString("BS_COMPLETE"));
        backupSetEvent.fireLogInfoEvent(s);
        blgEvent.message = s;
        blgEvent.detail = "";
        blgEvent.progress = -1;
        backupSetEvent.fireLogBackupEvent(blgEvent);

    }

    private final void uploadExtraLocal() throws java.io.IOException, InterruptedException
    {
        if(aborted) return;

        localUploader = new BackupFileListScanner(backupSet, backupSetEvent, backupSet.getLocalCopySettings().getCopyOption(), true);
        localUploader.startSession();

        try {
          // localTree must already be read; in both doBackup paths readLocalFiles runs before
          // this.
          localUploader.buildFileList(localFileList, localTree);
          localFileList.release();

          System.gc();
          System.gc();
          System.gc();
          System.runFinalization();

          finalizeUpload();

          //cleanup local destination folder on finish
          String desString = backupSet.getDestinationPath(appContext);

          // Expired jobs under the destination are removed only after finalizeUpload has written
          // this run.
          RetentionPolicyRemover remover = new RetentionPolicyRemover(appContext, backupSet, new File(desString), backupSetEvent);
          remover.removeExpiredJobs();


          //done
          String s = resources.getString("BS_EXTRA_LOCAL_END");
          backupSetEvent.fireLogInfoEvent(s);
          BackupLogEvent blgEvent = new BackupLogEvent();
          blgEvent.message = s;
          blgEvent.detail = "";
          blgEvent.progress = -1;
          backupSetEvent.fireLogBackupEvent(blgEvent);
          backupSetEvent.fireLogServerInfoEvent(s);
        }
        finally {
          localUploader.endSession();
        }

    }

    private final void finalizeUpload() throws java.io.IOException, InterruptedException
    {

        //server control file
        File backupsetServer = new File(backupSet.getLocalCopySettings().getDestination(), backupSet.getId());
        // A file named by the set id directly under the local-copy destination is deleted first.
        if (FileUtil.exists(backupsetServer)) FileUtil.delete(backupsetServer);

        long delay = 1500L;
        int count = 0;
        String desString = backupSet.getDestinationPath(appContext);
        File desDir = new File(desString);
        count = localUploader.getNewCount() + localUploader.getUpdatedCount() +
                localUploader.getDeletedCount() + localUploader.getMovedCount();
        // uploadTime adds 1500 per changed file to the total size: 3 changes and a size of 1000
        // give 1000 + 4500 = 5500.
        long uploadTime = localUploader.getTotalSize() + delay * count;

        if (!FileUtil.exists(desDir)) FileUtil.createDirectory(desDir, true);

        ConfigurationFile configStore = appContext.getConfigStore();
        String serverHost = configStore.getServerHost();
        String sp = configStore.getServerPort();

        EncryptionKeys ek = new EncryptionKeys(serverHost, sp, appContext);
        // The encryption key and algorithm are loaded from the server named in the config store.
        ek.load();

        try {
          uploadTask = new LocalBackupProcessor(appContext, backupSet, sessionKey, desString, backupSetEvent,
                                  ek.getEncryptionKey(), ek.getEncryptionAlgorithm(), keyName, true, backupManager);

          // After the processor runs, the file-list status directory is created if missing and the
          // set info is saved into the destination.
          uploadTask.runBackup(localUploader, false);

          File fileListStatus = BackupPathUtil.getFileListStatusDir(desString, backupSet.getId(), sessionKey);
          if (!FileUtil.exists(fileListStatus)) FileUtil.createDirectory(fileListStatus, true);
          BackupSetInfoStore.saveBackupSetInfo(backupSet, desString);
        }finally{
        }
    }

    /**
     * These static accessors expose private state to other classes given a task; the setters
     * return the value they store.
     */
    static final BackupSetInfo getBackupSet(MAPIBackupTask task)
    {
        return task.backupSet;
    }

    static final BackupSetEvent getBackupSetEvent(MAPIBackupTask task)
    {
        return task.backupSetEvent;
    }

    static final boolean isAborted(MAPIBackupTask task)
    {
        return task.aborted;
    }

    static final Sleeper getPauseTimer(MAPIBackupTask task)
    {
        return task.pauseTimer;
    }

    static final boolean isFinished(MAPIBackupTask task)
    {
        return task.finished;
    }

    static final boolean isRunning(MAPIBackupTask task)
    {
        return task.running;
    }

    static final FileIndexer getProgressMonitor(MAPIBackupTask task)
    {
        return task.progressMonitor;
    }

    static final MailboxDispatcher getMailDispatcher(MAPIBackupTask task)
    {
        return task.mailDispatcher;
    }

    static final AppContext getAppContext(MAPIBackupTask task)
    {
        return task.appContext;
    }

    static final String getSessionKey(MAPIBackupTask task)
    {
        return task.sessionKey;
    }

    static final Sleeper getStopTimer(MAPIBackupTask task)
    {
        return task.stopTimer;
    }

    static final ObcRes getResources(MAPIBackupTask task)
    {
        return task.resources;
    }

    static final boolean setAborted(MAPIBackupTask task, boolean value)
    {
        task.aborted = value;
        return value;
    }

    static final ExtraFileIndexer getLocalStatus(MAPIBackupTask task)
    {
        return task.localStatus;
    }

    static final Counter getStats(MAPIBackupTask task)
    {
        return task.stats;
    }

    static final FileSetNode getRemoteTree(MAPIBackupTask task)
    {
        return task.remoteTree;
    }

    static final boolean setDownloaded(MAPIBackupTask task, boolean value)
    {
        task.downloaded = value;
        return value;
    }
}
