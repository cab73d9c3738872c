/*
 * Runs an external image backup for a system-state or system backup set and reports the outcome.
 * run registers a SystemStateStopListener on the event source while doBackup runs, so user, quota,
 * scheduler or other interrupts set the interrupted flag and stop the wbadmin job. backupWithExe
 * maps the working path, logs it, turns off UNC use on a monitored share for the run and then
 * picks the backup routine by set type. A zero exit logs completion, a -3 exit after an interrupt
 * ends quietly, and any other result writes a SpoolFailed status file.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.FileIpc;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

public class SystemStateBackupJob extends BackupCommandBase
{
  /**
   * Built with this job as owner during field initialisation; it later reads the job's context,
   * resource and event.
   */
  private EventListener eventListener = new SystemStateStopListener(this);

  /**
   * Evaluated once at class load from a system property or AppConfig scheduler mode.
   */
  public static final boolean useScheduler = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"))
      || AppConfig.isSchedulerMode();

  /**
   * Set by SystemStateStopListener through setInterrupted and read by backupWithExe to tell a
   * stopped run from a failed one.
   */
  private boolean interrupted = false;
  private BackupSet backupSet;
  private String backupType;
  private File workingDir;

  private BackupSetMatcher spool = null;

  protected String jobName = null;

  public static void reportSpoolFailure(BackupSet set, ObcRes res,
                                        BackupSetEvent event, String backupType)
  {
    // backupType names the subfolder under the set's destination directory where the "SpoolFailed"
    // status file is written.
    String spoolDirectory = backupType;

    String message = null;
    File backupImageFile = new File(set.getDestinationDir(), spoolDirectory);
    FileIpc ipc = new FileIpc(new File(backupImageFile,
                                             "SpoolFailed"));
    try
    {
      ipc.writeStatus("SpoolFailed");
    }
    catch (IOException e)
    {
      // Only a failure to write the status file is reported, with the message key chosen by set
      // type.
      if ("Microsoft Windows System Backup".equals(set.getType()))
      {
        message = res.getMessage(
            "BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED",
            e.getMessage());
      }
      else if ("System State".equals(set.getType()))
      {
        message = res.getMessage(
            "BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED",
            e.getMessage());
      }

      event.fireLogErrorEvent(message);
      event.fireLogLocalErrorEvent(message);
    }
  }

  /**
   * Creates a new instance for backing up the selected systemState set
   * information.
   *
   * @param backupSetName String backupSetName
   * @param backupType String the backup type
   * @param jobName String the job name
   */
  public SystemStateBackupJob(BackupSetMatcher matcher, BackupContext context,
                              String backupSetName, String backupType,
                              String jobName, BackupSetEvent fp)
  {
    super(context, fp);

    this.backupSet = context.getSettings().getBackupSet(backupSetName);
    this.backupType = backupType;
    this.jobName = jobName;
    spool = matcher;
    workingDir = new File(matcher.getWorkingPath());
  }

  public void run()
  {
    // The try/finally keeps the listener attached only while this run executes, even if the backup
    // throws.
    event.addListener(eventListener);
    try
    {
      doBackup();
    }
    finally
    {
      event.removeListener(eventListener);
    }
  }

  private void doBackup()
  {
    // Reset so a stop from an earlier run does not cancel this one.
    interrupted = false;

    enableBackupPrivilege3(backupSet);

    // Lowers the current thread's priority, and it is not restored after the run.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    backupWithExe(jobName);
  }

  private void backupWithExe(String jobName)
  {
    if (interrupted)
    {
      return;
    }

    try
    {
      // A failure to map the path is reported only as an info event, and the backup continues.
      netUsePath(backupSet, workingDir.getAbsolutePath());
    }
    catch (IOException e)
    {
      String temp = "[SpoolMSSvr08Logic.callExternalExeToBackup] Error: "
          + e.getMessage();
      event.fireInfoEvent(temp);
    }

    String temp = resource.getMessage("BS_USING_WORKING_DIR");
    LogBackupEvent logEvent = new LogBackupEvent();
    logEvent.message = temp;
    logEvent.detail = workingDir.getAbsolutePath();
    logEvent.code = -1;
    event.fireLogBackupEvent(logEvent);

    temp = resource.getMessage("BS_GENERAL_MSG",
                               temp, workingDir.getAbsolutePath());

    event.fireLogLocalInfoEvent(temp);
    event.fireLogInfoEvent(temp);
    event.fireLogServerInfoEvent(temp);

    // The value returned by setUncEnabled(false) is kept in useUNC; UNC use is turned back on
    // afterward only when the share is monitored and that value was true.
    boolean beingMonitored = networkShare.isMonitored();
    boolean useUNC;
    if (beingMonitored)
    {
      useUNC = networkShare.setUncEnabled(false);
    }
    else
    {
      useUNC = false;
    }

    // exitValue stays 0 when spool is null or the set type matches neither branch, and those cases
    // log completion.
    int exitValue = 0;
    // Without braces, the else-if pairs with the inner type check, so both routines run only when
    // spool is set.
    if (spool != null)
      if ("Microsoft Windows System Backup".equals(backupSet.getType()))
        exitValue = runMsWinSystemBackup(
            backupSet,
            spool.getBackupTarget(),
            spool.isOverwriteEnabled(),
            context,
            jobName,
            backupType,
            resource,
            event);
      else if ("System State".equals(backupSet.getType()))
        exitValue = runWbadminSystemState(
            backupSet,
            spool.getBackupTarget(),
            spool.isOverwriteEnabled(),
            context,
            jobName,
            backupType,
            resource,
            event);

    if (beingMonitored && useUNC)
    {
      networkShare.setUncEnabled(true);
    }

    // logEvent is reused from the earlier working-directory message, with its fields overwritten.
    if (exitValue == 0)
    {
      temp = resource.getMessage("BS_SYS_STATE_BACKUP_END");
      logEvent.message = temp;
      logEvent.detail = "";
      logEvent.code = -1;
      event.fireLogBackupEvent(logEvent);
      event.fireLogLocalInfoEvent(temp);
      event.fireLogInfoEvent(temp);
      event.fireLogServerInfoEvent(temp);
    }
    else if (exitValue == -3 && interrupted)
    {
      return;
    }
    else
    {
      reportSpoolFailure(backupSet, resource, event, backupType);
    }
  }

  /**
   * Static, so SystemStateStopListener can set the private flag on a given job; it returns the
   * value it stored.
   */
  static boolean setInterrupted(SystemStateBackupJob t, boolean interrupted)
  {
    t.interrupted = interrupted;
    return interrupted;
  }
}
