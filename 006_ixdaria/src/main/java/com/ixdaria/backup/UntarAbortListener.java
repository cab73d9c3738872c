/*
 * Bridges an interruption event to the untar task by setting its volatile interrupted flag, which
 * untar checks between reads.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

class UntarAbortListener extends BaseEventListener
{
     private final UntarOnTheFly task;

     UntarAbortListener(UntarOnTheFly task)
     {
          this.task = task;
     }

     public void onInterrupted(UtilEventObject e)
     {
          task.interrupted = true;
     }
}
