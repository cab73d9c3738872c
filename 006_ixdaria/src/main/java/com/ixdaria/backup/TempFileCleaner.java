/*
 * Runs a volume-image backup for one backup set. run calls cleanWorkingDirs, which prepares the
 * backup set, drops the thread to minimum priority and calls prepareWorkingDir. prepareWorkingDir
 * logs the working directory, turns off 64-bit file-system redirection, deletes old backup files
 * whose volume is no longer configured, runs runShadowProtectBackup and restores redirection. Any
 * exception from this chain is reported to both error logs. The static markSpoolFailed reports a
 * failed image and writes a SpoolFailed state file into the spool's IPC directory.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class TempFileCleaner extends BaseBackupTask
{
	/**
	 * Evaluated once when the class loads: true if the system property equals "true" in any case,
	 * or if AppConfig reports a scheduler process.
	 */
	public static final boolean schedulerEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || AppConfig.isSchedulerProcess();

	/**
	 * The marker is the file ipcDir/<sSpoolName>/SpoolFailed containing "SpoolFailed". If writing
	 * it fails, the same message key is logged again with the I/O error's message, and nothing is
	 * thrown.
	 */
	static public void markSpoolFailed(BackupSet backupSet, ObcRes res, BackupSetEvent event, String sSpoolName)
	{
		String errMessage = res.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED");
		event.fireLogErrorEvent(errMessage);
		event.fireLogLocalErrorEvent(errMessage);

		File dir = new File(backupSet.getIpcDir(), sSpoolName);
		StateFile stateFile = new StateFile(new File(dir, "SpoolFailed"));
		try
		{
			stateFile.write("SpoolFailed");
		}
		catch (IOException e1)
		{
			String message = res.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED", e1.getMessage());
			event.fireLogErrorEvent(message);
			event.fireLogLocalErrorEvent(message);
		}
	}

  private BackupSet backupSet;
  private String spoolDir;
  protected String localDir = null;
  private ShadowProtectVolume workDirs = null;
  /**
   * Reset to false at the start of every cleanWorkingDirs run; prepareWorkingDir does nothing
   * while it is true.
   */
  private boolean stopped = false;

  public TempFileCleaner(AppContext context, 
                     String backupSetName, 
                     String spoolDir, 
                     String localDir,
                     BackupSetEvent event,
                     ShadowProtectVolume workDirs)
  {
    super(context, event);
    // The set is looked up by name from the context's user, so a name the user does not have gives
    // whatever getBackupSet returns for a missing set.
    this.backupSet = context.getUser().getBackupSet(backupSetName);
    this.spoolDir = spoolDir;
    this.localDir = localDir;
    this.workDirs = workDirs;
  }

  public void run()
  {
    try
    {

      cleanWorkingDirs();
    }
    catch(Exception e)
    {
      // The message goes to both the local and the server error log, and run returns normally.
      event.fireLogLocalErrorEvent(e.getMessage());
      event.fireLogErrorEvent(e.getMessage());
    }
  }

  /**<b>Overview:</b> cleanWorkingDirs prepares the backup set and then, at minimum
     thread priority, the working directory.*/
  private void cleanWorkingDirs()
  {
    this.stopped = false;
    prepareBackupSet(backupSet);
    // The lower priority is set after prepareBackupSet and stays in force for the rest of this
    // thread.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    prepareWorkingDir(localDir);
  }

  /**<b>Overview:</b> cleanWorkDir cleans the backup directory of the working directories.*/
  private void cleanWorkDir()
  {
    cleanDirectory(new File(workDirs.getBackupDirectory()));
  }

  /**<b>Overview:</b> cleanDirectory recursively deletes the backup files whose volume
     is no longer configured in the backup set.*/
  private void cleanDirectory(File dir)
  {
    File[] files = dir.listFiles();
    // listFiles returns null for a non-directory or on an I/O error, so such a path is skipped.
    if (files == null) return;

    for (int i = 0; i < files.length; i++)
    {
      File child = files[i];
      if (child.isFile())
      {
        // A file is deleted only when it is recognised as a backup file and its volume is not
        // configured in the backup set; a failed delete is ignored.
        if (ShadowProtectVolume.isBackupFile(child) && !ShadowProtectVolume.isVolumeConfigured(child, backupSet))
        {
          child.delete();
        }
      }
      else
      {
        // Every non-file entry is descended into, so the clean covers the whole tree under the
        // backup directory.
        cleanDirectory(child);
      }
    }
  }

  private void prepareWorkingDir(String destination)
  {
    if (stopped) return;

    File wDir = new File(this.workDirs.getBackupDirectory());
    String strWDir = resource.getMessage("BS_USING_WORKING_DIR");
    event.fireLogInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, wDir.getAbsolutePath()));
    com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
    bee.title = strWDir;
    bee.detail = wDir.getAbsolutePath();
    bee.index = -1;
    event.fireLogBackupEvent(bee);

    event.fireLogServerInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, wDir.getAbsolutePath()));
    event.fireLogLocalInfoEvent(resource.getMessage("BS_GENERAL_MSG", strWDir, wDir.getAbsolutePath()));


    boolean fsRedirectionValue = false;
    boolean blIs64bit = windowsUtil.is64bitWindows();
    if (blIs64bit)
    {
      // The value returned here decides whether the finally block switches redirection back on.
      fsRedirectionValue = windowsUtil.win64FsRedirection(false);
    }

    try
    {
      if (workDirs != null)
      {
        // Stale images are removed before the new backup is written into the same directory.
        cleanWorkDir();
        File vDir = new File(workDirs.getPath());
        runShadowProtectBackup(backupSet, backupSet.getOutputDir(), vDir.getAbsolutePath(), workDirs.getExtension(), context, destination, spoolDir, resource, event);
      }
    }
    finally
    {
      // Placed in finally so redirection is restored even when the backup throws.
      if (blIs64bit && fsRedirectionValue)
        windowsUtil.win64FsRedirection(true);
    }
    
    
  }


}
