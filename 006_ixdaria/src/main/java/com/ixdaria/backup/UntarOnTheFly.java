/*
 * Extracts a tar stream, read from a PipeBuffer, into a destination folder while the data is still
 * arriving. untar walks the entries in order. Directories are created. Each file's bytes are
 * copied in bufferSize chunks to a temporary file beside its target, which replaces the target
 * only after the whole entry has been read. An UntarAbortListener registered with the
 * ProgressListener host sets the volatile interrupted flag, which is checked before each entry and
 * before each chunk. The work runs on the thread from newWorkerThread, whose runnable stores any
 * exception in status; with the debug system property set, per-chunk timings go to standard output
 * and logger threads sample the byte counters.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UntarOnTheFly
{
     /**
      * Read once when the class loads; any value other than "true" in some letter case, including
      * an unset property, leaves debug off.
      */
     private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.rset.file.UntarOnTheFly.debug");
     static final boolean debug = "true".equalsIgnoreCase(debugProperty);
     private static final ObcRes res = AppContext.getRes();
     final protected String interruptedMessage = res.getMessage("USER_INTERRUPTED");
     private PipeBuffer source;
     private TarInputStream reader;
     /**
      * Set by the abort listener from another thread, hence volatile; untar polls it before each
      * entry and each chunk.
      */
     volatile boolean interrupted;
     private int bufferSize;
     private File destDir;
     private UntarProgressListener listener;
     private ProgressListener listenerHost;
     /**
      * Created fresh as the first step of each untar call, so the worker's runnable can store an
      * exception in it even when extraction fails early.
      */
     UntarStatus status;
     /**
      * Running byte totals, updated only in debug mode and read by the logger threads.
      */
     long readBytes = 0;
     long writeBytes = 0;
     SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
     /**
      * Opened by openPerfLogs in debug mode; the read logger writes to readLog and closes it.
      */
     OutputStreamWriter readLog = null;
      OutputStreamWriter writeLog = null ;

     /**
      * Only stores the settings; no stream is opened until untar runs.
      */
     UntarOnTheFly(PipeBuffer source, int bufferSize, File destDir, UntarProgressListener listener, ProgressListener listenerHost)
     {
          this.source = source;
          this.bufferSize = bufferSize;
          this.interrupted = false;
          this.reader = reader;
          this.bufferSize = bufferSize;
          this.destDir = destDir;
          this.listener = listener;
          this.listenerHost = listenerHost;
     }

     /**
      * Returns an unstarted thread. The caller starts it and reads status once it has ended,
      * because untar's exceptions land in status.error instead of propagating.
      */
     public Thread newWorkerThread()
     {
          return new Thread(new UntarOnTheFlyRunnable(this));
     }
     
     public void untar() throws BackupSetException2, IOException
     {
          status = new UntarStatus();
          TarEntry entry = null;
          long total = 0;
          
          Thread readLogger = null;
          Thread writeLogger = null;
          // The logger tasks are always built so the finally block can refer to them, but their
          // threads start only in debug mode.
          UntarReadLogger readLoggerTask = new UntarReadLogger(this);
          UntarWriteLogger writeLoggerTask = new UntarWriteLogger(this);
          if (debug == true)
          {          
               openPerfLogs();
               readLogger = new Thread(readLoggerTask);
               writeLogger = new Thread(writeLoggerTask);
               readLogger.start();
               writeLogger.start();
          }
          
          OutputStream writer = null;
          File decrypted = null;
          
          // The listener is added before the stream is opened and removed in the outer finally, so
          // interruption requests reach this task only while this call runs.
          UntarAbortListener abortListener = new UntarAbortListener(this);
          listenerHost.addListener(abortListener);
          reader = new TarInputStream(source.getInputStream(), bufferSize);
          
          try
          {   
               File targetFile = null;
               byte[] buffer = new byte[bufferSize];
               while ((entry = reader.getNextEntry()) != null)
               {
                    boolean writeOk = false;

                    if (interrupted)
                    {
                         throw new BackupSetException2(res.getMessage("USER_INTERRUPTED"));
                    }

                    status.entryCount++;
                    // Entry names are joined to destDir and then checked. A name such as ../x, or
                    // one that resolves outside the folder, aborts the whole run with an
                    // IOException.
                    targetFile = new File(destDir, entry.getName());
                    if (isWithinDir(destDir, targetFile) == false)
                    {
                         throw new IOException("Entry is outside of the destination folder: " + entry.getName());
                    }
                    
                    if (debug == true)
                         System.out.println("untaring:"+targetFile.getAbsolutePath());
                    
                    // Directory entries carry no data, so creating them and moving on skips the
                    // temp-file handling below.
                    if (entry.isDirectory())
                    {
                         targetFile.mkdirs();
                         continue;
                    }

                    File parentDir = targetFile.getParentFile();
                    if (parentDir.exists() == false)
                    {
                         parentDir.mkdirs();
                    }

                    // Every file in the same folder shares the temp name _restore.tmp. For entry
                    // docs/a.txt the bytes go to destDir/docs/_restore.tmp and are renamed to
                    // destDir/docs/a.txt after the last chunk.
                    decrypted = new File(
                              targetFile.getParentFile(), "_restore.tmp");
                    if (debug == true)
                         System.out.println("write tmp file:"+decrypted.getAbsolutePath());
                    
                    writeOk = false;
                    
                    writer =
                         FileOutputs.create(decrypted.getAbsolutePath());

                    try
                    {
                         // Copies the current entry chunk by chunk. A read result of -1 is taken
                         // as the end of the entry's data, and that is the only way writeOk
                         // becomes true.
                         while ((true))
                         {
                              if (interrupted)
                              {
                                   throw new BackupSetException2(res.getMessage("USER_INTERRUPTED"));
                              }
                              
                              Calendar cal = null;
                              if (debug == true)
                              {
                                   cal = Calendar.getInstance();
                                   System.out.print("R"+"\t"+timestampFormat.format(cal.getTime()));
                              }
                              int read = reader.read(buffer, 0, bufferSize);
                              if (debug == true)
                              {
                                   readBytes += read;
                                   cal = Calendar.getInstance();   
                                   System.out.println("\t"+timestampFormat.format(cal.getTime())+"\t"+read);
                              }   
                              if ((read == -1))
                              {
                                   writeOk = true;
                                   break;
                              }
                                                            
                    
                              if (debug == true)
                              {
                                   cal = Calendar.getInstance();
                                   System.out.print("W"+"\t"+timestampFormat.format(cal.getTime()));
                              }
                              
                              // Only the bytes actually read are written, so a short read of 300
                              // bytes into an 8192-byte buffer writes just those 300.
                              writer.write(buffer, 0, read);
                              total += (long) read;
                              if (debug == true)
                              {
                                   writeBytes += read;
                                   cal = Calendar.getInstance();
                                   System.out.println("\t"+timestampFormat.format(cal.getTime())+"\t"+read);
                              }
                              // The listener is optional; when set, it hears each chunk size after
                              // the chunk has been written.
                              if (listener != null)
                              {
                                   listener.onBytesRead(read);
                              }
                         }
                    }
                    finally
                    {
                         // Runs on normal end, interruption and I/O failure alike; the stream is
                         // closed first so the temp file can then be renamed or deleted.
                         writer.close();   
                         
                        if (writeOk)
                         {
                              // A finished entry replaces any existing target, then gets the
                              // modification time stored in its tar header.
                              if (FileOps.exists(targetFile) == true)
                              {
                                   FileOps.delete(targetFile);
                              }
                              FileOps.rename(decrypted, targetFile);
                              FileOps.setLastModified(targetFile, entry.getModTime().getTime());
                         }
                         else
                         {
                              // A partial temp file is removed, so an aborted entry leaves the
                              // previous target in place.
                              FileOps.delete(decrypted);
                         }
                    }

                    status.allOk &= writeOk;
               }

          }
          finally
          {
               // Stopping the loggers, removing the abort listener and closing the tar stream
               // happen even when an entry fails or the user interrupts.
               if (debug == true)
                    readLoggerTask.stop();
               if (debug == true)
                    writeLoggerTask.stop();
               listenerHost.removeListener(abortListener);
               
               reader.close();             
          }
     }
     
     /**
      * Compares canonical paths, so .. segments and links are resolved first. The target passes
      * when it equals the base or starts with the base plus a separator. With base /data/restore,
      * /data/restore/a passes but /data/restore2/a fails, which a bare prefix test would let
      * through.
      */
     private static boolean isWithinDir(File baseDir, File target) throws IOException
     {
          String basePath = baseDir.getCanonicalPath();
          String targetPath = target.getCanonicalPath();
          if (targetPath.equals(basePath))
          {
               return true;
          }
          String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
          return targetPath.startsWith(prefix);
     }
     
     /**
      * Opens the two performance logs with large write buffers for the logger threads; a failure
      * prints the stack trace and ends the whole JVM.
      */
     private void openPerfLogs()
     {
          if (debug == false)
               return;
          
          try
          {
               readLog  = new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream("c:\\untar_perf_read.log"), 2097152));
               writeLog = new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream("c:\\untar_perf_write.log"), 2097152));
          }
          catch (Exception e) {
               e.printStackTrace();
               System.exit(-31);
          }
          
     }

}
