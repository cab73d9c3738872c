/*
 * In debug mode, samples the untar task's readBytes about once a second and appends a timestamped
 * R line to its readLog until stopped, then closes the log. untar starts it on its own thread and
 * stops it when extraction ends.
 */
package com.ixdaria.backup;

import java.util.Calendar;

class UntarReadLogger implements Runnable
{
     private final UntarOnTheFly task;
     volatile boolean running;
     private volatile boolean stopped;

     UntarReadLogger(UntarOnTheFly task)
     {
          this.task = task;
          this.running = false;
     }

     public void run()
     {           
          if (UntarOnTheFly.debug == false)
               return;
                    
          this.running = true;
          while (this.running == true && this.stopped == false)
          {
               try 
               {
                    Thread.sleep(998);
                    Calendar cal = Calendar.getInstance();
                    task.readLog.write("\nR"+"\t"+task.timestampFormat.format(cal.getTime())+"\t"+task.readBytes);
                    task.readLog.flush();
               }
               catch (Exception e) {}               
          }
          try
          {
               task.readLog.close();
          }
          catch (Exception e)
          {
               
          }
          
     }
     
     /**
      * Sets both flags, so the loop exits after its current sleep.
      */
     public void stop()
     {
          this.stopped = true;
          this.running = false;
     }
}
