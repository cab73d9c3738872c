package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * <code>FileBackupTask</code> is the backup task implementation 
 * for regular plain flat files.
 **/
public class FileBackupTask extends ObcBackupSet
{
  /**
   * Public constructor of an object to create a backup of plain files.
   * @param context The <code> BackupContext </code> object used to get<br>
   * config information.
   * @param setId The backup set ID in the backup job.
   * @param timestamp A <code> String </code> indicating the time the backup<br>
   * job starts.
   * @param jobname The backup job name.
   * @param password The password of the backup job.
   * @param backupEvent The event handler for the backup job which handles all the events<br>
   * generated in the backup job.
   **/
  public FileBackupTask(
      BackupContext context, 
      String setId, 
      String timestamp, 
      String jobname, 
      String password,
      BackupSetEvent backupEvent)
  {
      // No primary task is overridden here, so the primary task comes from ObcBackupSet.
      super(context, setId, timestamp, jobname, password, backupEvent);
  }
  
  /**
   * The secondary task is a ShadowProtectBackupTask. Its constructor may throw
   * ShadowProtectNotAvailableException or IOException, and these pass straight to the caller.
   */
  @Override
  protected RollForwardBackupTask createSecondaryTask(
      BackupContext context, 
      String setId, 
      String timestamp, 
      String jobname, 
      BackupSetEvent backupEvent) 
  throws ShadowProtectNotAvailableException, IOException
  {
      return new ShadowProtectBackupTask(context, setId, timestamp, jobname, 
          backupEvent, "F");
  }
}
