package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Base for backup runs. The event is null when built with the no-arg constructor. Only the
 * pre/post command paths check for that, so the other logging methods need a task built with an
 * event.
 */
public abstract class BackupTask implements Runnable {
  /** The number of milliseconds in one hour. */
  private final long oneHourMillis = 3600000L;

  /** The resource of the class. */
  private ObcRes obcRes = ObcConfig.getRes();

  /** The BackupSetEvent for communicating with core routines. */
  private BackupSetEvent event;

  /** The job context of the desktop's tasks; null for a task built without one. */
  protected JobContext jobContext;

  /** The event under the names the desktop's tasks read it by. */
  protected BackupSetEvent eventSink;
  protected BackupSetEvent eventHandler;

  /** The core messages the desktop's tasks report with. */
  protected LocalizedResources messages = new LocalizedResources("ObcCoreRes");

  /** The Windows helper that sets the job's priority and sends pipe messages; null elsewhere. */
  protected WindowsUtil jobThread = PlatformFlags.isWindows ? new WindowsUtil() : null;

  /** Constructs a BackupTask without a BackupSetEvent. */
  public BackupTask() {
    this(null);
  }

  /**
   * Constructs a BackupTask with a BackupSetEvent.
   *
   * @param event A BackupSetEvent for communicating with core routines
   */
  public BackupTask(BackupSetEvent event) {
    this.event = event;
    this.eventSink = event;
    this.eventHandler = event;
  }

  /** Constructs a BackupTask of a desktop job with its job context and BackupSetEvent. */
  public BackupTask(JobContext jobContext, BackupSetEvent event) {
    this(event);
    this.jobContext = jobContext;
  }

  /** Executes the backup. */
  public abstract void run();

  /** The folder of a job's status files ("warning", "error"): the job's folder in the set's temporary folder. */
  protected File getStatusDir(JobContext jobContext, BackupSetInfo backupSet, String jobName) {
    return new File(backupSet.getTempDir(), jobName);
  }

  /** Prints the set's settings, for a debug run. */
  protected void dumpBackupSet(BackupSetInfo backupSet) {
    System.out.println("[BackupSet] ID=" + backupSet.getId() + " Name=" + backupSet.getName() + " Type=" + backupSet.getType());
    System.out.println("[BackupSet] Source=" + backupSet.getSourceList() + " Filter=" + backupSet.getFilterList());
  }

  /**
   * Whether another run holds the IPC thread's running file. The running status is told to the
   * item, then the file is deleted: the run is still alive if it writes the file again within 10
   * seconds.
   */
  protected boolean checkRunningStatus(IpcControlThread ipcThread, ChoiceItem outStatus) {
    if (ipcThread == null || !ipcThread.isRunning()) {
      return false;
    }
    try {
      outStatus.onStatus(ipcThread.readRunningStatus());
    } catch (IOException e) {
    }
    File runningFile = ipcThread.getRunningFile();
    runningFile.delete();
    new com.ixdaria.afc.util.Gate().awaitOpen(10000L);
    return runningFile.exists();
  }

  /** Saves the desktop's configuration after a job. */
  protected void saveConfig(JobContext jobContext) throws IOException {
    jobContext.getConfigurationFile().save();
  }

  /**
   * Whether the job (named by its start time, yyyy-MM-dd-HH-mm-ss) is older than the set's last
   * backup, so that running it now would back up an old job again.
   */
  protected boolean isHistoricalBackupJob(JobContext jobContext, BackupSetInfo backupSet, String jobName) {
    long jobTime = parseJobTime(jobName);
    return jobTime > 0 && jobTime < backupSet.getLastBackupTime();
  }

  /** Whether the local copy already has a job later than this one. */
  protected boolean isHistoricalLocalCopyJob(String localCopyPath, BackupSetInfo backupSet, String jobName) {
    String[] jobs = new File(localCopyPath, backupSet.getId()).list();
    long jobTime = parseJobTime(jobName);
    for (int i = 0; jobTime > 0 && jobs != null && i < jobs.length; i++) {
      if (parseJobTime(jobs[i]) > jobTime) {
        return true;
      }
    }
    return false;
  }

  /** The time a job name stands for; 0 for a name that is no job time. */
  private static long parseJobTime(String jobName) {
    try {
      return new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(jobName).getTime();
    } catch (Exception e) {
      return 0L;
    }
  }

  /** Enables the Windows backup privilege if the platform flag is set. */
  public final void enableBackupPrivilege2(BackupSet backupSet) {
    // The backup set argument is not consulted. Without the platform flag this does nothing.
    if (PlatformFlags.isVistaOrLater) {
      new WindowsUtil().enableBackupPrivilege();
    }
  }

  /** Gets the current timestamp in the form of yyyy-MM-dd-HH-mm-ss. */
  public final static String currentTimestamp() {
    return DateUtil.format(Calendar.getInstance().getTime(), "yyyy-MM-dd-HH-mm-ss");
  }

  /** Runs all preConnect commands. */
  protected final void runPreCommands(ArrayList cmds) {
    String msg;

    // The start and stop messages go to four channels (info, local info, backup log at level -1,
    // server info). They are sent even when the list is null or empty. Commands still run when
    // there is no event, only unlogged.
    msg = obcRes.getString("BS_PRECMD_START");
    if (event != null) {
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);

      LogEvent logEvent = new LogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
    }

    // A failing command does not stop the list, so the stop message always follows.
    runCommandList(cmds);

    msg = obcRes.getString("BS_PRECMD_STOP");
    if (event != null) {
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);

      LogEvent logEvent = new LogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
    }
  }

  /** Runs all postDisconnect commands. */
  protected final void runPostCommands(ArrayList cmds) {
    String msg;

    msg = obcRes.getString("BS_POSTCMD_START");
    if (event != null) {
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);

      LogEvent logEvent = new LogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
    }

    runCommandList(cmds);

    msg = obcRes.getString("BS_POSTCMD_STOP");
    if (event != null) {
      event.fireLogInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);

      LogEvent logEvent = new LogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
    }
  }

  /** Runs all the commands in a command list. */
  private final void runCommandList(ArrayList cmds) {
    int i;

    // A null list runs nothing. The cast sits outside the try, so an element that is not a Command
    // throws out of the loop and skips the remaining commands.
    for (i = 0; cmds != null && i < cmds.size(); i++) {
      Command cmd = (Command) cmds.get(i);
      String cmdName = cmd.getArgument();
      String cmdLine = cmd.getValue();
      String argBase = cmd.getOptions();
      try {
        runCommand(cmdName, cmdLine, argBase);
      } catch (Exception exp) {
        String pattern = "[{0}][{1}] {2}";
        Object[] arguments = {cmdName, cmdLine, exp.getMessage()};
        String msg = MessageFormat.format(pattern, arguments);
        if (event != null)
          event.fireLogErrorEvent(new Exception(msg));
      }
    }
  }

  /**
   * Runs a given command.
   *
   * @param cmdName Command name
   * @param cmdLine Command line
   * @param argBase Path of the working directory, ignored if it does not exist
   * @exception IOException If error occurred during the execution
   * @exception InterruptedException If the process has been interrupted
   */
  private final void runCommand(String cmdName, String cmdLine, String argBase)
  throws IOException, InterruptedException{
    String pattern = "[{0}] {1}";
    Object[] arguments = {cmdName, cmdLine};
    String msg;

    msg = MessageFormat.format(pattern, arguments);
    if (event != null) event.fireLogInfoEvent(msg);
    if (event != null) event.fireLogServerInfoEvent(msg);

    // The listener is removed in finally so it never outlives this run, even when execution
    // throws.
    LogForwarder lf = new LogForwarder(this, cmdName);
    ProcessMonitor pl = new ProcessMonitor();
    pl.addListener(lf);
    try {
      // A null options value makes the File constructor throw, which the caller logs as a failed
      // command. A directory that does not exist is passed as null rather than failing.
      File base = new File(argBase);
      if (!base.exists())
        base = null;
      CommandExecutor.execute(cmdLine, null, base, pl);
    } finally {
      pl.removeListener(lf);
    }
  }

  /**
   * Writes information of all backup sets of the client into a file.
   *
   * @param config The configuration of the client
   */
  protected final void writeBackupSetFile(ObcConfig config) throws IOException {
    ArrayList sets;

    // A null list leaves any existing file untouched. Otherwise the file is rewritten from scratch
    // with one "sessionId=name" line per set, so an empty list yields an empty file.
    sets = config.getSessionInfo().getBackupSets();
    if (sets != null) {
      File file = config.getBsListFile();
      // FileWriter encodes with the platform default charset.
      BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        try {
          for (int i = 0; i < sets.size(); i++) {
            BackupSet bset = (BackupSet) sets.get(i);
            String sid = bset.getSessionId();
            String name = bset.getName3();
            long lastBackup = bset.getLastBackupTime();
            boolean active = (bset.getNextRunTime() >= lastBackup);

            bw.write(sid);
            bw.write("=");
            bw.write(name);
            bw.newLine();
          }
        } finally {
          // Closing in finally releases the file even when a write fails.
          bw.close();
        }
    }
  }

  /**
   * Writes the logout backup sets into a file beside the config file.
   *
   * @param config The configuration of the client
   */
  protected final void writeLogoutBsetFile(ObcConfig config){
    String filename = "LogoutBset.ini";
    String spath = config.getConfigStore().getFile().getParentFile().getAbsolutePath();
    File file = new File(spath, filename);
    try {
      // The file is created before the flag is read, and is handed to FileUtil.deleteTree when the
      // flag is off.
      if (!file.exists()) {
        file.createNewFile();
      }
      if(config.getSessionInfo().isLogoutBsetEnabled()) {
        ArrayList sets;
        sets = config.getSessionInfo().getBackupSets();
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        try{
          // Lines are "sessionId,typeName,name" for logout sets only. The name comes last, so a
          // comma inside it never shifts the other columns. An enabled flag with no logout sets
          // leaves an empty file.
          for(int i=0; i<sets.size(); i++) {
            BackupSet bs = (BackupSet) sets.get(i);
            if(bs.isLogout()) {
              String sid = bs.getSessionId();
              String name = bs.getName3();
              String typeName = bs.getTypeName();
              bw.write(sid);
              bw.write(",");
              bw.write(typeName);
              bw.write(",");
              bw.write(name);
              bw.newLine();
            }
          }
        } finally {
            bw.close();
        }
      } else {
          FileUtil.deleteTree(file);
      }
    } catch (Exception e) {
      if (event != null) event.fireLogErrorEvent(e.getMessage());
    }
  }

  /**
   * Writes the offline backup set file.
   *
   * @param config The configuration of the client
   */
  protected final void writeOfflineBsetFile(ObcConfig config) {
    String filename = "OfflineBset.ini";
    String spath = config.getConfigStore().getFile().getParentFile().getAbsolutePath();
    File file = new File(spath, filename);
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      if(config.getSessionInfo().isOfflineBsetEnabled()) {
        ArrayList sets;
        sets = config.getSessionInfo().getBackupSets();
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        try{
          for(int i=0; i<sets.size(); i++) {
            BackupSet bs = (BackupSet) sets.get(i);
            if(bs.isOffline()) {
              String sid = bs.getSessionId();
              String name = bs.getName3();
              String typeName = bs.getTypeName();
              long lastBackup = bs.getLastBackupTime();
              // Interval in milliseconds; for example, 1 day 6 hours gives (1*24+6)*3600000 =
              // 108000000.
              long interval = (bs.getIntervalDays() * 24 + bs.getIntervalHours()) * oneHourMillis;
              // Eight columns: sessionId, type, interval ms, last backup ms, formatted last
              // backup, Y/N whether the config store has a name for the sid, Y/N runnable, and
              // name. The name is last so commas in it leave the other columns in place.
              bw.write(sid);
              bw.write(",");
              bw.write(typeName);
              bw.write(",");
              bw.write(Long.toString(interval));
              bw.write(",");
              bw.write(Long.toString(lastBackup));
              bw.write(",");

              // A last backup time of 0 is written as the placeholder " - " rather than formatted
              // as the epoch.
              if (lastBackup == 0L) {
                bw.write(" - ");
              } else {
                String lbtdate = DateUtil.format(new Date(lastBackup), "yyyy-MM-dd HH:mm");
                bw.write(lbtdate);
              }
              bw.write(",");
              bw.write(config.getConfigStore().hasBackupSetName(sid) ? "Y" : "N");
              bw.write(",");
              bw.write(bs.isRunnable() ? "Y" : "N");
              bw.write(",");
              bw.write(name);
              bw.newLine();
            }
          }
        } finally {
            bw.close();
        }
      } else {
          FileUtil.deleteTree(file);
      }
    } catch (Exception e) {
      if (event != null) event.fireLogErrorEvent(e.getMessage());
    }
  }

  /**
   * Returns 0 on success and -1 otherwise. A set of another type returns -1 without logging or
   * marking it failed; every other failure goes through BackupImageTask.markBackupFailed. The
   * event must not be null.
   */
  public static final int runMsWinSystemBackup(BackupSet bset,
                                               String typeName,
                                               String tempPath,
                                               ObcConfig config,
                                               String module,
                                               String detail,
                                               ObcRes res,
                                               BackupSetEvent event) {
    if (!WindowsSystemBackup.isSystemBackupName(bset.getType())) {
      Log.debugTag("No select MS Server 2008 Backup", "");
      return -1;
    }
    LogEvent logEvent = new LogEvent();
    int ok = 0;
    // Runs MS Windows System Backup
    String msg = res.getString("BS_MSWIN_SYSTEM_BACKUP_START", typeName);
    event.fireLogInfoEvent(msg);
    logEvent.message = msg;
    logEvent.detail = "";
    logEvent.level = -1;
    event.fireLogBackupEvent(logEvent);
    event.fireLogServerInfoEvent(msg);
    event.fireLogLocalInfoEvent(msg);

    // Either flag enables this path. The system drive check below runs only under the R2 flag.
    if (PlatformFlags.isWindows2008OrLater || PlatformFlags.isWindows2008R2OrLater) {
    StringBuffer sbDriveLetters = new StringBuffer();
    List drivesSelected = bset.getSelectedPaths();

    boolean systemDriveSelected = false;
    if (PlatformFlags.isWindows2008R2OrLater) {
      for (int j = 0; j < drivesSelected.size(); j++) {
        String currentDriveLetter = (String) drivesSelected.get(j);
        // Any selected path whose trimmed, upper-cased text starts with "C" counts, e.g. "c:\" or
        // " C:\Data".
        if (currentDriveLetter.toUpperCase().trim().startsWith("C")) {
          systemDriveSelected = true;
          break;
        }
      }
      if (systemDriveSelected == false) {
        msg = res.getString("BS_MSWIN_SYSTEN_BACKUP_SYSDRIVE_NOT_SELECTED");
        event.fireLogWarnEvent(msg);
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.level = -1;
        event.fireLogBackupEvent(logEvent);
        event.fireLogServerWarnEvent(msg);
        event.fireLogLocalWarnEvent(msg);
        BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
        return -1;
      }
    }

      // Joins the paths with commas after dropping one trailing separator, e.g. "C:\" and "D:\"
      // give "C:,D:".
      for (int i = 0; i < drivesSelected.size(); i++) {
        if (i > 0) {
          sbDriveLetters.append(",");
        }
        String currentDriveLetter = (String) drivesSelected.get(i);
        if (currentDriveLetter.endsWith(File.separator)){
          currentDriveLetter = currentDriveLetter.substring(0, currentDriveLetter.length() - 1);
        }
        sbDriveLetters.append(currentDriveLetter);
      }
      String allDrivesSelected = sbDriveLetters.toString();
      WbadminBackupCommand wbadminCmd = new WbadminBackupCommand(bset, module, allDrivesSelected, tempPath, event);

      // Fills wbadminCmd.command, which executeArgs reads below, so it must come first.
      wbadminCmd.buildCommand();

      ok = 0;
      int wbadminErr = 0;
      BackupLogListener6 bl = new BackupLogListener6(event, res, "BS_MSWIN_SYSTEM_BACKUP_OUTPUT");
      ProcessMonitor pl = new ProcessMonitor();
      ok = 0;
      try {
        pl.addListener(bl);
        wbadminErr = CommandExecutor.executeArgs(wbadminCmd.command, null, config.getDataDir(), pl);
      } catch (IOException ioe) {
        wbadminErr = -1;
        msg = res.getString("BS_MSWIN_SYSTEM_BACKUP_OUTPUT", ioe.getMessage());
        event.fireLogErrorEvent(msg);
        event.fireLogLocalErrorEvent(msg);
      } catch (InterruptedException ie) {
        wbadminErr = -1;
        msg = res.getString("BS_MSWIN_SYSTEM_BACKUP_OUTPUT", ie.getMessage());
        event.fireLogErrorEvent(msg);
        event.fireLogLocalErrorEvent(msg);
      } finally {
        pl.removeListener(bl);
        // ok is 0 here, so it equals the exit code. Any nonzero code, or -1 after an exception,
        // marks the set failed. Both branches return from finally, so this block decides the
        // result.
        ok |= wbadminErr;
        if (ok == 0) {
          msg = res.getString("BS_MSWIN_SYSTEM_BACKUP_END");
          event.fireLogInfoEvent(msg);
          logEvent.message = msg;
          logEvent.detail = "";
          logEvent.level = -1;
          event.fireLogBackupEvent(logEvent);
          event.fireLogServerInfoEvent(msg);
          event.fireLogLocalInfoEvent(msg);
          return ok;
        } else {
          BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
          return -1;
        }

      }
    } else {
      msg = res.getString("BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED");
      event.fireLogWarnEvent(msg);
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerWarnEvent(msg);
      event.fireLogLocalWarnEvent(msg);
      ok = -1;
      BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
    }
    return ok;
  }

  /**
   * Returns 0 only when every selected path succeeded. It returns -1 for a set of another type
   * (without logging or marking it failed) or for setup failures, and otherwise the OR of exit
   * codes.
   */
  public static final int runShadowProtectBackup(BackupSet bset,
                                                 String typeName,
                                                 String tempPath,
                                                 String extension,
                                                 ObcConfig config,
                                                 String module,
                                                 String detail,
                                                 ObcRes res,
                                                 BackupSetEvent event) {
    int err = 0;

    // check the backup set type is ShadowProtect
    if (!"ShadowProtect Bare Metal".equals(bset.getType()))
    {
      Log.debugTag("No select ShadowProtect", "");
      return -1;
    }

    // Runs ShadowProtect Backup
    String msg = res.getString("BS_SHADOW_PROTECT_BACKUP_START", typeName);
    event.fireLogInfoEvent(msg);
    LogEvent logEvent = new LogEvent();
    logEvent.message = msg;
    logEvent.detail = "";
    logEvent.level = -1;
    event.fireLogBackupEvent(logEvent);
    event.fireLogServerInfoEvent(msg);
    event.fireLogLocalInfoEvent(msg);

    // check support platform for ShadowProtect
    if (!PlatformFlags.isShadowProtectSupported ||
        PlatformFlags.isShadowProtectX64 ||
        PlatformFlags.isShadowProtectArm ||
        PlatformFlags.isShadowProtectSparc ||
        PlatformFlags.isShadowProtectPpc) {
      msg = res.getString("BS_SHADOW_PROTECT_NO_PLATFORM");
      event.fireLogWarnEvent(msg);
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerWarnEvent(msg);
      event.fireLogLocalWarnEvent(msg);
      BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
      return -1;
    }

      // One shadow copy spans all selected paths and is shared by every per-path command below. If
      // it cannot be set up, nothing is backed up.
      ShadowCopy sc=new ShadowCopy(event);
      try {
        ArrayList tempSrcPaths = new ArrayList();
        File tempDir = new File(tempPath);
        String tempDirFullName = tempDir.getAbsolutePath();

        for (int i = 0; i < bset.getSelectedPaths().size(); i++) {
          String targetPath = (String) bset.getSelectedPaths().get(i);
          if (targetPath.endsWith(File.separator))
            targetPath = targetPath.substring(0, targetPath.length() - 1);

          tempSrcPaths.add(targetPath);
          String upperTmpFullname = tempDirFullName.toUpperCase();
          String upperTargetPath = targetPath.toUpperCase();
          // Warns when the temp directory lies on or under a source path, compared
          // case-insensitively by prefix (e.g. source "D:" with temp "D:\tmp"). The backup still
          // goes on.
          if (upperTmpFullname.startsWith(upperTargetPath)) {
            msg = res.getString("BS_SHADOW_PROTECT_SRC_TMP_SAME_DRIVE", targetPath, tempDirFullName);
            event.fireLogWarnEvent(msg);
            event.fireLogLocalWarnEvent(msg);
          }
        }
      sc.getVolumeShadowName(tempSrcPaths,false, false);

      } catch (ShadowExpt se) {
      msg = res.getString("BS_SHADOW_PROTECT_SHADOWCOPY_INIT_FAILED");
      event.fireLogWarnEvent(msg);
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerWarnEvent(msg);
      event.fireLogLocalWarnEvent(msg);
      BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
      return -1;
    }

    // Each path's image is named from the path with the trailing separator and drive colon
    // dropped; e.g. "C:\" with extension ".img" becomes "C.img" in tempPath.
    for (int i = 0; i < bset.getSelectedPaths().size(); i++) {
      String targetPath = (String) bset.getSelectedPaths().get(i);
      if (targetPath.endsWith(File.separator))
        targetPath = targetPath.substring(0, targetPath.length() - 1);

      String tempDirName;
      if (targetPath.endsWith(":")) {
        tempDirName = targetPath.substring(0, targetPath.length() - 1);
      } else {
        tempDirName = targetPath;
      }
      tempDirName = tempDirName + extension;
      File targetTempFile = new File(tempPath, tempDirName);
      // A file left by an earlier run is deleted; the delete result is not checked.
      if (targetTempFile.exists()) {
        targetTempFile.delete();
      }
      File targetTempDir = targetTempFile.getParentFile();
      if (!targetTempDir.exists()) {
        FileUtil.makeDirectoriesRecursive(targetTempDir, true);
      }

      ShadowProtectCommand spCmd = new ShadowProtectCommand(bset, module, targetPath,
                targetTempDir, targetTempFile, event, sc);

      // Both steps must run before command is read by executeArgs.
      spCmd.prepareCommand();
      spCmd.finishCommand();

      BackupLogListener6 bl = new BackupLogListener6(event, res, "BS_SHADOW_PROTECT_BACKUP_OUTPUT");
      ProcessMonitor pl = new ProcessMonitor();
      try {
        pl.addListener(bl);
        // Exit codes are ORed across paths, so only zero versus nonzero is meaningful (e.g. 1 and
        // 2 give 3). An exception sets -1, whose bits stay set through later ORs. A failing path
        // does not stop the remaining ones.
        err |= CommandExecutor.executeArgs(spCmd.command, null, config.getDataDir(), pl);
      } catch (IOException ioe) {
        err = -1;
        msg = res.getString("BS_SHADOW_PROTECT_BACKUP_OUTPUT", ioe.getMessage());
        event.fireLogErrorEvent(msg);
        event.fireLogLocalErrorEvent(msg);
      } catch (InterruptedException ie) {
        err = -1;
        msg = res.getString("BS_SHADOW_PROTECT_BACKUP_OUTPUT", ie.getMessage());
        event.fireLogErrorEvent(msg);
        event.fireLogLocalErrorEvent(msg);
      } finally {
        pl.removeListener(bl);
      }
    }

    if(sc!=null) {
      try {
        // Signalled once after all paths. Any exception is ignored, so the result rests on err
        // alone.
        sc.SetBackupfinish(true);
      } catch(Exception e) {
      }
    }

    if (err==0) {
      msg = res.getString("BS_SHADOW_PROTECT_BACKUP_END");
      event.fireLogInfoEvent(msg);
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);
    }
    else {
      BackupImageTask.markBackupFailed(bset,  res,  event,  detail);
    }
    return err;
  }


  /**
   * Runs System State Backup.
   * @param bset The backup set
   * @param typeName The displayable backup set type
   * @param tempPath Location of the system state backup file
   * @param config The configuration of the client
   */
  // For Windows System State Backup
  protected final void runSystemStateBackup(BackupSet bset,
                                            String typeName,
                                            String tempPath,
                                            ObcConfig config) {
    String msg;

    // Checks the backup set type requires system state backup or not.
    if("System State".equals(bset.getType()) || bset.isSystemStateOrBackup()) {
      // Needs a non-null event. Runs ntbackup only for three exact OS names. Elsewhere it only
      // warns, without marking the set failed or returning a status.
      msg = obcRes.getString("BS_SYS_STATE_BACKUP_START", typeName);
      event.fireLogInfoEvent(msg);
      LogEvent logEvent = new LogEvent();
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.level = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogServerInfoEvent(msg);
      event.fireLogLocalInfoEvent(msg);

      if (RuntimeSettings.osName.equals("Windows 2000") || RuntimeSettings.osName.equals("Windows XP") || RuntimeSettings.osName.equals("Windows 2003")) {
        File tempFile = new File(tempPath);

        // delete the old temp file if found
        if (tempFile.exists()) {
          // Removing the old file keeps the size check below from passing on a previous run's
          // output.
          tempFile.delete();
        }
        File tempDir = tempFile.getParentFile();
        if (!tempDir.exists()) { // make directory if not exists
          FileUtil.makeDirectoriesRecursive(tempDir, true);
        }

        // perform ntbackup to backup system state
        String [] cmdLine = new String[5];
        cmdLine[0] = "ntbackup";                      // command
        cmdLine[1] = "backup";                        // backup option
        cmdLine[2] = "systemstate";                   // to backup system state
        cmdLine[3] = "/F";                            // output to file
        cmdLine[4] = tempPath;                        // location of backup file

        BackupLogListener6 bl = new BackupLogListener6(event, obcRes, "BS_SYS_STATE_BACKUP_OUTPUT");
        ProcessMonitor pl = new ProcessMonitor();
        try {
          pl.addListener(bl);
          // The exit code is not checked. A file under 1 MiB (1048576 bytes), or a missing one
          // with length 0, only raises a warning.
          CommandExecutor.executeArgs(cmdLine, null, config.getDataDir(), pl);

          long actualTempFileLength = tempFile.length();
          if (actualTempFileLength < 1024L*1024) {
            msg = obcRes.getString("BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT", typeName);
            event.fireLogWarnEvent(msg);
            event.fireLogLocalWarnEvent(msg);
          }
        } catch (IOException ioe) {
          msg = obcRes.getString("BS_SYS_STATE_BACKUP_OUTPUT", ioe.getMessage());
          event.fireLogErrorEvent(msg);
          event.fireLogLocalErrorEvent(msg);
        } catch (InterruptedException ie) {
          msg = obcRes.getString("BS_SYS_STATE_BACKUP_OUTPUT", ie.getMessage());
          event.fireLogErrorEvent(msg);
          event.fireLogLocalErrorEvent(msg);
        } finally {
          // The end message is logged even after an error.
          pl.removeListener(bl);
          msg = obcRes.getString("BS_SYS_STATE_BACKUP_END");
          event.fireLogInfoEvent(msg);
          logEvent.message = msg;
          logEvent.detail = "";
          logEvent.level = -1;
          event.fireLogBackupEvent(logEvent);
          event.fireLogServerInfoEvent(msg);
          event.fireLogLocalInfoEvent(msg);

        }

      }
      else {
        msg = obcRes.getString("BS_NO_SYS_STATE_PLATFORM");
        event.fireLogWarnEvent(msg);
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.level = -1;
        event.fireLogBackupEvent(logEvent);
        event.fireLogServerWarnEvent(msg);
        event.fireLogLocalWarnEvent(msg);
      }
    } else {
      Log.debugTag("No select SystemState", "");
    }
  }

  /**
   * Prepares the output file.
   *
   * @exception IOException If the profile file cannot be applied
   */
  protected final void prepareOutputFile(ObcConfig config) throws IOException {
    File file;
    File dir;

    file = config.getProfileSysFile();
    dir = file.getParentFile();
    // A file with no parent directory skips creation. Otherwise the directory must exist before
    // the profile is applied.
    if (dir != null && !dir.exists())
      FileUtil.makeDirectoriesRecursive(dir, true);

    config.getSessionInfo().applyProfileFile(file);
  }

  /**
   * Gets a file under the ipc/BackupSet/[bsidx] directory.
   *
   * @param config The configuration of the client
   * @param bset The backup set the flag file is intended for
   * @param name The name of the file
   * @return The file under the IPC backup set directory
   */
  protected final File getIpcBackupSetDir(ObcConfig config, BackupSet bset, String name) {
    // ipc/BackupSet/bsidx/
    File data = config.getDataDir();
    // Resolves dataDir/ipc/BackupSet/<sessionId>/<name>; nothing is created on disk.
    File ipc = new File(data, "ipc");
    File ipcBset = new File(ipc, "BackupSet");
    File ipcBsetx = new File(ipcBset, bset.getSessionId());
    return new File(ipcBsetx, name);
  }

  /**
   * Creates the flag file and waits until it actually exists.
   *
   * @param file The directory of the flag file
   * @param fileName The name of the flag file
   */
  protected final synchronized void waitForFile(File file, String fileName) {
    // Synchronized on the task, so concurrent calls on one task run one at a time. The first
    // argument is the directory, created if missing.
    if (!file.exists()) // make directory if not exists
      FileUtil.makeDirectoriesRecursive(file, true);
    file = new File(file, fileName);

    long time = System.currentTimeMillis();
    // Checked before each try, so with 10-second pauses there are up to seven attempts (at 0, 10,
    // ... 60 s) and about 70 s before returning. A timeout returns silently.
    while (!file.exists()
           && System.currentTimeMillis() - time <= 60000L) // 1 minute time out
    {
      try {
        file.createNewFile();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // A fresh gate is never released, so this is a plain 10-second pause. An interrupt ends it
      // early and clears the thread's interrupt status.
      new PauseGate().await(10000L);
    }
  }

  /**
   * Package-level access to the event, which is null for a task built without one.
   */
  static final BackupSetEvent getEvent(BackupTask bt) {
    return bt.event;
  }
}
