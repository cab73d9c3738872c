/*
 * Runs either a database backup or a log backup through one DataSession, picking the mode from
 * userName. The constructor builds the session from the backup set's host, user, server, password
 * and service name, writing into the working directory. For the database mode, runBackup keeps
 * only the server databases that the backup set lists as sources, and passes the listed sources
 * the server no longer has as a delete list. startJob sends the start request and fires an
 * interrupted-by-system event unless the reply's first line is the exact OK reply. shouldRun
 * allows the task only when the user may run this backup type.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DatabaseLogBackupTask extends BackupJob
{
  private DataSession databaseLogger;

  public DatabaseLogBackupTask(AppContext context, String sType, String startTime, String sSpoolName, BackupSetEvent event) throws SQLException
  {
    super(context, sType, startTime, sSpoolName, event);
    String host = backupSet.getDatabaseHost();
    String user = backupSet.getDatabaseUser();
    String srv = backupSet.getServerName();
    String password = backupSet.getPassword();
    String serviceName = backupSet.getServiceName();
    String outdir = workingDir.getAbsolutePath();
    // The session is built once per task and is closed by runBackup, so it serves a single run.
    databaseLogger = new DataSession(context, srv, password, serviceName, host, user, outdir, jobStartTime);

  }

  protected void runBackup()
  {
    int timeout = backupSet.getTimeoutSeconds();

    try
    {
      try

      {
        // Only "DATABASE" and "LOG" do any work; any other value skips both branches, but the
        // finally block still closes the session.
        if ("DATABASE".equals(userName))
        {
          Collection collection = databaseLogger.getDatabaseNames();
          ArrayList deleteList = new ArrayList();
          // The copy lets matched names be removed without touching the backup set's own list;
          // whatever remains afterwards is a source the server did not report.
          deleteList.addAll(backupSet.getSourceList()); // clone database list

          Iterator itr = collection.iterator();

          while(itr.hasNext())
          {
            String dbName = (String)itr.next();
            // Source keys are built as the fixed prefix, the platform separator and the database
            // name, e.g. "Oracle Database Server\SALES" on Windows, and must match the backup
            // set's entries exactly.
            String tableFullName = new StringBuffer().append("Oracle Database Server").append(File.separator).append(dbName).toString();

            if(!backupSet.hasSource(tableFullName))
            {
              // Removing through the iterator shrinks the same collection that is later handed to
              // backupDatabases, so only selected databases are backed up.
              itr.remove();
            }
            else
            {
              //remove the database name from delete list if found in backupsets
              deleteList.remove(tableFullName);
            }
          }

          databaseLogger.backupDatabases(event, collection, timeout, deleteList);
        }
        else if ("LOG".equals(userName))
        {
          databaseLogger.backupLogs(event, timeout);
        }
      }

      finally
      {
        // Runs on success, on an unknown mode and on any exception, so the session is closed
        // before the catch blocks report anything.
        databaseLogger.close();
      }
    }
    catch(DataSessionException e)
    {}
    catch (Exception e)
    {
      // A DataSessionException is caught above without any report. Any other exception has its
      // message sent to both the error log and the local error log.
      event.fireLogErrorEvent(e.getMessage());
      event.fireLogLocalErrorEvent(e.getMessage());
    }
  }

  protected boolean shouldRun()
  {
    return context.getUser().isOracleBackupAllowed();
  }

  protected void startJob()
  {
    // A task already marked failed sends no start request.
    if (failed)
      return;

    try
    {
      BackupSetConnection connection = context.getConnection();
      String vendor = connection.getVendor();
      String url = connection.getUrl();

      OracleStartJobCmd job = new OracleStartJobCmd(vendor, url, backupSet.getSessionId(), jobId, getBackupType(), lock.getId(), context);

      InputStream in = job.send();
      try (BufferedReader buf = new BufferedReader(new InputStreamReader(in)))
      {
        String result = buf.readLine();

        // A null first line (an empty reply) also fails this check, and the exception then carries
        // null as its message.
        if (!"<Reply><OK/></Reply>".equals(result))
        {
          throw new Exception(result);
        }
      }
    }
    catch (Exception e)
    {
      // The failure text, whether a reply line or an I/O error message, is wrapped in the
      // BS_LOG_START_ERROR message before the interrupt event.
      String returnMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
      event.fireInterruptedBySystemEvent(returnMsg);
    }
  }
}
