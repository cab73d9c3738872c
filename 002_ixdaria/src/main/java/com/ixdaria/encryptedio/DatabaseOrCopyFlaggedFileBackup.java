/*
 * Local change-file backup that enables deletion only for the "DATABASE" and "COPY" backup types.
 * The constructor stores the type string and forwards everything else, including the flag pair and
 * the local task, to BackupSetChangeFileLocal.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

public class DatabaseOrCopyFlaggedFileBackup
  extends BackupSetChangeFileLocal
{
  private String backupType;

  public DatabaseOrCopyFlaggedFileBackup(BackupContext context, BackupSet argBSet, LocalBdbRebuildTask fileTree, BackupSetEvent argEvent, String backupType, boolean argFirstOption, boolean argSecondOption, BackupToLocalTask localTask)
  {
    // The flags reach the superclass in the opposite order to this constructor's parameters,
    // argSecondOption first and then argFirstOption, so callers must match that superclass order.
    super(context, argBSet, fileTree, argEvent, argSecondOption, argFirstOption, localTask);
    this.backupType = backupType;
  }

  protected boolean isDeletionEnabled()
  {
    // A null or any other type string, such as "LOG", gives false.
    if (("DATABASE".equals(backupType)) || ("COPY".equals(backupType)))
    {
      return true;
    }

    return false;
  }
}
