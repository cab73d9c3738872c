/*
 * Each of the four stop callbacks marks the given spooler as cancelled and then stops its wbadmin
 * job, passing the spooler's own context, resource and event. The methods are synchronized, so
 * events delivered to one listener are handled one at a time.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

/**<b>Overview:</b> ReloadListener cancels the spooler and stops its running job
  on each of the stop events it receives.
  <p><b>References:</b> SystemBackupSpooler*/
class ReloadListener extends com.ixdaria.afc.event.BackupSetEventAdapter
{
  /**
   * The spooler is fixed at construction and is the only state shared by the callbacks.
   */
  private final SystemBackupSpooler spooler;

  ReloadListener(SystemBackupSpooler spooler)
  {
    this.spooler = spooler;
  }

  public synchronized void stopRequested(UtilEventObject uo)
  {
    // The cancelled flag is set first, so it is already true while stopWbadminJob runs.
    SystemBackupSpooler.setCancelled(spooler, true);
    BaseBackupTask.stopWbadminJob(spooler.context, spooler.resource, spooler.event);
  }

  public synchronized void cancelRequested(UtilEventObject uo)
  {
    SystemBackupSpooler.setCancelled(spooler, true);
    BaseBackupTask.stopWbadminJob(spooler.context, spooler.resource, spooler.event);
  }

  public synchronized void interruptRequested(UtilEventObject uo)
  {
    SystemBackupSpooler.setCancelled(spooler, true);
    BaseBackupTask.stopWbadminJob(spooler.context, spooler.resource, spooler.event);
  }

  public synchronized void terminateRequested(UtilEventObject uo)
  {
    SystemBackupSpooler.setCancelled(spooler, true);
    BaseBackupTask.stopWbadminJob(spooler.context, spooler.resource, spooler.event);
  }
}
