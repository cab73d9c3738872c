package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>Title: ProcessOutputReader2</p> <p>Description: This thread reads the
 * standard output of a spawned process line by line and passes each line,
 * or the message of any read error, to a listener.</p>
 */
class ProcessOutputReader2 extends Thread
{
   private final Process process;
   private final LogSink listener;

   ProcessOutputReader2(String name, Process process, LogSink listener)
   {
      super(name);
      this.process = process;
      this.listener = listener;
   }

   /**
    * Runs until the process closes its output. A read error is passed to the listener as text and
    * ends the loop.
    */
   public final void run()
   {
      InputStream out = this.process.getInputStream();
      if (out == null) return;

      // Bytes are decoded with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(out));

      try
      {
         String line = null;
         while ((line = reader.readLine()) != null) this.listener.log(line);
      }
      catch (IOException ioe)
      {
         this.listener.log(ioe.getMessage());
      }
      finally
      {
         try
         {
            reader.close();
         }
         catch (IOException ioe)
         {
            this.listener.log(ioe.getMessage());
         }
      }
   }
}
