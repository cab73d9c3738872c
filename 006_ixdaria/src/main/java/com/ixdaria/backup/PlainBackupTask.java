/*
 * Runs a dump backup through a single MySqlDumper that the constructor builds from the backup
 * set's password copy, host, user, working directory and job start time. runBackup calls the dump
 * unless the task is already marked failed, and it reports any exception to the error logs instead
 * of throwing it. startJob sends a MySqlStartJobCmd and turns any reply other than the exact OK
 * line into an interrupted-by-system event. shouldRun permits the task only when the user has the
 * matching permission.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PlainBackupTask extends BackupJob
{
  private MySqlDumper worker;

  public PlainBackupTask(AppContext context, String sType, String startTime, String sSpoolName, BackupSetEvent event)
  {
    super(context, sType, startTime, sSpoolName, event);
    String pw = backupSet.getPasswordCopy();
    String host = backupSet.getDatabaseHost();
    String user = backupSet.getDatabaseUser();
    // The worker receives the event so it can report progress itself; it is created in the
    // constructor, before any failure check.
    worker = new MySqlDumper(pw, host, user, workingDir.getAbsolutePath(), jobStartTime, backupSet, event);
  }

  protected void runBackup()
  {
    // The failed flag set by the base class stops the dump before it starts.
    if(failed)
    {
      return;
    }

    try
    {
      worker.dump();
    }
    catch(Exception e)
    {
      // The exception is logged to both the error log and the local error log but not rethrown, so
      // runBackup always returns normally.
      event.fireLogErrorEvent(e.getMessage());
      event.fireLogLocalErrorEvent(e.getMessage());
    }
  }

  protected boolean shouldRun()
  {
    return context.getUser().isMySqlBackupAllowed();
  }

  /**
   * Sends the start-job request for this backup and interrupts the backup if the reply is not OK.
   */
  protected void startJob()
  {
    if (failed)
      return;

    try
    {
      BackupSetConnection connection = context.getConnection();
      String vendor = connection.getVendor();
      String url = connection.getUrl();

      MySqlStartJobCmd job = new MySqlStartJobCmd(vendor, url, backupSet.getSessionId(), jobId, getBackupType(), lock.getId(), context);

      InputStream in = job.send();
      try (BufferedReader buf = new BufferedReader(new InputStreamReader(in)))
      {
        String result = buf.readLine();

        // The comparison is on the first line only, so a null or a differently formatted reply
        // raises the exception that leads to the interrupt event.
        if (!"<Reply><OK/></Reply>".equals(result))
        {
          throw new Exception(result);
        }
      }
    }
    catch (Exception e)
    {
      String returnMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
      event.fireInterruptedBySystemEvent(returnMsg);
    }
  }

}
