/*
 * Specializes a backup set change generator so that deletion is enabled only when the type given
 * at construction is exactly "DATABASE". A null type leaves it disabled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.IOException;

public class DatabaseBackupTask2 extends BackupSetChangeGenerator
{
  private String type;

  public DatabaseBackupTask2(BackupSet bset, BackupSetEvent ev, String type)
    throws ConfigException, IOException
  {
    super(bset, ev);
    this.type = type;
  }

  protected final boolean isDeletionEnabled()
  {
    return "DATABASE".equals(this.type);
  }
}
