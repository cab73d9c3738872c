/*
 * Runs untar on a worker thread and records any exception in the task's status instead of letting
 * it escape.
 */
package com.ixdaria.backup;

class UntarOnTheFlyRunnable implements Runnable
{
     private final UntarOnTheFly task;

     UntarOnTheFlyRunnable(UntarOnTheFly task)
     {
          this.task = task;
     }

     public void run()
     {
          try
          {
               task.untar();
          }
          catch (Exception e)
          {
               task.status.error = e;
          }
     }
}
