/*
 * Backs up through a LotusBackupHandler built from the set's notes ini path, working directory and
 * run timestamp. createWorkingDirectory can hand the new working path to the handler. preBackup
 * runs chmod on the destination directory and a test file where chmodEnabled holds.
 * startDataTransfer sends a LotusStartRequest and interrupts on a non-OK reply. postBackup calls
 * the handler with a flag that is true for database runs, and finish completes only database runs.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.LotusStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LotusBackupJob extends BackupTask
{
  /**
   * Computed once at class load from the AppConfig platform flags.
   */
  private static boolean chmodEnabled = !AppConfig.isWindows
                                     && !AppConfig.isNetWare
                                     && !AppConfig.isOs400;

  private LotusHandler lotusHandler;

  public LotusBackupJob(BackupContext context, String j, String ii,
                        String p, BackupSetEvent fp)
                         throws LotusExpt
  {
    super(context, j, ii, p, fp);

    String ini = backupSet.getNotesIni();
    lotusHandler = new LotusBackupHandler(workingDirectory.getAbsolutePath(),
                                          timestampMillis,
                                          ini,
                                          backupSet,
                                          fp,
                                          context);
  }

  protected void createWorkingDirectory()
  {
    super.createWorkingDirectory();
    if (AppConfig.lotusWorkingDirEnabled)
    {
      // The handler gets the new path only when AppConfig.lotusWorkingDirEnabled is set; otherwise
      // it keeps the path given at construction.
      lotusHandler.setWorkingDirectory(workingDirectory.getPath());
    }
  }

  protected void postBackup()
  {
    if (failed)
    {
      return;
    }

    try
    {
      // true for "DATABASE", false for any other job name, including "LOG".
      boolean b = "DATABASE".equals(jobName);
      lotusHandler.backup(b);
    }
    catch (LotusExpt e)
    {
      event.fireLogErrorEvent(e.getMessage());
      // Errors go to both the remote and local logs but do not set failed, so finish still runs.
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

      LotusStartRequest rpc = new LotusStartRequest(tempUserName,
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

  protected void preBackup()
  {
    if (!chmodEnabled) return;

    try
    {
      File destDir = backupSet.getDestinationDir();
      File tempChmodFileToTest = backupSet.getChmodTestFile();

      // The destination directory is created first so the recursive chmod has a target.
      if (!destDir.exists())
      {
        FileOps.createDirectories(destDir, true);
      }

      String[] command = new String[4];
      command[0] = "/bin/chmod";
      command[1] = "-R";
      command[2] = "777";
      command[3] = destDir.getAbsolutePath();
      // waitFor blocks until the command ends, so the directory mode is applied before the test
      // file is created and changed; exit codes are not checked.
      Runtime.getRuntime().exec(command).waitFor();

      if (!tempChmodFileToTest.exists())
      {
        tempChmodFileToTest.createNewFile();
      }

      command = new String[4];
      command[0] = "/bin/chmod";
      command[1] = "-R";
      command[2] = "666";

      command[3] = tempChmodFileToTest.getAbsolutePath();
      Runtime.getRuntime().exec(command).waitFor();
    }
    catch (Exception e)
    {
      // its okay to fail
      return;
    }
  }

  protected boolean shouldBackup()
  {
    return context.isAddOnEnabled()
        && context.getSettings().isLotusBackupEnabled();
  }

  protected void finish()
  {
    // Only "DATABASE" runs call finishBackup; every other job name returns without finishing.
    if (!"DATABASE".equals(jobName)) return;
    lotusHandler.finishBackup(timestampMillis);
  }
}
