/*
 * Backs up a mail-store selection and, on database runs, optionally the system state. The
 * constructor scans the set's selections for the first entry with the checked prefix and only then
 * builds an ExchangeBackup handler, so exchangeHandler may stay null. It also prepares a
 * SystemStateBackupTask2 for "DATABASE" runs that include system state, unless AppConfig demands a
 * standalone run. postBackup logs the working directory, then takes either the per-job-name path
 * or, for a handler reporting version 14, a single setType plus backupDatabase call.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.MsExchangeStartRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class ExchangeBackupJob extends BackupTask
{
  private ExchangeBackup exchangeHandler = null;

  /**
   * Stays null unless a database run includes system state and its construction succeeded.
   */
  private SystemStateBackupTask2 standaloneJob = null;

  public ExchangeBackupJob(BackupContext context, String j, String d,
                           String ts, BackupSetEvent fp)
                                   throws MSExchangeExpt
  {
    super(context, j, d, ts, fp);

    ArrayList list = backupSet.getSelections();
    Iterator iterator = list.iterator();

    while (iterator.hasNext())
    {
      // Null entries are skipped, and the loop stops at the first match, so several matching
      // selections still give one handler.
      String temp = (String)iterator.next();
      if (temp != null)
      {
        if (temp.startsWith("Microsoft Exchange Server"))
        {
          exchangeHandler = new ExchangeBackup(workingDirectory.getAbsolutePath(),
                                               timestampMillis,
                                               backupSet,
                                               fp,
                                               context);
          break;
        }
      }
    }

    if ("DATABASE".equals(ts) && backupSet.isSystemStateIncluded())
    {
      // When a standalone system-state run is required, only a warning naming the OS is logged and
      // standaloneJob stays null. Construction errors are also reduced to warnings, so the
      // mail-store backup still proceeds.
      if (AppConfig.standaloneSystemStateRequired)
      {
        fp.fireLogWarnEvent(resource.getMessage("BS_RUN_STANDALONE_SYSTEMSTATE",
                                                AppConfig.osName));
      }
      else
      {
        try
        {
          standaloneJob = new SystemStateBackupTask2(context, j, d, ts, fp);
        }
        catch (Exception e)
        {
          fp.fireLogWarnEvent(e.getMessage());
        }

      }
    }
  }

  protected void postBackup()
  {
    if (failed)
    {
      return;
    }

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

    // A null handler always takes this first branch, where each call on it is guarded. The else
    // branch is reached only with a non-null handler reporting version 14 for the set's stored
    // version.
    if (exchangeHandler == null || !exchangeHandler.isVersion14(backupSet.getExchangeVersion()))
    {

      // For "DATABASE", system state is backed up before the handler's database; "LOG" backs up
      // logs only; any other job name does nothing here.
      if ("DATABASE".equals(jobName)) // a db backup
      {
        // backup system state as well
        if (standaloneJob != null) standaloneJob.postBackup();

        if (exchangeHandler != null) exchangeHandler.backupDatabase();
      }
      else if ("LOG".equals(jobName))
      {
        if (exchangeHandler != null) exchangeHandler.backupLog();
      }

    }
    else
    {
      // Here one call covers both kinds of run, with the job name passed through setType.
      exchangeHandler.setType(jobName);
      exchangeHandler.backupDatabase();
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

      MsExchangeStartRequest rpc = new MsExchangeStartRequest(tempUserName,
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

  protected boolean shouldBackup()
  {
    return context.isAddOnEnabled()
        && context.getSettings().isExchangeBackupEnabled();
  }

  protected boolean isSelectionEmpty()
  {
    // A set that holds only system state counts as non-empty, so it still runs.
    return backupSet.getSelections().isEmpty()
        && backupSet.getExclusions().isEmpty()
        && !backupSet.isSystemStateIncluded();
  }

  protected void checkExchange() throws MSExchangeExpt.ExchangeNotInstalled
  {
    // exchangeHandler is dereferenced, so this needs a handler to have been built. It logs
    // "display version (full version)" and then fires the start events with empty text.
    StringBuffer buffer = new StringBuffer();
    buffer.append(exchangeHandler.getExchangeDisplayVersion()).append(" (");
    buffer.append(exchangeHandler.getFullVersion()).append(")");

    String versionString = buffer.toString();

    event.fireLogInfoEvent(versionString);
    event.fireLogServerInfoEvent(versionString);
    event.fireStartBackupEvent("");
    event.fireLogStartLocalEvent("");
  }
}
