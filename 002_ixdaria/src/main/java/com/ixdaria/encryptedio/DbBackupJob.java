/*
 * Runs a database backup as a BackupTask. The constructor builds a DbHandler from the set's host
 * and login, the working directory and the run timestamp. startDataTransfer asks the server to
 * open a log session and interrupts the run if the reply is not the expected OK line; postBackup
 * then makes the handler dump the data. Both steps return at once when failed is set, and
 * shouldBackup gates the job on the add-on and the db-backup setting.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.MySqlLogStartRpc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DbBackupJob extends BackupTask
{
  private DbHandler dbHandler;

  public DbBackupJob(BackupContext context, String j, String ii,
                     String path, BackupSetEvent fp)
  {
    super(context, j, ii, path, fp);

    String hostname = backupSet.getDbHost();
    String username = backupSet.getDbUsername();
    String password = backupSet.getDbPassword();

    dbHandler = new DbHandler(hostname,
                              username,
                              password,
                              workingDirectory.getAbsolutePath(),
                              timestampMillis,
                              backupSet,
                              fp);

  }

  protected void postBackup()
  {
    if (failed)
    {
      return;
    }

    try
    {
      // Handler failures are logged to both the remote and local error streams but do not set
      // failed.
      dbHandler.backup();
    }
    catch (Exception e)
    {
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

      MySqlLogStartRpc rpc = new MySqlLogStartRpc(tempUserName, tempPassword,
                                                  backupSet.getId(), timestamp,
                                                  getBackupMode(), backupLog.getLogName(), context);

      // Only the first reply line is read. An exact "<Reply><OK/></Reply>" passes, while any other
      // line, or null from an empty stream, is thrown so the catch turns it into a system
      // interrupt.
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
      // Any failure, including one from send, becomes a BS_LOG_START_ERROR system interruption;
      // BackupLogListener.onInterruptedBySystem sets failed on it when registered.
      String message = resource.getMessage("BS_LOG_START_ERROR",
                                           e.getMessage());
      event.fireInterruptedBySystemEvent(message);
    }
  }

  protected boolean shouldBackup()
  {
    return context.isAddOnEnabled()
        && context.getSettings().isDbBackupEnabled();
  }
}
