package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Logger for restore jobs, writing to the Restore directory of a backup set
 *
 */
public class RestoreJobLogger extends BaseJobLogger
{
  /**
   * Constructs a new restore job logger
   * @param backupSetName the backup set name
   * @param jobName the version to restore
   * @param backupContext the backup context
   */
  public RestoreJobLogger(String backupSetName, String jobName, BackupContext backupContext)
  {
    super(resolveLogFile(backupSetName, jobName, backupContext), backupSetName,
      jobName, backupContext);
  }

  /**
   * Resolves the restore log file
   * @param backupSetName the backup set name
   * @param jobName the version
   * @param backupContext the backup context
   */
  protected static final File resolveLogFile(String backupSetName, String jobName,
                                         BackupContext backupContext)
  {
    File authDir = backupContext.getUserDir();
    File setDir = new File(authDir, backupSetName);
    File logDir = new File(setDir, "Restore"); //$NON-NLS-1$
    String logName = new StringBuffer().append(jobName).append(".log").toString(); //$NON-NLS-1$
    // Layout is userDir/backupSetName/Restore/jobName.log.
    return new File(logDir, logName);
  }

  public final int readLogEntries(Collection entries, int offset, int maxEntries, String messageID)
    throws IOException
  {
    File logFile = resolveLogFile(backupSetName, jobName, jobOwner);
    return parseLogFile(logFile, entries, offset, maxEntries, messageID);
  }

  public static final List listBackupLogFiles(String backupSetName, BackupContext context)
  {
    File authDir = context.getUserDir();
    File setDir = new File(authDir, backupSetName);
    File logDir = new File(setDir, "Restore"); //$NON-NLS-1$
    File[] logFiles = logDir.listFiles();
    if (logFiles == null)
    {
      // A missing Restore directory yields an empty list.
      return new ArrayList(1);
    }

    List result = new ArrayList(logFiles.length);
    for (int i = 0; i < logFiles.length; ++i)
    {
      File f = logFiles[i];
      String name = f.getName();

      // strip the extension
      name = StringUtil.removeSuffix(name, ".log"); //$NON-NLS-1$

      result.add(name);
    }
    return result;
  }

  /**
   * Starts the logger task
   */
  public final void startLoggerThread()
  {
    String threadName = new StringBuffer().append("[Thread-RestoreJobLogger] ")//$NON-NLS-1$
                        .append("[").append(backupSetName).append("]") //$NON-NLS-1$ //$NON-NLS-2$
                        .append("[").append(jobName).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    loggerThread = new Thread(this, threadName);
    // The logger runs this object on its own thread at minimum priority.
    loggerThread.setPriority(Thread.MIN_PRIORITY);
    loggerThread.start();
  }

  /**
   * Moves the restore logs from the restore root to the backups root with the specified
   * backup set name. The restore root directory is removed after the logs are moved.
   * @param backupSetName restore logs for this backup set will be moved.
   * @param context the backup context for the backups and restore directories
   */
  public static final void moveLogsToBackupDir(String backupSetName, BackupContext context)
  {
    File authDir = context.getUserDir();
    File setDir = new File(authDir, backupSetName);
    // The restore root is the sibling userDir/backupSetName.restore, not a folder inside the set
    // directory.
    File restoreRoot = new File(authDir, new StringBuffer().append(backupSetName).append(".restore").toString()); //$NON-NLS-1$
    File backupRoot = new File(setDir, "Restore"); //$NON-NLS-1$
    if (restoreRoot.exists())
    {
      File[] files = restoreRoot.listFiles();
      if (files != null && files.length > 0)
      {
        if (!backupRoot.exists())
        {
          FileUtil.mkdirs(backupRoot, true);
        }
        File currentFile;
        boolean allMoved = true;
        for (int i = 0; i < files.length; i++)
        {
          currentFile = files[i];
          // Each file moves under its own name into setDir/Restore.
          if (!currentFile.renameTo(new File(backupRoot, currentFile.getName())))
          {
            allMoved = false;
          }
        }
        // restoreRoot is no longer needed once every log has moved, remove it
        if (allMoved)
        {
          FileUtil.deleteDirectory(restoreRoot);
        }
      }
    }
  }
}
