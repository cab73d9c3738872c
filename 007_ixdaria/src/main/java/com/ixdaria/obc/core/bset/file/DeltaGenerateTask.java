/*
 * Processes one backup node. It submits the node for transfer when TaskHelper reports that one is
 * needed, sized by the node's file size, then marks the node GENERATED and finishes it. An
 * exception in run is logged as an error event and not rethrown.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.WorkItem;
import com.ixdaria.vmbackup.BackupNode;
import com.ixdaria.vmbackup.ErrorLogger;
import com.ixdaria.vmbackup.FileState;

public class DeltaGenerateTask extends FileTaskBase
{

   private ErrorLogger logger;

   protected DeltaGenerateTask(BackupSetContext bsetCtx, BackupNode entry, ErrorLogger logger)
   {
      super(bsetCtx, entry, null, null);
      this.logger = logger;
   }

   public boolean accept(WorkItem node)
   {
      // This task claims no other work item.
      return false;
   }

   public void onCancel()
   {

      // Cancellation logs an empty message through the logger given at construction.
      logger.logError("");
   }

   public String getSourcePath()
   {
      return entry.getFullPath();
   }

   public void run()
   {
      try
      {
         // When no transfer is required, the node is still marked GENERATED and finished.
         if (TaskHelper.isTransferRequired(entry))
         {
            FileTransferHelper.submit(entry, false,
                                           entry.getFileSize());
         }

         // An exception from the submit skips both the state change and finish.
         entry.setState(FileState.GENERATED);
         TaskHelper.finish(entry);
      }
      catch (Exception e)
      {
         // The thread name is included so the failing worker can be identified in the log.
         String message = new StringBuffer().append("[RequestGenerator.DeltaGenerateThrd.run][").append(Thread
                             .currentThread().getName()).append("]").append(" Unknown error ")
                             .append(e.getMessage()).toString();
         EventLog.fireLogErrorEvent(message);
      }
   }

}
