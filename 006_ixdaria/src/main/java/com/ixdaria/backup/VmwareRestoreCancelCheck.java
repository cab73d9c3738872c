package com.ixdaria.backup;

/**
 * Lets a running file copy see when the restore job has been stopped.
 */
class VmwareRestoreCancelCheck implements CancelCheck
{
     private final VmwareRestoreTask restore;

     VmwareRestoreCancelCheck(VmwareRestoreTask restore)
     {
          this.restore = restore;
     }

     /**
      * True while the restore job is paused; the running copy then stops.
      */
     public boolean isCancelled()
     {
          return restore.restoreJob.paused;
     }
}
