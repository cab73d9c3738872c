/*
 * Handles user, quota, scheduler and other interruptions for one SystemStateBackupJob. Each
 * handler sets the job's interrupted flag, then stops the wbadmin job through BackupCommandBase
 * with the job's context, resource and event. The handlers are synchronized on this listener, so
 * two interrupts never run the stop at the same time. System interruptions are not overridden
 * here.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class SystemStateStopListener
    extends BackupSetEventAdapter
{
  private final SystemStateBackupJob owner;

  SystemStateStopListener(SystemStateBackupJob h)
  {
    super();
    owner = h;
  }

  public synchronized void onInterruptedByUser(ListenerEvent e)
  {
    // The flag is set before the stop so that backupWithExe treats the resulting -3 exit as an
    // interrupt rather than a spool failure.
    SystemStateBackupJob.setInterrupted(owner, true);
    BackupCommandBase.stopWbadminJob(owner.context, owner.resource, owner.event);
  }

  public synchronized void onInterruptedByQuota(ListenerEvent e)
  {
    SystemStateBackupJob.setInterrupted(owner, true);
    BackupCommandBase.stopWbadminJob(owner.context, owner.resource, owner.event);
  }

  public synchronized void onInterruptedByScheduler(ListenerEvent e)
  {
    SystemStateBackupJob.setInterrupted(owner, true);
    BackupCommandBase.stopWbadminJob(owner.context, owner.resource, owner.event);
  }

  public synchronized void onInterruptedByOther(ListenerEvent e)
  {
    SystemStateBackupJob.setInterrupted(owner, true);
    BackupCommandBase.stopWbadminJob(owner.context, owner.resource, owner.event);
  }
}
