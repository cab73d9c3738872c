package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;

/**
 * One backup set's task in a {@link Scheduler}: it runs the set at its scheduled
 * times until terminated.
 */
public interface SchedulerTask
{
  public BackupSet getSchedule();

  /**
   * Goes on with the set as the reloaded profile has it.
   */
  public void updateSchedule(BackupSet schedule);

  public void terminate();
}
