/*
 * Runnable that drains a child process's error stream line by line and passes each line to a
 * ProcessMonitor. It returns at once when the process gives no error stream and stops when the
 * stream reaches its end. A read failure is sent to the listener as "[exception] message" unless
 * PlatformFlags.silent is set, while a failure closing the reader is always sent. With a null
 * listener the lines are read and dropped, which still keeps the stream drained.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ixdaria.vmbackup.ProcessMonitor;

class ProcessErrorReader implements Runnable {
   private final Process process;
   private final ProcessMonitor listener;

   ProcessErrorReader(Process process, ProcessMonitor listener) {
      this.process = process;
      this.listener = listener;
   }

   public final void run() {
      InputStream stream = this.process.getErrorStream();
      if(stream == null) {
         return;
      } else {
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

         try {
            // forward every line of the process error output to the listener
            while(true) {
               String line;
               if((line = reader.readLine()) == null) {
                  return;
               }

               if(this.listener != null) {
                  this.listener.onOutput(line);
               }
            }
         } catch (IOException e) {
            if(!PlatformFlags.silent && this.listener != null) {
               this.listener.onOutput(new StringBuffer().append("[").append(e.toString()).append("] ")
                       .append(e.getMessage()).toString());
            }
         } finally {
            try {
               reader.close();
            } catch (IOException closeError) {
               if(this.listener != null) {
                  this.listener.onOutput(new StringBuffer().append("[").append(closeError.toString()).append("] ")
                          .append(closeError.getMessage()).toString());
               }
            }

         }
      }
   }
}
