package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * <code>SystemStateBackupTask</code> implements the backup task for system state.
 **/
public class SystemStateBackupTask extends ObcBackupSet
{
  /**
   * Public constructor of an object to create a backup of the system state.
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
  public SystemStateBackupTask(
      BackupContext context, 
      String setId, 
      String timestamp, 
      String jobname, 
      String password,
      BackupSetEvent backupEvent)
  {
      // Unlike FileBackupTask, this class overrides both the primary and the secondary task.
      super(context, setId, timestamp, jobname, password, backupEvent);
  }
  
  /**
   * The primary task is a SystemStateBackupTask2. SystemStateNotAvailable from its constructor is
   * not caught here.
   */
  @Override
  protected BackupTask createPrimaryTask(
      BackupContext context, 
      String setId, 
      String timestamp, 
      String jobname, 
      BackupSetEvent backupEvent) 
  throws SystemStateExpt.SystemStateNotAvailable
  {
      return new SystemStateBackupTask2(context, setId, timestamp, jobname, backupEvent);
  }

  /**
   * The secondary task is a SystemStateBackupTask3. Its constructor's SystemStateNotAvailable and
   * IOException propagate to the caller.
   */
  @Override
  protected RollForwardBackupTask createSecondaryTask(
      BackupContext context, 
      String setId, 
      String timestamp, 
      String jobname, 
      BackupSetEvent backupEvent) 
  throws SystemStateExpt.SystemStateNotAvailable, IOException
  {
      return new SystemStateBackupTask3(context, setId, timestamp, jobname, 
          backupEvent, "F");
  }
}
