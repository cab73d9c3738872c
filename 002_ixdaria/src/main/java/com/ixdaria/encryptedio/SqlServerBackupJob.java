/*
 * Dumps selected databases into a folder named after the set id under the set's destination root.
 * postBackup logs the working directory, empties or creates that folder and lists instances
 * through SQLServerBackupManager, adding the set's own instance if it is missing. For each
 * selected instance whose location contains the set's instance name, it lists the databases and
 * backs up each fully selected one with the job name and run timestamp. Errors are logged per
 * database, per instance and for the whole pass, so one failure does not stop the rest.
 * startDataTransfer uses the same OK-reply handshake as the other jobs.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.MsSqlStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

public class SqlServerBackupJob extends BackupTask
{
  private SQLServerBackupManager sqlManager;

  public SqlServerBackupJob(BackupContext context, String j, String d,
                            String ts, BackupSetEvent fp)
                                     throws SQLServerExpt.
                                            SQLServerNotInstalled,
                                            SQLServerExpt.UnableToLoadLibrary
  {
    super(context, j, d, ts, fp);
    sqlManager = new SQLServerBackupManager(fp);
  }

  protected void postBackup()
  {
    // Unlike the other jobs, postBackup does not check failed on entry; failed is only checked
    // before each database inside the loop.
    try
    {
      String temp = resource.getMessage("BS_USING_WORKING_DIR");
      LogBackupEvent logEvent = new LogBackupEvent();
      logEvent.message = temp;
      logEvent.detail = workingDirectory.getAbsolutePath();
      logEvent.code = -1;
      event.fireLogBackupEvent(logEvent);

      temp = resource.getMessage("BS_GENERAL_MSG",
                                 temp, workingDirectory.getAbsolutePath());
      event.fireLogLocalInfoEvent(temp);
      event.fireLogInfoEvent(temp);
      event.fireLogServerInfoEvent(temp);

      String temp_username = backupSet.getDbUsername();
      String temp_password = backupSet.getDbPassword();
      // For example, root "/data" and id "42" give "/data/42" on a system whose separator is "/".
      String temp_destination_directory =
          backupSet.getDestinationRoot() + File.separator + backupSet.getId();

      File currFolder = new File(temp_destination_directory);
      // Entries left from earlier runs, folders with their contents, are deleted before dumping,
      // and delete results are ignored.
      if (currFolder.exists())
      {
        String files[] = currFolder.list();
        for (int i = 0; i < files.length; i++)
        {
          File f = new File(currFolder, files[i]);
          if (f.exists())
          {
            FileOps.deleteAll(f);
          }
        }
      }
      else
      {
        FileOps.createDirectories(currFolder, true);
      }
      Collection instanceCollection = sqlManager.listInstances(temp_username, temp_password);

      // The set's own instance is always tried, even when listInstances does not list it.
      instanceCollection = addDefaultInstance(instanceCollection);
      for (Iterator instanceIterator = instanceCollection.iterator();
           instanceIterator.hasNext(); )
      {
        Object selectedInstanceObject = instanceIterator.next();
        String selectedInstance = ((SQLServerMgr.SQLInstance)selectedInstanceObject).getInstanceName();
        String instanceLocation = "Microsoft SQL Server"
            + File.separator
            + selectedInstance;
        if (backupSet.isSelected(instanceLocation)
            || backupSet.isPartiallySelected(instanceLocation))
        {
          // A selected or partially selected instance is still skipped when its location does not
          // contain the set's instance name. With set instance "SQLEXPRESS", "HOST\SQLEXPRESS" is
          // kept and "HOST\OTHER" is skipped.
          if (instanceLocation.indexOf(backupSet.getSqlInstance()) == -1) continue;
        }
        else
        {
          continue;
        }
        try
        {
          Collection dbCollection =
              sqlManager.listDatabases(temp_username, temp_password, selectedInstance);
          for (Iterator databaseIterator = dbCollection.iterator();
               databaseIterator.hasNext(); )
          {
            // An interrupt is honoured before the next database, and the return also skips any
            // remaining instances.
            if (failed)
              return;
            Object selectedDatabaseObject = databaseIterator.next();
            // Entries that are not SQLDataBase objects are skipped without a log.
            if (!(selectedDatabaseObject instanceof SQLServerMgr.SQLDataBase))
            {
              continue;
            }
            String databaseName =
                ((SQLServerMgr.SQLDataBase)selectedDatabaseObject).getDataBaseName();
            String dbLocation = "Microsoft SQL Server"
                + File.separator
                + selectedInstance
                + File.separator
                + databaseName;
            // Only fully selected databases are dumped; partial selection matters only at the
            // instance level.
            if (backupSet.isSelected(dbLocation))
            {
              try
              {
                sqlManager.backupDatabase(temp_username, temp_password, selectedInstance, databaseName,
                                          temp_destination_directory, jobName, timestampMillis);
              }
              catch (Exception e)
              {
                event.fireLogErrorEvent(e.getMessage());
                event.fireLogLocalErrorEvent(e.getMessage());
              }
            }
          }
        }
        catch (Exception e)
        {
          event.fireLogErrorEvent(e.getMessage());
          event.fireLogLocalErrorEvent(e.getMessage());
        }
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable logs errors as well as exceptions, so nothing from the pass reaches the
      // caller.
      event.fireLogErrorEvent(e.getMessage());
      event.fireLogLocalErrorEvent(e.getMessage());
    }
  }

  protected void startDataTransfer()
  {
    if (failed)
    {
      return;
    }
    try
    {
      ClientCredentials cc = context.getCredentials();
      String tempUserName = cc.getUsername();
      String tempPassword = cc.getPassword();

      MsSqlStartRequest rpc = new MsSqlStartRequest(tempUserName,
                                                    tempPassword,
                                                    backupSet.getId(),
                                                    timestamp,
                                                    getBackupMode(),
                                                    backupLog.getLogName(),
                                                    context);

      InputStream in = rpc.send();
      try
      {
        BufferedReader bis = new BufferedReader(new InputStreamReader(in));
        try
        {
          String reply = bis.readLine();
          if (!"<Reply><OK/></Reply>".equals(reply))
          {
            throw new Exception(reply);
          }
        }
        finally
        {
          bis.close();
        }
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      String message = resource.getMessage("BS_LOG_START_ERROR",
                                           e.getMessage());
      event.fireInterruptedBySystemEvent(message);
    }
  }

  /**
   * Adds an SQLServerMgr.SQLInstance named after the set's instance when no listed name contains it, e.g.
   * listed "HOST\SQLEXPRESS" already covers "SQLEXPRESS". The same collection is changed and
   * returned, so it must accept add.
   */
  private Collection addDefaultInstance(Collection instanceCollection)
  {
    // checking if the backupset instance is included, if not, add it to the set
    String bsetInstance = backupSet.getSqlInstance();
    SQLServerMgr.SQLInstance tempInstance = null;
    // An empty collection never matches here, so it always gets the added instance.
    for (Iterator it = instanceCollection.iterator(); it.hasNext(); )
    {
      if (((SQLServerMgr.SQLInstance)it.next()).getInstanceName().indexOf(bsetInstance) != -1)
        return instanceCollection;
    }
    tempInstance = new SQLServerMgr.SQLInstance(bsetInstance, true);
    instanceCollection.add(tempInstance);
    return instanceCollection;
  }

  protected boolean shouldBackup()
  {
    return context.isAddOnEnabled()
        && context.getSettings().isSqlServerBackupEnabled();
  }
}
