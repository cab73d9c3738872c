/*
 * Runs a system state backup for one backup set as a task. run brackets the work: it starts job
 * logging, registers a log listener on the set's event source, calls doBackup, reports any
 * exception as error events, and always removes the listener and stops logging. doBackup announces
 * the start, then checks for a recent running marker file, the account's rights and the set's
 * selection. If those pass, it starts the poll thread, sends a start command to the server and
 * captures the system state between the pre- and post-commands. Static accessors expose the task's
 * flags, timer, loggers and event source within the package.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.EventListener;

public class SystemStateBackupTask extends BackupTask
{
  /**
   * Created at construction but started only in doBackup, once every early check has passed.
   */
  private Thread pollThread = new InterruptMonitor(this);
  
  private EventListener eventListener = new BackupLogListener8(this);
  
  /**
   * True when the scheduler system property equals "true" in any letter case, or when the platform
   * reports the scheduler service. It is evaluated once, at class load.
   */
  public static final boolean schedulerMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerService();   
  
  private ObcRes messages = ObcConfig.getRes();
  
  private boolean finished = false;
  
  private boolean stopped  = false;
  
  /**
   * Released in doBackup's outer finally, whether the backup completes or returns early.
   */
  private PauseGate delayTimer = new PauseGate();
  
  private CommandOptions options = new CommandOptions();
  
  private BackupSet backupSet;
  
  private BackupSetEvent event8;
  
  private String backupTime;
  
  private BackupJobLogger   journal;
  
  private long startTime;
  
  private File workDir;
  
  private ObcConfig connection;
  
  private File statusDir;
  
  private VolumeSnapshot snapshot=null;
  
  private boolean useSnapshot = false;
  
  private BackupLogger snapshotMonitor = null;
  
  /**
   * Constructer for BackupTask
   * @param conn ObcConfig - the calling connection
   * @param bsetName the name of the backupset to backup
   * @param startTime the backup time, in yyyy-MM-dd-HH-mm-ss format
   * @param oldDir not used
   * @param bse BackupSetEvent - the event listener super class
   */      
  public SystemStateBackupTask(ObcConfig conn, String bsetName,
                               String startTime, String oldDir,
                               BackupSetEvent bse) throws SystemStateExpt.SystemStateNotAvailable
  {
    super(bse);
    connection = conn;
    backupSet = connection.getSessionInfo().getBackupSet(bsetName);
    event8 = bse;     
    backupTime = startTime;
    // A startTime that DateUtil cannot parse gives null, and the current time is used instead. The
    // original string is still kept as backupTime for commands and log names.
    Date d = DateUtil.parseDate(startTime, "yyyy-MM-dd-HH-mm-ss");
    this.startTime = (d == null) ? System.currentTimeMillis() : d.getTime();  

    // Working files go under the backup destination in a folder named after the set's session ID.
    // The snapshot helper and the status directory are both derived here.
    workDir = new File(backupSet.getBackupDestination(), backupSet.getSessionId());
    snapshot = new VolumeSnapshot(workDir.getAbsolutePath(), this.startTime);
    statusDir = getIpcBackupSetDir(connection, backupSet, backupTime);
    
    useSnapshot = backupSet.getBackupSetting().isSnapshotEnabled();
  }

  public final void run()
  {
    // The journal starts before the listener is added and stops after it is removed, so it is
    // running for the whole span in which the listener is registered.
    startLogging();
    
    event8.addListener(eventListener);
    
    try
    {
      doBackup();
    }
    catch (Exception e)
    {
      // Only the exception message is reported; exceptions from doBackup never propagate out of
      // run.
      event8.fireLogLocalErrorEvent(e.getMessage());
      event8.fireLogErrorEvent(e.getMessage());
    }
    finally
    {
      event8.removeListener(eventListener);    
      stopLogging();   
    }
  }

  private final void doBackup() throws IOException, InterruptedException
  {
    stopped = false;
        
    enableBackupPrivilege(backupSet);
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    
    // On Windows, where windowsUtil exists, the start notice is sent to a message pipe named after
    // the connection's canonical directory.
    if (windowsUtil != null)
    {
      String sPipeFileName = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath())
                                               .append(File.separator)
                                               .append(connection.getCanonicalDir().getCanonicalFile().getName())
                                               .toString();
      windowsUtil.sendPipe(sPipeFileName,
                           messages.getMessage("BS_START_BACKUP", backupSet.getName()));
    }
                                             
    
    try
    {
      String version = new StringBuffer().append(PlatformFlags.productName)
                                         .append(" (")
                                         .append(PlatformFlags.getOsName())
                                         .append(")")
                                         .toString();
      
      String motd = messages.getMessage(connection.getPlatform().getVersionKey(), version, "5.5.3.3");
      
      event8.fireLogInfoEvent(motd);
      
      LogEvent le = new LogEvent();
      le.message = motd;
      le.detail = "";
      le.level = -1;
      event8.fireLogBackupEvent(le);
      event8.fireLogServerInfoEvent(motd);
      event8.fireStartBackupEvent("");
      event8.fireLogStartLocalEvent("");
       
      File runFile = backupSet.getRunningFile();
      
      // A run file modified within the last 300000 ms (five minutes) is taken as a sign that
      // another backup may be active. Outside scheduler mode the file is deleted; if it reappears
      // within the 10-second wait, this run is reported as interrupted and ends.
      if ((!schedulerMode && runFile.exists() && 
           (runFile.lastModified() > (System.currentTimeMillis() - 300000))))
      {
        // The reader is closed before the delete and again in finally; a second close of a
        // BufferedReader has no effect.
        BufferedReader br = new BufferedReader(new FileReader(runFile));
        try
        {
          br.close();
          runFile.delete();
          
          new PauseGate().await(10000);                
          if (runFile.exists())
          {
            if (schedulerMode)
              System.out.println("Backup is still running. Scheduled backup skipped.");
          
            handleAlreadyRunning();            
            event8.fireInterruptedByRunning("");            
            return;
          }          
        }
        finally
        {
          br.close();
        }
      }

      // On NT platforms, an account without system state permission returns here without any
      // message.
      if (!this.connection.getSessionInfo().isSystemStateAllowed() && PlatformFlags.isNT)
      {
        return;
      }
      // A set with no system state selection logs a warning to both the general and the local log
      // and stops.
      if (!backupSet.isSystemStateOrBackup())
      {
        event8.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
        event8.fireLogLocalWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
        return;
      }
      // The poll thread gets 500 ms to start before the start command goes to the server.
      pollThread.start(); // start the poll thread
      Thread.sleep(500);
      sendStartCommand();  // send start command to the server
      runPreCommands(backupSet.getPreCommands());         
      
      // Post-commands run even if the capture fails, but finished is set only when the capture
      // returns normally.
      try
      {
        captureSystemState();      
      }
      finally
      {
        runPostCommands(backupSet.getPostCommands());
      }
      finished = true;
    }
    finally
    {
      delayTimer.release();
    }     
  }

  private final void captureSystemState()
  {    
    // Does nothing once the task is marked stopped.
    if (stopped)
      return;
        
    String msg = messages.getMessage("BS_USING_WORKING_DIR");
    event8.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG", msg, workDir.getAbsolutePath()));
    LogEvent le = new LogEvent();
    le.message = msg;
    le.detail = workDir.getAbsolutePath();
    le.level = -1;
    event8.fireLogBackupEvent(le);
    event8.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG", msg, workDir.getAbsolutePath()));
    event8.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG", msg, workDir.getAbsolutePath()));
    
    File rootDir;
    
    // On 64-bit Windows, file system redirection is switched off for the capture. It is switched
    // back on in finally only when the disabling call returned true.
    boolean is64Bit = windowsUtil.is64bitWindows();
    boolean origFsRedirection = false;
    
    if (is64Bit)
      origFsRedirection = windowsUtil.win64FsRedirection(false);
    
      
    String file = "SystemState.bkf";
    String host = "localhost";
    // If the local host name cannot be resolved, "localhost" stays as the folder name; only a
    // resolved name is upper-cased.
    try
    {
      host = InetAddress.getLocalHost().getHostName().toUpperCase();
    }
    catch (UnknownHostException unknownHostException)
    {
    }

    // The archive path is workDir/HOST/SystemState.bkf; for example, host pc1 under workDir W
    // gives W/PC1/SystemState.bkf.
    String sFile = new StringBuffer().append(workDir.getAbsolutePath())
                                     .append(File.separator)
                                     .append(host)
                                     .append(File.separator)
                                     .append(file)
                                     .toString();
    
    try
    {
      if (snapshot != null)
      {
        // The snapshot helper maps the archive path to its snapshot location, and that location
        // becomes the root directory passed to the backup.
        rootDir = new File(snapshot.getSnapshotPath(sFile));
        runSystemStateBackup(backupSet, sFile, rootDir.getAbsolutePath(), connection);
      }
    }
    finally
    {
      if (is64Bit && origFsRedirection)
        windowsUtil.win64FsRedirection(true);
    }
  }
  
  /**
   * Any failure, including a first reply line that differs from the exact OK reply, becomes an
   * interrupted-by-system event rather than being thrown.
   */
  private final void sendStartCommand()
  {
    if (stopped)
      return;
    
    try 
    {
      ConfigurationFile configStore = connection.getConfigStore();
      String clientId = configStore.getId();
      String password = configStore.getPassword();
      StartBackupCommand sbc = new StartBackupCommand(clientId, password,
                                                 backupSet.getSessionId(),
                                                 backupTime, options.getFlags(),
                                                 connection); 
                                                 
      InputStream msgStream = sbc.execute(); 
      BufferedReader msgReader = new BufferedReader(new InputStreamReader(msgStream));
      try
      {
        String msg = msgReader.readLine();
        if (!"<Reply><OK/></Reply>".equals(msg))
          throw new Exception(msg);                                             
      }
      finally
      {
        msgReader.close();
      }
    
    }
    catch (Exception e)
    {
      String errMsg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
      event8.fireInterruptedBySystemEvent(errMsg);
    }
  }
  
  private final void startLogging()
  {
    // The snapshot monitor is created only when the set enables snapshots, which is why
    // stopLogging null-checks it.
    journal = new BackupJobLogger(backupSet.getSessionId(), backupTime, connection);
    journal.startLogging();
    if (useSnapshot)
    {
      snapshotMonitor = new BackupLogger(backupSet.getSessionId(), backupTime, connection);
      snapshotMonitor.start();
    }
  }
  
  private final void stopLogging()
  {
    if (journal != null)
      journal.stop();
    if (snapshotMonitor != null)
      snapshotMonitor.stop();
  }
  
  /**
   * Ends the run as skipped. The server is told with reason BS_STILL_RUNNING and the last backup
   * time is updated; a failure there is reported as an error but does not stop the remaining
   * steps. The run is then marked finished with a warning, a warning or error marker removes the
   * whole status directory, and a completed event tagged [warn] is fired.
   */
  private final void handleAlreadyRunning()
  {
    ServerSettings sessionInfo = connection.getSessionInfo();
    String account = sessionInfo.getAccount();
    String email = sessionInfo.getEmail();
    
    String reason = "BS_STILL_RUNNING"; 
    String backupSetId = backupSet.getSessionId();    
    
    try
    {
      EndBackupCommand endCommand = new EndBackupCommand(account, email, backupSetId, backupTime, options.getFlags(), reason, connection);             
      endCommand.execute(event8);
                
      backupSet.setLastBackupTime(System.currentTimeMillis());
      prepareOutputFile(connection);
    }
    catch (Exception e)
    {
      StringBuffer sb = new StringBuffer("[SpoolSystemStateCmd.doEndBackup]: Error logging end to server. ");
      sb.append("Exception = '").append(e.getMessage()).append("'");
      event8.fireLogErrorEvent(e.getMessage());
    }
    
    event8.fireLogEndLocalEvent(reason);
    reportWarning(messages.getMessage(reason));
    finished = true;
    String status = "warning";
    File statusFile = new File(statusDir, "error");
    File warnFile = new File(statusDir, status);
    if (warnFile.exists())
    {
       warnFile.delete();
       if (statusDir.exists()) FileUtil.deleteTree(statusDir);
    }
    
    if (statusFile.exists())
    {
       statusFile.delete();
       if (statusDir.exists()) FileUtil.deleteTree(statusDir);
    }
    
    event8.fireCompletedEvent("[warn]");
    
  }
  
  private final void reportWarning(String msg)
  {
    event8.fireLogWarnEvent(msg);
    LogEvent le = new LogEvent();
    le.message = msg;
    le.detail = "";
    // Warnings use level 100 here, while the other log events built in this class use -1.
    le.level = 100;
    event8.fireLogBackupEvent(le);
  }  
  
  static final BackupSet getBackupSet(SystemStateBackupTask task) {
    return task.backupSet;
}

static final BackupSetEvent getEvent(SystemStateBackupTask task) {
    return task.event8;
}

static final boolean isStopped(SystemStateBackupTask task) {
    return task.stopped;
}

static final PauseGate getDelayTimer(SystemStateBackupTask task) {
    return task.delayTimer;
}

static final boolean isFinished(SystemStateBackupTask task) {
    return task.finished;
}

static final BackupJobLogger getJournal(SystemStateBackupTask task) {
    return task.journal;
}

static final File getStatusDir(SystemStateBackupTask task) {
    return task.statusDir;
}

static final ObcConfig getConnection(SystemStateBackupTask task) {
    return task.connection;
}

static final String getBackupTime(SystemStateBackupTask task) {
    return task.backupTime;
}

/**
 * Sets the stopped flag and returns the new value.
 */
static final boolean setStopped(SystemStateBackupTask task, boolean value) {
    task.stopped = value;
    return task.stopped;
}

static final BackupLogger getSnapshotMonitor(SystemStateBackupTask task) {
    return task.snapshotMonitor;
}
  
  /**
   * Set only on Windows, by the static block below, and null elsewhere; doBackup checks for null
   * before sending the pipe message.
   */
  protected static WindowsUtil windowsUtil = null;
  static
  {
    if (PlatformFlags.isWindows)
    {
      windowsUtil = new WindowsUtil();
    }
  }

}
