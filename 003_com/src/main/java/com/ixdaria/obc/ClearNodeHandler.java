/*
 * On each notify event, passes the backup set to BackupHomeWindow.addJob.
 */
package com.ixdaria.obc;

class ClearNodeHandler extends AbstractNotifyListener
{
  public final void onEvent(BackupSet paramBackupSet)
  {
    BackupHomeWindow.addJob(paramBackupSet);
  }
}
