/*
 * Runs the "UPLOAD" scheduler job for a backup set: it copies the set's output through local-copy
 * and dispatch threads, then reconciles the job's log files. The constructor parses the job id as
 * the start time, falling back to now, and resolves destinationFile as the canonical
 * <outputDir>/<sessionId>. uploadBackupFiles runs an optional copy stage and an optional dispatch
 * stage, each on its own threads. finishBackup reads the interrupted, warning and error logs, and
 * lines stamped with this job's start time set stopMessageKey and running. It rewrites each log
 * with only newer lines, then either marks the destination completed or deletes it.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileHelper;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class UploadBackupTask extends SchedulerHost
{
  /**
   * Milliseconds of the job start; log lines are matched against it exactly.
   */
  protected long startTime;

  protected FileHelper fileHelper = new FileHelper();

  protected String tempFilePath;

  protected File destinationFile;

  public UploadBackupTask(AppContext context, String schedulerClientName, String sJobID, String sBackupSetID, BackupSetEvent event, String hold) throws IOException
  {
    super(context, schedulerClientName, sJobID, sBackupSetID, event, hold);
    Date startTimeDate = DateFormatter.parse(sJobID, "yyyy-MM-dd-HH-mm-ss");
    // A job id that does not fit the pattern parses to null, so the current time is used and older
    // log lines are unlikely to match it.
    startTime = (startTimeDate == null ? System.currentTimeMillis() : startTimeDate.getTime());

    // Called in the constructor so destinationFile is set before any other method reads it.
    executeBackup();
  }

  protected boolean isNotCdp(String sCmd)
  {
    // True only for the exact string "UPLOAD"; null or any other command gives false.
    boolean isNotCdp = false;
    if("UPLOAD".equals(sCmd))
    {
      isNotCdp = true;
    }

    return isNotCdp;
  }

  protected void executeBackup() throws IOException
  {
    // getCanonicalFile resolves the path and may throw IOException, which then propagates out of
    // the constructor.
    destinationFile = new File(backupSet.getOutputDir(), backupSet.getSessionId()).getCanonicalFile();
  }

  protected void onFinish()
  {
    // Only logs the temp-file message and calls beforeBackup; nothing is deleted here, and a
    // disabled set does nothing.
    if(backupSet.isEnabled())
    {
      String msg = resource.getMessage("BS_DELETE_TEMP_FILE");
      String log = resource.getMessage("BS_GENERAL_MSG", msg, tempFilePath);
      event.fireLogInfoEvent(log);
      event.fireLogLocalInfoEvent(log);
      com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
      bee.title = msg;
      bee.detail = tempFilePath;
      bee.index = -1;
      event.fireLogBackupEvent(bee);
      event.fireLogServerInfoEvent(msg);

      beforeBackup();

    }
  }

  protected void deleteTempFile(long time)
  {
    // Falls back to the destination path when uploadBackupFiles has not set tempFilePath yet.
    if(tempFilePath == null)
      tempFilePath = destinationFile.getAbsolutePath();

    String msg = resource.getMessage("BS_DELETE_TEMP_FILE");
    String log = resource.getMessage("BS_GENERAL_MSG", msg, tempFilePath);
    event.fireLogInfoEvent(log);
    event.fireLogLocalInfoEvent(log);
    com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
    bee.title = msg;
    bee.detail = tempFilePath;
    bee.index = -1;
    event.fireLogBackupEvent(bee);
    event.fireLogServerInfoEvent(msg);
    fileHelper.delete(destinationFile, true, time);
  }

  /**
   * The logs are read in the order interrupted, warning, error. A matching line in a later log
   * overwrites stopMessageKey, so an error for this job outranks a warning, and a warning outranks
   * an interrupt reason. running is only ever cleared here, never set.
   */
  protected void finishBackup() throws MSExMessageExpt, MSVMExpt, ObcCmdException, RestoreListException, ShadowProtectNotInstalledException, IOException
  {
    // clean system log
    File errorLog = new File(tempDir, "error");
    File warningLog = new File(tempDir, "warning");
    File interrupted = new File(tempDir, "interrupted");
    if(interrupted.exists())
    {
      BufferedReader reader = new BufferedReader(new FileReader(interrupted));
      ArrayList records = new ArrayList();
      try
      {
        String line = "";
        while((line = reader.readLine()) != null)
        {
          // Lines look like "[timestamp]...[reason]". For "[t][user]", ']' is at 2, so the second
          // start becomes 3 and the last ']' is at 8, and substring(4, 8) gives "user".
          int lBracketIndex = line.indexOf("[", 0);
          int rBracketIndex = line.indexOf("]", 0);

          if(lBracketIndex != -1 && rBracketIndex != -1 && rBracketIndex > lBracketIndex)
          {
            String time = line.substring(lBracketIndex+1, rBracketIndex);
            Date date = DateFormatter.parse(time, "yyyy-MM-dd-HH-mm-ss");
            // An unparsable timestamp becomes 0, so unless startTime is 0 the line is neither this
            // job's nor newer, and it is dropped.
            long timeLong = (date == null? 0 : date.getTime());

            // A line for this job is read and not kept; a newer line is kept; an older one is
            // dropped, so the file ends up holding only later jobs' entries.
            if(timeLong == startTime)
            {
              lBracketIndex = rBracketIndex + 1;

              rBracketIndex = line.lastIndexOf("]");

              if(lBracketIndex != -1 && rBracketIndex != -1 && rBracketIndex > lBracketIndex)
              {
                time = line.substring(lBracketIndex+1, rBracketIndex);
                // An unrecognised reason leaves both running and stopMessageKey unchanged.
                if("system".equals(time))
                {
                  running = false;

                  stopMessageKey = "BS_STOP_BY_SYSTEM_ERROR";
                }
                else if("user".equals(time))
                {
                  running = false;

                  stopMessageKey = "BS_STOP_BY_USER";
                }
                else if("quota".equals(time))
                {
                  running = false;

                  stopMessageKey = "BS_STOP_BY_QUOTA_EXCEEDED";
                }
                else if ("scheduler".equals(time))
                {
                  running = false;

                  stopMessageKey = "BS_STOP_BY_SCHEDULER";
                }
              }
            }
            else if(timeLong > startTime)
              records.add(line);
          }
        }
      }
      catch(Exception e)
      {
      }
      finally
      {
        if(reader != null)
        {
          reader.close();
        }
      }

      // An exception while reading ends the loop early, and the file is still rewritten with only
      // the records gathered up to that point.
      writeLines(interrupted, records);
    }

    if(warningLog.exists())
    {
      ArrayList records = new ArrayList();
      BufferedReader reader = new BufferedReader(new FileReader(warningLog));
      try
      {
        String line = "";
        while((line = reader.readLine()) != null)
        {
          int lBracketIndex = line.indexOf("[", 0);
          int rBracketIndex = line.indexOf("]", 0);

          if(lBracketIndex != -1 && rBracketIndex != -1 && rBracketIndex > lBracketIndex)
          {
            String time = line.substring(lBracketIndex+1, rBracketIndex);
            Date date = DateFormatter.parse(time, "yyyy-MM-dd-HH-mm-ss");
            long timeLong = (date == null ? 0 : date.getTime());
            if(timeLong == startTime)
            {
              // A warning for this job changes the stop message only; the job still counts as
              // running.
              stopMessageKey = "BS_STOP_SUCCESS_WITH_WARNING";
            }
            else if(timeLong > startTime)
            {
              records.add(line);
            }
          }
        }
      }
      catch ( Exception e )
      {
      }
      finally
      {
        if(reader != null)
          reader.close();
      }

      writeLines(warningLog, records);
    }

    if(errorLog.exists())
    {
      BufferedReader reader = new BufferedReader(new FileReader(errorLog));
      ArrayList records = new ArrayList();
      try
      {
        String line = "";
        while((line = reader.readLine()) != null)
        {
          int lBracketIndex = line.indexOf("[", 0);
          int rBracketIndex = line.indexOf("]", 0);

          if(lBracketIndex != -1 && rBracketIndex != -1 && rBracketIndex > lBracketIndex)
          {
            String time = line.substring(lBracketIndex+1, rBracketIndex);
            Date date = DateFormatter.parse(time, "yyyy-MM-dd-HH-mm-ss");
            long timeLong = (date == null ? 0 : date.getTime());

            if(timeLong == startTime)
            {
              // Any error for this job sets the message, but only a "stop" reason clears running
              // and so leads to deletion.
              stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";

              lBracketIndex = rBracketIndex + 1;

              rBracketIndex = line.lastIndexOf("]");

              if(lBracketIndex != -1 && rBracketIndex != -1 && rBracketIndex > lBracketIndex)
              {
                time = line.substring(lBracketIndex+1, rBracketIndex);
                if("stop".equals(time))
                {
                  running = false;
                }
              }
            }
            else if(timeLong > startTime)
            {
                records.add(line);
            }
          }
        }
      }
      catch ( Exception e )
      {
      }
      finally
      {
        if(reader != null)
          reader.close();
      }

      writeLines(errorLog, records);
    }

    // Still running means no stop was recorded: the destination is marked completed at startTime;
    // otherwise the temp output is deleted.
    if (running)
    {
      fileHelper.markCompleted(destinationFile, startTime, true);
    }
     else
    {
      deleteTempFile(startTime);
    }
  }

  protected void logStartup()
  {
    // Overridden as a no-op, so this job writes no startup entry.
    return;
  }

  protected void cleanupTempDirectory()
  {
    // Overridden as a no-op, so this job leaves the temp directory, including the rewritten logs,
    // in place.
    return;
  }

  protected String getSchedulerName()
  {
    return "UPLOAD";
  }

  /**
   * Truncates the file and writes each record in UTF-8 followed by the platform line separator; an
   * empty list leaves an empty file. The file's modified time is then set to now, and any failure
   * is printed rather than thrown.
   */
  synchronized protected void writeLines(File log, ArrayList records)
  {
    try
    {
      OutputStream out = new FileOutputStream(log);
      try
      {
        for(int i = 0; i < records.size(); i++)
        {
          out.write(( (String) records.get(i)).getBytes("UTF8"));
          out.write(System.getProperty("line.separator").getBytes("UTF8"));
        }
      }
      finally
      {
        out.close();
      }

      log.setLastModified(System.currentTimeMillis());
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  protected void uploadBackupFiles() throws VMwareLoadNativeLibraryException, ObcCmdException, RestoreListException, IOException, InterruptedException, SQLException
  {
    // A cancelled job starts neither copy stage.
    if(cancelled)
      return;

    String s = normalizeUncPath(backupSet.getOutputDir());
    // The Java literal is two backslashes, so only UNC network paths trigger authentication before
    // the output directory is used.
    if (s.startsWith("\\\\"))
      authenticateTempDirectory(s);

    // Set here so deleteTempFile and onFinish report the same destination path.
    tempFilePath = destinationFile.getAbsolutePath();
    AppLog.debug("UploadDatabaseCmd", destinationFile.getAbsolutePath() + " RollForward at" + DateFormatter.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));

    BackupSource currentTasks =initTasks();

    // The copy stage runs readTask on its own thread while runLocalCopy feeds copyTask. Closing
    // copyTask and stopping localScan in finally lets that thread end, so the join below can
    // return.
    if(copyTask != null)
    {
      if(!seedLoad)
      {
        String log_msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_BEGIN"));

        event.fireLogInfoEvent(log_msg);
        event.fireLogLocalInfoEvent(log_msg);
        com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
        bee.title = log_msg;
        bee.detail = "";
        bee.index = -1;
        event.fireLogBackupEvent(bee);
        event.fireLogServerInfoEvent(log_msg);
      }

      try
      {
        copyThread = new Thread(readTask);

        copyThread.start();

        runLocalCopy(currentTasks, new ArrayList(), copyTask);
      }
      finally
      {
        copyTask.close();
        if (localScan != null)
        {
          localScan.stop();
        }
      }

      copyThread.join();
      // Reported only after the reader thread has been joined.
      event.fireSetTotalLocalCopyPercentEvent(new Integer(100));


      // After the reader completes, localDest and the set's backup folder are created if missing
      // and the set is saved there; only then is readTask committed.
      readTask.complete();
      File localDir = new File(localDest);

      try
      {
        if(!FileOps.exists(localDir))
          FileOps.createDirectory(localDir, true);

        localDir = BackupFolderLocator.getBackupFolder(localDest, backupSet.getSessionId(), destination);

        if(!FileOps.exists(localDir))
          FileOps.createDirectory(localDir, true);

				BackupSetStore.save(backupSet, localDest);

      readTask.commit();

      copyTask.release();

        if(!seedLoad)
        {
          String log_msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_END"));

          event.fireLogInfoEvent(log_msg);
          event.fireLogLocalInfoEvent(log_msg);
          com.ixdaria.afc.event.BackupLogEntry bee = new com.ixdaria.afc.event.BackupLogEntry();
          bee.title = log_msg;
          bee.detail = "";
          bee.index = -1;
          event.fireLogBackupEvent(bee);
          event.fireLogServerInfoEvent(log_msg);
        }

      }
      catch ( Exception e )
      {
        // Folder, save or commit failures are logged to both error logs and not rethrown, and
        // copyTask is still released.
        event.fireLogErrorEvent(e.getMessage());
        event.fireLogLocalErrorEvent(e.getMessage());
      }
      finally
      {
        copyTask.release();
      }
    }

    // The dispatch stage starts fileTask and a dispatcher thread on the shared dispatchQueue, then
    // waits 500 ms before runLocalCopy feeds localCopier.
    if(localCopier != null)
    {
      Thread upload = null;

      try
      {
        BackupSetDispatcher wink = new BackupSetDispatcher(event, UploadBackupTask.dispatchQueue, fileTask);
        fileThread = new Thread(fileTask);
        fileThread.start();

        upload = new Thread(wink, "[Thread][BackupSet Dispatcher][" + backupSet.getLabel() + "]");
        upload.start();
        java.lang.Thread.sleep(500);

        runLocalCopy(currentTasks, new ArrayList(), localCopier);
      }
      finally
      {
        // Closing localCopier and stopping vaultTask in finally lets the dispatcher thread finish,
        // so the join below can return.
        if(localCopier != null)
        {
          localCopier.close();
          if(vaultTask != null)
            vaultTask.stop();
        }
      }

      if(upload != null)
      {
        upload.join();
      }

      event.fireSetTotalPercentEvent(new Integer(100));

      // fileTask is completed and localCopier released only after the dispatcher thread has ended.
      fileTask.complete();
      localCopier.release();

      System.gc();
      System.gc();
      System.gc();
      System.runFinalization();
    }
  }

  protected BackupSource initTasks() throws IOException, SQLException
  {
    // The lister is built with this job's startTime and the roll-forward flag, which is always
    // true in this class.
    return new DirectoryBackupLister(resource, backupSet, event, startTime, isRollForward());
  }

  protected boolean isRollForward()
  {
    return true;
  }

  /**
   * Builds a BackupFileLocal from a local file: type "T" with attributes 0 for a directory, type
   * "F" with attributes 2 otherwise. The file's length fills both size fields and the size string,
   * the modified time is passed as a string, and the absolute path is the last argument. The
   * symlink fields are empty and hasMore is 1.
   */
  protected BackupFileLocal convertFileToBackupFile(File f, String prettyPathName)
  {
    String sType = f.isDirectory()? "T" : "F";
    AppLog.debug("convertFileToBackupFile sType ", sType);
    long lastModified = f.lastModified();
    long fileSize = f.length();
    String blob = "";
    long size = f.length();
    String groupName = "";
    int attrb = f.isDirectory()? 0 : 2;
    String fileSymlink = "";
    String linkFullPathname = "";
    int hasMore = 1;

    BackupFileLocal bf = new BackupFileLocal(sType, "", prettyPathName, Long.toString(lastModified), -1, "", false, "", size, size, "", -1, -1, "", "", "", "", "", "", "", blob, groupName, Long.toString(fileSize), "", f.getAbsolutePath());
    bf.setAttributes((byte)attrb);

    bf.setSymlink(fileSymlink);
    bf.setLinkFullPathname(linkFullPathname);
    bf.setHasMore((byte)hasMore);

    AppLog.debug("convertFileToBackupFile ", bf.toString());

    return bf;
  }
}
