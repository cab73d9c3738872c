/*
 * Adds nothing to FileFinishTask, so it keeps the same [FIN] logging and path-prefix filtering.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.vmbackup.BackupNode;

public class FileFinishTaskAdapter extends FileFinishTask
{

   public FileFinishTaskAdapter(BackupSetContext bsetCtx, BackupNode entry)
   {
      super(bsetCtx, entry);
   }

}
