/*
 * Logs a [FIN] line with the node's display name to the info and server-info event logs, and
 * accepts items under the node's path through ChildPathFilterTask.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.vmbackup.BackupNode;

public class FileFinishTask extends ChildPathFilterTask
{

   public FileFinishTask(BackupSetContext bsetCtx, BackupNode entry)
   {
      super(bsetCtx, entry);
   }

   public void run()
   {
      // Print the path that has just been finished processing
      String message = new StringBuffer().append("[FIN] \"").append(entry.getDisplayName()).append("\"")
                           .toString();
      // The same message is sent to both logs.
      EventLog.fireLogInfoEvent(message);
      EventLog.fireLogServerInfoEvent(message);
   }

}
