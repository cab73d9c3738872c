package com.ixdaria.obc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>This class is to access a disk file that is used for interprocess
 * communication.</p>
 *
 */
public class FileIpc
{
  /**
   * The file used by this IPC.
   */
    private File statusFile;

   /**
    * Stale timeout in milliseconds.
    */
    private long staleTimeoutMillis;

    /**
     * Delete status file when JVM stop
     */
    private boolean deleteOnExit = true;

  /**
   * Debug flag.
   */
    private static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.ipc.FileIpc.debug"));

  /**
   * The constructor to construct a <code>FileIpc</code> object with
   * the specified file and the default stale timeout of 5 minutes.
   * @param f the disk file used for interprocess communication
   * @see #FileIpc(java.io.File, long)
   */
    public FileIpc(File f)
    {
        this(f, 5 * 60 * 1000);
    }

  /**
   * The constructor to construct a <code>FileIpc</code> object with
   * the specified file and stale timeout.
   * @param f       the disk file used for interprocess communication
   * @param staleTimeoutMillis  the stale timeout in milliseconds
   */
    public FileIpc(File f, long staleTimeoutMillis)
    {
        this(f, staleTimeoutMillis, true);
    }

  /**
   * The constructor to construct a <code>FileIpc</code> object with
   * the specified file and stale timeout.
   * @param f       the disk file used for interprocess communication
   * @param staleTimeoutMillis  the stale timeout in milliseconds
   * @param deleteOnExit        the status will be deleted when jvm stop (default)
   */
    public FileIpc(File f, long staleTimeoutMillis, boolean deleteOnExit)
    {
        this.statusFile = f;
        this.staleTimeoutMillis = staleTimeoutMillis;
        this.deleteOnExit = deleteOnExit;
    }

  /**
   * Sets the status specified.
   * @param status the status of this file
   * @exception IOException if any IO error occurs
   */
    public final void writeStatus(String status) throws IOException
    {
      if(statusFile == null)
          return;

      if(debugEnabled)
      {
          System.out.println("[FileIpc] SetStatus("+status+")");
          System.out.println("[FileIpc] SetStatus File f="+statusFile.getAbsolutePath()+" Check f exist");
      }

      if(!statusFile.exists())
      {
          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus File f="+statusFile.getAbsolutePath()+" does not exist");

          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus mkdirs parent directory: "+new File(statusFile.getParent()).getAbsolutePath());

          FileUtil.mkdirs( new File(statusFile.getParent()), true );

          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus create FileOutputStream: "+statusFile.getAbsolutePath());
          OutputStream oos = new FileOutputStream(statusFile);

          try
          {
              if(debugEnabled)
                  System.out.println("[FileIpc] SetStatus write status: "+status);
              oos.write(status.getBytes("UTF8"));
          }
          finally
          {
              if(debugEnabled)
                  System.out.println("[FileIpc] SetStatus os.close ");
              oos.close();
          }

          if(deleteOnExit)
              statusFile.deleteOnExit();
      }

      if(debugEnabled)
          System.out.println("[FileIpc] SetStatus setLastModified: "+statusFile.getAbsolutePath());
      statusFile.setLastModified(System.currentTimeMillis());
    }

  /**
   * Sets the status without content.
   * @exception IOException if any IO error occurs
   */
    public final void touchStatus() throws IOException{
      if(statusFile == null)
          return;

      if(debugEnabled)
      {
          System.out.println("[FileIpc] SetStatus()");
          System.out.println("[FileIpc] SetStatus File f="+statusFile.getAbsolutePath()+" Check f exist");
      }

      if(!statusFile.exists())
      {
          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus File f="+statusFile.getAbsolutePath()+" does not exist");

          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus mkdirs parent directory: "+new File(statusFile.getParent()).getAbsolutePath());

          FileUtil.mkdirs( new File(statusFile.getParent()), true );

          if(debugEnabled)
              System.out.println("[FileIpc] SetStatus createNewFile: "+statusFile.getAbsolutePath());
          statusFile.createNewFile();

          if(deleteOnExit)
              statusFile.deleteOnExit();
      }

      if(debugEnabled)
          System.out.println("[FileIpc] SetStatus setLastModified: "+statusFile.getAbsolutePath());
      statusFile.setLastModified(System.currentTimeMillis());
    }

  /**
   * Removes the status.
   */
    public final void removeStatus2()
    {
      if(debugEnabled)
          System.out.println("[FileIpc] removeStatus()");

      if(statusFile != null && statusFile.exists()){
          if(debugEnabled)
              System.out.println("[FileIpc] delete file: "+statusFile.getAbsolutePath());
          statusFile.delete();
      }
    }

  /**
   * Checks if this file exists and is set.
   * @return true if the file exists and sets; false otherwise.
   */
    public final boolean isSet()
    {
       if(this.statusFile == null)
       {
           if(debugEnabled) System.out.println("[FileIpc] isSet=false reason: f=null");
           return false;
       }

       if(!this.statusFile.exists())
       {
           if(debugEnabled) System.out.println("[FileIpc] isSet=false reason: f does not exist: "+this.statusFile.getAbsolutePath());
           return false;
       }

       long currentTimeMillis = System.currentTimeMillis();
       long fileAgeMillis = currentTimeMillis - this.statusFile.lastModified();
       if (fileAgeMillis > this.staleTimeoutMillis)
       {
           if(debugEnabled) System.out.println( "[FileIpc] isSet=false reason: f does not modified more than : "+staleTimeoutMillis + " f = "+statusFile.getAbsolutePath() + " f LastModifed "+statusFile.lastModified());
           this.statusFile.delete();
           return false;
       }

       if(debugEnabled) System.out.println("[FileIpc] isSet=true");

       return true;

    }

  /**
   * Gets the string representation of this <code>FileIpc</code>.
   */
    public final String toString()
    {
        return new StringBuffer().append("FileIpc: ").append(statusFile == null ? null : statusFile.getPath()).toString();
    }
}
