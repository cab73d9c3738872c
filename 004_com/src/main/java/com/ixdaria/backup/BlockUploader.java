/*
 * Uploads the files waiting in the "block" subdirectory of the given context directory by turning
 * each one into a queued server request. uploadBlocks sorts the directory entries with
 * BlockNameComparator and, for each regular file, builds a request reflectively from
 * CdpFileRequest's runtime class, attaches a buffered stream over the file and enqueues it on the
 * shared MessageQueue. A failure on one file is reported through the listener's error event and
 * the loop moves on to the next file. When the scan ends, the listener always receives a
 * no-more-request event. run is the thread body, and anything that escapes it is printed.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;

public class BlockUploader implements Runnable
{
  /**
   * Orders the block files for upload.
   */
  private static final Comparator blockOrder = new BlockNameComparator();
  /**
   * Queue which holds remote request.
   */
  private MessageQueue queue;

  private BackupConfig config;
  /**
   * Host name used to identify the source
   */
  private String hostName;

  private String backupSetName;

  private String clientId;

  private String sourceId;
  /**
   * Directory where data blocks are waiting to be uploaded
   */
  private File blockDir;

  private BackupSetEvent eventListener;
  
  private String userName;
  
  private String password;
  
  
  /**
   * Nothing in this class assigns this after initialization, so getStopStatus returns this value
   * unless outside code changes the public field.
   */
  public String stopStatus = "BS_STOP_SUCCESS"; 

  private ObcConfig obcConfig;

  public BlockUploader(String username, 
                       String password, 
                       String backupSetName, 
                       String hostName, 
                       MessageQueue queue, 
                       BackupConfig config, 
                       String clientID, 
                       String srcId, 
                       File context,
                       BackupSetEvent listener,
                       ObcConfig obcConfig)
  {
    this.hostName = hostName;
    this.config = config;
    clientId = clientID;
    sourceId = srcId;
    // The directory is not created here; if it is missing or is not a directory, listFiles returns
    // null and uploadBlocks takes the "No Files" branch.
    blockDir = new File(context, "block");
    this.backupSetName = backupSetName;
    this.queue = queue;
    eventListener = listener;
    this.userName = username;
    this.password = password;
    this.obcConfig = obcConfig;
  }
  
  public final String getStopStatus()
  {
    return stopStatus;
  }

  public final void run()
  {
    try
    {
      _run();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private final void _run()
  {
    try
    {
      uploadBlocks();
    }
    finally
    {
      // Sits in finally so the listener is told no more requests are coming even when uploadBlocks
      // throws, for example from the sort.
      eventListener.fireNoMoreRequestEvent("");
    }
  }

  private final void uploadBlocks()
  {
    File blocks[] = blockDir.listFiles();
    
    if(blocks!=null)
    {
      // This order is the order in which the requests reach the queue.
      Arrays.sort(blocks, blockOrder);
    
      for (int i = 0; blocks!=null && i < blocks.length; i++)
      {
        try
        {
          File bFile = blocks[i];
          
          // Subdirectories are skipped without any message.
          if(!bFile.isDirectory())
          {
            System.out.println("[" +  backupSetName + "] Uploading BackupBlock :" +  bFile.getName());
            // The open stream is handed to the request at 137 and is not closed in this method, so
            // whoever processes the queued request reads from it.
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(bFile), 32768);
            // These types must line up with cArgs position by position; reflection unboxes the
            // Integer block size to match int.class.
            Class[] cParams = { String.class, 
                                String.class,
                                String.class,
                                String.class,
                                int.class,
                                String.class,
                                String.class};
            Object[] cArgs = new Object[]
              { clientId, sourceId, backupSetName, hostName, new Integer(config.getBlockSize()), userName, password};
         
            // This instance is built with empty strings and zero only to get its class. If no
            // public constructor with exactly these seven parameter types exists, the
            // NoSuchMethodException lands in the catch below and only this file is skipped.
            Class remoteClass = (new CdpFileRequest("","","","", 0,userName,password, obcConfig)).getClass();
            Constructor constructor = remoteClass.getConstructor(cParams);
            AbstractServerCommand remoteRequest = (AbstractServerCommand)constructor.newInstance(cArgs);
            
            remoteRequest.setInputStream(inputStream);
            remoteRequest.setSourceInfo(clientId, sourceId, backupSetName, hostName);
            queue.enqueue(remoteRequest);
          }
        }
        catch (Exception e)
        {
          // getMessage can be null, and that null is what the listener receives.
          eventListener.fireLogErrorEvent(e.getMessage());
        }
      }
    }
    else
    {
      System.out.println("No Files in " + blockDir.getAbsolutePath());
    }
  }
}
