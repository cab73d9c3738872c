/*
 * Backs up through a handler built from the set's notes ini path, working directory and run
 * timestamp. startDataTransfer sends a LotusNotesStartRequest and turns any non-OK first reply
 * line into a system interrupt, and postBackup calls the handler with true. finish asks the
 * handler to complete the run keyed by timestampMillis. A LotusExpt from building the handler
 * escapes the constructor, so no job exists without one. postBackup and startDataTransfer return
 * immediately once failed is set.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.LotusNotesStartRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DominoBackupJob extends BackupTask
{
  private LotusHandler dominoHandler;

  public DominoBackupJob(
      BackupContext context,
      String j, String ii, String p, BackupSetEvent fp)
      throws LotusExpt
  {
    super(context, j, ii, p, fp);
    String ini = backupSet.getNotesIni();
    dominoHandler = new NotesHandler(
        workingDirectory.getAbsolutePath(),
        timestampMillis, ini, backupSet, fp, context);
  }

  protected void postBackup()
  {
    if (failed)
    {
      return;
    }

    try
    {
      // The argument is always true here, while LotusBackupJob passes true only for "DATABASE"
      // runs.
      dominoHandler.backup(true);
    }
    catch (LotusExpt e)
    {
      // Only LotusExpt is caught, and the message goes to the remote error log alone, not the
      // local one.
      event.fireLogErrorEvent(e.getMessage());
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

      LotusNotesStartRequest rpc = new LotusNotesStartRequest(tempUserName,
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
          // Only an exact OK line passes; null from an empty reply fails the check as well.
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

  protected boolean shouldBackup()
  {
    return context.isAddOnEnabled()
        && context.getSettings().isDominoBackupEnabled();
  }

  protected void finish()
  {
    // Runs whatever failed holds and for every job name.
    dominoHandler.finishBackup(timestampMillis);
  }
}
