/*
 * Reports that a backup node has finished by logging its display name, prefixed with [FIN], to
 * both the info and server-info event logs. It inherits its path filtering from
 * ChildPathFilterTask.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.vmbackup.BackupNode;

public class FileFinishReportTask extends ChildPathFilterTask
{

   /**
    * Unlike the parent's protected constructor, this one is public.
    */
   public FileFinishReportTask(BackupSetContext bsetCtx, BackupNode entry)
   {
      super(bsetCtx, entry);
   }

   public void run()
   {
      // Print the path that has just been finished processing
      String message = new StringBuffer().append("[FIN] \"").append(entry.getDisplayName()).append("\"")
                           .toString();
      EventLog.fireLogInfoEvent(message);
      EventLog.fireLogServerInfoEvent(message);
   }

}
