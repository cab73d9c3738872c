/*
 * Bridges backup-set listener callbacks to one BackupTask. Log callbacks write to the task's
 * backupLog when it is present and re-fire a LogBackupEvent, plus server warn or error events, on
 * the task's event source. Notify callbacks send start, warning or end requests built from the
 * context settings. Interrupt callbacks mark the task failed and append an "interrupted" status
 * file, and relay callbacks forward text to the task's journal. Every handler reads and writes the
 * task's fields directly, so context, backupSet, timestamp, resource and event must be set;
 * backupLog and journal are skipped when null.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.bset.rpc.NotifyEndRequest;
import com.ixdaria.obc.core.bset.rpc.NotifyStartRequest;

class BackupLogListener
        extends BackupSetEventAdapter
{
  /**
   * Shared with the task: handlers change its failed flag and call its file, status and event
   * helpers.
   */
  private final BackupTask job;

  BackupLogListener(BackupTask b)
  {
    super();
    job = b;
  }

  /**
   * When keyRequired is set, the local log line is wrapped with the BS_SEED_LOAD text through
   * BS_GENERAL_MSG. The LogBackupEvent still carries the unwrapped e.toString(), with empty detail
   * and code -1.
   */
  public void logInfo(ListenerEvent e)
  {
    String s = e.toString();
    if (job.keyRequired)
    {
      s = job.resource.getMessage("BS_GENERAL_MSG",
                                  job.resource.getMessage("BS_SEED_LOAD"),
                                  s);
    }
    if (job.backupLog != null)
    {
      job.backupLog.info(s);
    }
    LogBackupEvent event = new LogBackupEvent();
    event.message = e.toString();
    event.detail = "";
    event.code = -1;
    job.event.fireLogBackupEvent(event);
  }

  public void logWarning(ListenerEvent e)
  {
    // s gets the same wrapping as in logInfo but only feeds the server warning event at the end;
    // the local log and the LogBackupEvent both use the raw event text.
    String s = e.toString();
    if (job.keyRequired)
    {
      s = job.resource.getMessage("BS_GENERAL_MSG",
                                  job.resource.getMessage("BS_SEED_LOAD"),
                                  s);
    }
    if (job.backupLog != null)
    {
      job.backupLog.warn(e.toString());
    }
    LogBackupEvent event = new LogBackupEvent();
    event.message = e.toString();
    event.detail = "";
    event.code = -1;
    job.event.fireLogBackupEvent(event);
    job.event.fireLogServerWarnEvent(s);
  }

  public void logError(ListenerEvent e)
  {
    // An Exception payload gives its own message, which may be null; any other payload falls back
    // to the event's text.
    String s = "";
    Object o = e.getData();
    if (o instanceof Exception)
    {
      s = ((Exception)o).getMessage();
    }
    else
    {
      s = e.toString();
    }

    if (job.keyRequired)
    {
      s = job.resource.getMessage("BS_GENERAL_MSG",
                                  job.resource.getMessage("BS_SEED_LOAD"),
                                  s);
    }

    if (job.backupLog != null)
    {
      job.backupLog.error(s);
    }
    LogBackupEvent event = new LogBackupEvent();
    event.message = s;
    event.detail = "";
    event.code = -1;
    job.event.fireLogBackupEvent(event);
    job.event.fireLogServerErrorEvent(s);

    // Error events also leave an "error" status file in the destination directory, holding the
    // task's current running status.
    job.appendToFile(job.destinationDir, "error", job.getRunningStatus());
  }

  public void notifyStart(ListenerEvent e)
  {
    BackupSetSettings bn = job.context.getSettings();
    String tempUserName = bn.getUsername();
    String tempPassword = bn.getPassword();
    // The event text is sent as the set name. Credentials come from the context settings, while
    // the start-transfer requests in the jobs take them from client credentials.
    String tempBSetName = e.toString();

    NotifyStartRequest rpc = new NotifyStartRequest(tempUserName,
                                                    tempPassword,
                                                    job.backupSet.getId(),
                                                    job.timestamp,
                                                    tempBSetName, job.context);

    rpc.execute(job.event);
  }

  public void notifyWarning(ListenerEvent e)
  {
    BackupSetSettings bn = job.context.getSettings();
    String tempUserName = bn.getUsername();
    String tempPassword = bn.getPassword();
    String tempBSetName = e.toString();

    com.ixdaria.obc.core.bset.rpc.NotifyWarningRequest rpc = new com.ixdaria.obc.core.bset.rpc.NotifyWarningRequest(tempUserName,
                                                                          tempPassword,
                                                                          job.backupSet.getId(),
                                                                          job.timestamp,
                                                                          tempBSetName, job.context);

    rpc.execute(job.event);

    // Unlike start and end, a warning also appends a "warning" status file.
    job.appendToFile(job.destinationDir, "warning", job.getRunningStatus());
  }

  public void notifyEnd(ListenerEvent e)
  {
    BackupSetSettings bn = job.context.getSettings();
    String tempUserName = bn.getUsername();
    String tempPassword = bn.getPassword();
    String tempBSetName = e.toString();

    NotifyEndRequest rpc = new NotifyEndRequest(tempUserName,
                                                tempPassword,
                                                job.backupSet.getId(),
                                                job.timestamp,
                                                tempBSetName, job.context);
    rpc.execute(job.event);
  }

  public void onInterruptedBySystem(ListenerEvent e)
  {
    // Setting failed first makes the job steps that check it return early. The status file then
    // records the interrupt source, here "system".
    job.failed = true;
    job.appendToFile(job.destinationDir,
                   "interrupted",
                   job.formatStatus("system"));
  }

  public void onInterruptedByUser(ListenerEvent e)
  {
    job.failed = true;
    job.appendToFile(job.destinationDir,
                   "interrupted",
                   job.formatStatus("user"));
  }

  public void onInterruptedByQuota(ListenerEvent e)
  {
    job.failed = true;
    job.appendToFile(job.destinationDir,
                   "interrupted",
                   job.formatStatus("quota"));
  }

  public void onInterruptedByScheduler(ListenerEvent e)
  {
    job.failed = true;
    job.appendToFile(job.destinationDir,
                   "interrupted",
                   job.formatStatus("scheduler"));
  }

  public void relayToOutput(ListenerEvent e)
  {
    // Relay handlers drop the text when no journal is attached.
    if (job.journal != null)
    {
      String s = e.toString();
      job.journal.writeOutput(s);
    }
  }

  public void relayToError(ListenerEvent e)
  {
    if (job.journal != null)
    {
      String s = e.toString();
      job.journal.writeError(s);
    }
  }

  public void relayToDebug(ListenerEvent e)
  {
    if (job.journal != null)
    {
      String s = e.toString();
      job.journal.writeDebug(s);
    }
  }

  public void relayToTrace(ListenerEvent e)
  {
    if (job.journal != null)
    {
      String s = e.toString();
      job.journal.writeTrace(s);
    }
  }

  public void relayToProgress(ListenerEvent e)
  {
    if (job.journal != null)
    {
      String s = e.toString();
      job.journal.writeProgress(s);
    }
  }
}
