/*
 * Runs one image backup of a backup set. The constructor looks up the set in the context's profile
 * and takes the working directory from the BareMetalPaths. run calls doRun, which enables the
 * backup privilege, lowers the thread priority and calls prepareWorkingDir. That method logs the
 * working directory, switches off 64-bit Windows file system redirection for the duration of the
 * work, deletes stale image files under the backup directory and then calls
 * runShadowProtectBackup. The static reportImageFailure logs a failure and writes a SpoolFailed
 * marker file under the set's data directory.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class BackupImageTask extends BackupTask
{
  /**
   * True when the system property com.ixdaria.obcs.sch.scheduler equals true in any letter case,
   * or when SystemEnvironment reports a system account. It is evaluated once, when the class
   * loads.
   */
  public static final boolean schedulerEnabled = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) ||
                                                  (SystemEnvironment.isSystemAccount()));

  private String jobId;
  private BareMetalPaths spoolManager = null;
  private File workingDir;
  private boolean cancelled = false;
  private BackupSet backupSet;

  protected String destination = null;

  /**
   * Logs the generic image failure message to both the error and local error channels, then writes
   * a SpoolFailed marker in the paramString subdirectory of the data directory. A failed write is
   * not rethrown; it is logged again with the IOException's message.
   */
  public static final void reportImageFailure(BackupSet paramBackupSet, ObcRes paramObcRes, BackupSetEvent paramBackupSetEvent, String paramString)
  {
    String message = paramObcRes.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED");
    paramBackupSetEvent.fireLogErrorEvent(message);
    paramBackupSetEvent.fireLogLocalErrorEvent(message);
    File localFile = new File(paramBackupSet.getDataDir(), paramString);

    IpcMarkerFile markerFile = new IpcMarkerFile(new File(localFile, "SpoolFailed"));
    try
    {
      markerFile.writeMarker("SpoolFailed");
    }
    catch(IOException localIOException)
    {
      String failureMessage = paramObcRes.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED", localIOException.getMessage());
      paramBackupSetEvent.fireLogErrorEvent(failureMessage);
      paramBackupSetEvent.fireLogLocalErrorEvent(failureMessage);
    }
  }

  /**
   * The set is looked up by paramSetId. paramBareMetalPaths must be non-null because its backup
   * directory is read here, and cleanWorkingDir later scans that same directory.
   */
  public BackupImageTask(BareMetalPaths paramBareMetalPaths, BackupContext paramBackupContext, String paramSetId, String paramJobId, String paramDestination, BackupSetEvent paramBackupSetEvent)
  {
    super(paramBackupContext, paramBackupSetEvent);
    this.backupSet = paramBackupContext.getProfile().getBackupSet(paramSetId);
    this.jobId = paramJobId;
    this.destination = paramDestination;
    this.spoolManager = paramBareMetalPaths;
    this.workingDir = new File(paramBareMetalPaths.getBackupDir());
  }

  /**
   * Any Exception from doRun is caught and only its message is logged, locally and to the error
   * channel, so callers of run never see it.
   */
  public final void run()
  {
    try
    {
      doRun();
    }
    catch(Exception localException)
    {
      this.event.fireLogLocalErrorEvent(localException.getMessage());
      this.event.fireLogErrorEvent(localException.getMessage());
    }
  }

  private final void doRun()
  {
    this.cancelled = false;

    enableBackupPrivilege2(this.backupSet);

    // Priority 1 is Thread.MIN_PRIORITY, so the image work yields to the process's other threads.
    Thread.currentThread().setPriority(1);

    prepareWorkingDir(this.destination);
  }

  private final void cleanWorkingDir()
  {
    deleteStaleFiles(new File(this.spoolManager.getBackupDir()));
  }

  // Deletes ShadowProtect files that do not belong to this backup set
  private final void deleteStaleFiles(File paramFile)
  {
    File[] arrayOfFile = paramFile.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, which ends this
    // branch of the recursion quietly.
    if (arrayOfFile == null) return;
    for (int i = 0; i < arrayOfFile.length; i++)
    {
      File localFile = arrayOfFile[i];
      if (localFile.isFile())
      {
        if ((!BareMetalPaths.isShadowProtectFile(localFile)) ||
            (BareMetalPaths.matchesSourceVolume(localFile, this.backupSet))) continue;
        // The result of delete is ignored, so a file that cannot be removed stays until a later
        // clean.
        localFile.delete();
      }
      else
      {
        // Subdirectories are searched recursively, but the directories themselves are never
        // deleted.
        deleteStaleFiles(localFile);
      }
    }
  }

  private final void prepareWorkingDir(String paramString)
  {
    if (this.cancelled)
    {
      return;
    }

    String label = this.messages.getMessage("BS_USING_WORKING_DIR");
    this.event.fireLogInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", label, this.workingDir.getAbsolutePath()));
    // The same working-directory line goes to the info, backup-log, server and local channels. The
    // backup-log event carries the label as its key, the absolute path as its value and index -1.
    BackupLogEvent localBackupLogEvent = new BackupLogEvent();
    localBackupLogEvent.key = label;
    localBackupLogEvent.value = this.workingDir.getAbsolutePath();
    localBackupLogEvent.index = -1;
    this.event.fireLogBackupEvent(localBackupLogEvent);
    this.event.fireLogServerInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", label, this.workingDir.getAbsolutePath()));
    this.event.fireLogLocalInfoEvent(this.messages.getMessage("BS_GENERAL_MSG", label, this.workingDir.getAbsolutePath()));

    // On 64-bit Windows, redirection is switched off before files are touched. The finally block
    // switches it back on only if this call reported that it was disabled.
    boolean is64bitWindows = windowsUtil.is64bitWindows();
    boolean redirectionDisabled = false;
    if (is64bitWindows) {
      redirectionDisabled = windowsUtil.win64FsRedirection(false);
    }

    try
    {
      if (this.spoolManager != null)
      {
        // Stale image files are cleared before the new backup writes into the same backup
        // directory.
        cleanWorkingDir();

        File localFile = new File(this.spoolManager.getBackupPath());
        runShadowProtectBackup(this.backupSet, this.backupSet.getTempDir(), localFile.getAbsolutePath(), this.spoolManager.getExtension(), this.context, paramString, this.jobId, this.messages, this.event);
      }
    }
    finally
    {
      if ((is64bitWindows) && (redirectionDisabled)) windowsUtil.win64FsRedirection(true);
    }
  }
}
