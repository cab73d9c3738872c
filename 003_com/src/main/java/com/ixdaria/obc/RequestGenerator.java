/*
 * Turns the change lists of a backup set into BackupBlock requests on an upload queue, and reports
 * progress through the backup set's event handler as it goes. When run on a thread, it works
 * through new files, updated files, permission changes, moved files, deleted files and extra
 * items, in that order. Each pass builds its blocks by reflection from a block class and puts
 * every finished block on requestQueue. The content of new and updated files is read in 16384-byte
 * chunks by uploadFile, which splits a file across blocks once maxBatchSize would be exceeded; it
 * shares currentRequest with both of those passes. For updated files the generator may fetch the
 * server's checksum, build a delta file and upload that instead of the whole file when the delta
 * is small enough.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

/**
 * RequestGenerator generates BackupRequest based on the content of a BackupSet record.
 */
public class RequestGenerator implements Runnable
{
  /**
   * Attached to eventHandler in the constructor; run removes it in its finally block, so it stays
   * registered from construction until generation ends.
   */
  protected AbstractLogListener eventListener = new BackupStatusListener(this);
  /**
   * Added to deltaProgress only while the delta for one updated file is being generated, and
   * removed in that file's finally block.
   */
  private DeltaListener checksumListener = new DeltaLogListener2(this);
  /**
   * Shared by all instances; every log and dialog text is looked up here by key.
   */
  protected static ObcRes messages = BackupContext.getMessages();
  
  protected BackupSet backupSet;
  protected String serverName;
  protected String nodeId;
  protected String storageLocation;
  protected String destination;
  
  /**
   * Upper bound for one block: each pass compares an entry's size with maxBatchSize minus the
   * block's current size before adding it.
   */
  protected long maxBatchSize;
  /**
   * Receives each finished BackupBlock, in the order the blocks are filled.
   */
  protected EventPipe requestQueue;
  /**
   * Supplies the number given to each new block's constructor; the next value is taken every time
   * a block is created.
   */
  protected SequenceCounter sessionInfo;

  protected BackupParams nodeSet;
  protected BackupSetEvent eventHandler;
  /**
   * Checked before each pass, each item and each chunk read. Once it is true, the loops return
   * without queuing the block they are filling.
   */
  protected boolean stopped = false;
  /**
   * Defaults to the success key; getStopStatus and setStopStatus read and replace it.
   */
  public String stopStatus = "BS_STOP_SUCCESS";

  /**
   * Counts items across all passes. When SystemEnvironment.IS_JAVA_13 is set, System.gc runs each
   * time (gcCounter & 127) == 0, that is at 128, 256 and so on.
   */
  protected int gcCounter = 0;
  
  /**
   * The block being filled by the new-file and updated-file passes. Each of those passes creates
   * it at its start, uploadFile replaces it whenever it overflows, and the pass queues it at its
   * end if it holds entries.
   */
  protected BackupBlock currentRequest;
  protected BackupContext context;
  /**
   * An empty value is replaced with the backup set's delta type at the first updated file and kept
   * for the rest. "F" means a full upload; "D" is logged as differential and any other value as
   * incremental.
   */
  private String deltaType;

  /**
   * Number of changed entries taken from nodeSet in doGenerate; it appears as the second number in
   * every count message.
   */
  protected int totalCount = 0;
  /**
   * Shared by every pass, so the count runs on from new files through to deleted files; it is
   * incremented before an item's messages are built.
   */
  protected int processedCount;
  /**
   * Estimated bytes for the run: the data size plus 1500 per entry without content. It is adjusted
   * later as checksum and delta files are added.
   */
  protected long totalBytes = 0;
  /**
   * Running total of bytes reported as uploaded. It grows by 1500 per deleted, moved or permission
   * entry, and by the size value of each uploaded file.
   */
  protected long uploadedBytes = 0;
  protected long pendingBytes = 0;
  protected long overheadBytes = 0;
  /**
   * Progress tracker handed to DeltaFileGenerator; a new one is created for each updated file that
   * gets a delta.
   */
  protected BackupIndex deltaProgress = null;
  
  protected long dataBytes = 0;
  /**
   * Bytes shown in the backup dialog. It is sent as the length of each ByteRange event, with
   * uploadedBytes as the offset.
   */
  protected long dialogBytes = 0;
  protected long startTime = 0; 

  // name of the file currently being processed
  private String currentFileName;
  
  /**
   * Counts non-directory new files and all updated files once each is handled, whether it
   * succeeded or failed.
   */
  protected int processedFiles = 0;
  protected long creationTime = System.currentTimeMillis();
  
  /**
   * Taken from the license; delta uploads need both this flag and deltaBlockEnabled.
   */
  boolean deltaEnabled = false;
  boolean deltaBlockEnabled = false;
  
  
  /**
   * Copies the server and node ids from the profile and the batch size and storage location from
   * the backup set, then registers eventListener. That registration is undone when run finishes.
   */
  public RequestGenerator(BackupParams nodeSet,
                          BackupSetEvent eventHandler,
                          BackupSet backupSet, 
                          String destination,
                          EventPipe requestQueue,
                          SequenceCounter sessionInfo,
                          BackupContext context,
                          String deltaType)
  {
    this.backupSet = backupSet;
    this.nodeSet = nodeSet;
    maxBatchSize = backupSet.getMaxRequestSize();
    this.eventHandler = eventHandler;
    this.requestQueue = requestQueue;
    this.context = context;
    serverName = context.getProfile().getServerName();
    nodeId = context.getProfile().getNodeId();
    storageLocation = backupSet.getStorageLocation();
    this.destination = destination;
    this.sessionInfo = sessionInfo;
    this.eventHandler.addListener(eventListener);
    
    this.deltaType = deltaType;
    // Both flags must hold for any delta work. doGenerate logs a notice when the backup set asks
    // for delta blocks but the license does not allow them.
    deltaEnabled = context.getLicense().isDeltaEnabled();
    deltaBlockEnabled = backupSet.isDeltaBlockEnabled(); //delta setting in backup set level
  }

  /**
   * Entry point for the thread. An InterruptedException that escapes generation is printed and
   * sent as an error event, and the listener registered in the constructor is removed in every
   * case.
   */
  public final void run()
  {
    try
    {
      doGenerate();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
      eventHandler.fireLogErrorEvent(e.getMessage());
    }
    finally
    {
      eventHandler.removeListener(eventListener);
    }
  }

  /**
   * stopStatus is also public, so it can be read or written directly as well as through this pair.
   */
  public final String getStopStatus()
  {
    return stopStatus;
  }
  
  public final void setStopStatus(String stopStatus)
  {
    this.stopStatus = stopStatus;
  }
  
  /**
   * Check if RequestGenerator is stopped.
   *
   * @return true if RequestGenerator is stopped, false otherwise
   */
  protected final boolean isStopped()
  {
    return stopped;
  }
  
  /**
   * Perform actual RequestGeneration.
   */
  private final void doGenerate() throws InterruptedException
  {
    // Totals are set before any pass starts, so progress events have a fixed denominator;
    // totalCount is the number used in every count message.
    startTime = System.currentTimeMillis();
    eventHandler.fireSetTotalNoProcessEvent(new Integer(nodeSet.getTotalChangeCount()));
    totalCount = nodeSet.getTotalChangeCount();
    
    int totalOtherFiles = nodeSet.getDeletedFileCount() + nodeSet.getMovedFileCount() + nodeSet.getPermissionFileCount();
    dataBytes = nodeSet.getTotalSize();
    // Each entry without content is estimated at 1500 bytes, the same amount added to
    // uploadedBytes when that entry is sent. Multiplying by 1500L makes the product a long, so
    // 2,000,000 entries give 3,000,000,000 instead of an overflowed int.
    overheadBytes = totalOtherFiles * 1500L;
    
    totalBytes = dataBytes + overheadBytes; 
    eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
    // show that delta block is not enabled
    if ((deltaBlockEnabled) && (deltaEnabled == false))
    {
      // The notice goes to the local log, to a backup-log entry and to the server log.
      String not_enable_msg = messages.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
      eventHandler.fireLogInfoEvent(not_enable_msg);
      KeyValueEntry info = new KeyValueEntry();
      info.key = not_enable_msg;
      info.value = "";
      info.index = -1;
      eventHandler.fireLogBackupEvent(info);
      eventHandler.fireLogServerInfoEvent(not_enable_msg);
    }
    
    try
    {
      // The passes run in this fixed order. New and updated files share currentRequest, so each of
      // those two passes must queue its last block before the next pass replaces it; both do this
      // at their end.
      processNewFiles();
      processUpdatedFiles();
      processUpdatedPermissions();
      processMovedFiles();
      processDeletedFiles();
      processExtraItems();
    }
    catch (Exception e)
    {
      // An exception from any pass skips all passes after it. Per-file errors are caught inside
      // the passes, so what reaches this point are failures outside the file loops, such as
      // building a block by reflection.
      e.printStackTrace();
      eventHandler.fireLogErrorEvent(e.getMessage());
    }
    finally
    {
      // Fired whether the passes finished, stopped or failed, so listeners learn that no more
      // blocks will come.
      eventHandler.fireNoMoreRequestEvent("");
    }
  }

  /**
   * Process new files.
   */
  protected void processNewFiles()
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException
  {
    // A throwaway instance built with empty values only supplies the block class; new-file blocks
    // are then made from that class by reflection. The method is protected and not final, so a
    // subclass can pass a different class.
    processNewFileList(new NewFileItemBase("", "", "", "", 0, context).getClass());    
  }
  
  protected void processNewFileList(Class blockClass)
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException
  {
	if (stopped)
    {
      return;
    }
	
    Iterator iterator = nodeSet.getNewFileIterator();
    if (!iterator.hasNext())
    {
      return;
    }

    // Looks up the block constructor that takes four Strings, an int and the runtime class of the
    // context; classCache holds String.class, loaded once through loadClass. The types must match
    // a public constructor exactly, or getConstructor throws and the remaining passes are skipped.
    Class[] initParamClass = new Class[] { (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), Integer.TYPE, context.getClass()};
    // The argument order matches initParamClass; the int is the next sequence value, so every
    // block gets its own number.
    Object[] initParamValue = new Object[] { serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context };
    Constructor c = blockClass.getConstructor(initParamClass);
    // currentRequest is replaced here, so the new-file pass starts with an empty block of its own.
    currentRequest = (BackupBlock) c.newInstance(initParamValue);

    while (iterator.hasNext())
    {
      if (stopped) 
      {
        return;
      }

      // Counted before the item is handled, so the messages for the first item show 1 of
      // totalCount.
      processedCount++;

      if (SystemEnvironment.IS_JAVA_13) 
      {
        // To perform low frequency gc by every 128 files
        if (((++gcCounter) & 127) == 0)
        {
          System.gc();
        }
      }
      
      JobRecord2 newFile = (JobRecord2) iterator.next();
      String fullFileName = newFile.getPath();
      String filename = newFile.getFileName();
      
      currentFileName = filename;
      eventHandler.fireSetCurrentFilenameEvent(currentFileName);
      
      String type = newFile.getInstance();
      String dragged = newFile.getName4();
      String host = newFile.getHost();
      String port = newFile.getPort();
      String password = newFile.getPassword();
      String schema = newFile.getSchema();
      String user = newFile.getUser();
      String encoding = newFile.getComment();
      
      // Locked entries are sent as directory entries of type "T": uploadFile adds one entry with
      // no data and returns. This branch skips the processedFiles count and the dialog event that
      // other entries get.
      if (newFile.isLocked() == true)
      {
        queueNewFile(blockClass, fullFileName, filename, "BS_NEW_DIR_PROCESS", "T", 0, 0, dragged, host,
            port, password, schema, user, "", type, encoding, 0, processedCount, totalCount);
      }
      else
      {
        boolean processDelta = false;
        
        try
        {
          try
          {
        	long createdTime = newFile.getCreatedTime();
        	long fileSize = newFile.getSize();
        	// The value from getCreatedTime is what these checks treat as the file's size. It must
        	// be positive and strictly greater than the minimum delta size, so with a minimum of
        	// 1000, a value of 1000 gives no delta here, while the updated-file pass accepts it
        	// because it tests with >=.
        	boolean checkMinSize = (createdTime > this.backupSet.getMinDeltaSize()) && (createdTime > 0);
        	// In a delta run the whole file is still uploaded; its block checksums are written to
        	// chkFile along the way and uploaded after it.
        	processDelta = ( deltaEnabled && deltaBlockEnabled ) && checkMinSize;

            if (processDelta)
            {

              File chkFile = backupSet.getChecksumTempFile();
              try
              {
                //calculate checksum
                totalBytes += chkFile.length();
                eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
                // queueFile must run before queueChecksum. Its checksum stream writes chkFile, and
                // uploadFile closes that output in its finally, so chkFile is complete when its
                // path and length are read on the next line.
                queueFile(blockClass, fullFileName, filename, "BS_NEW_FILE_PROCESS", processDelta, chkFile, "F", createdTime, newFile.getSize2(), dragged, host, port, password, schema, user, "", type, encoding, fileSize, processedCount, totalCount);
                queueChecksum(blockClass, chkFile.getPath(), filename, chkFile.length(), chkFile.lastModified(), "", processedCount, totalCount);
              }
              finally
              {
                // Runs even if either upload throws, so the checksum temp file does not outlast
                // this entry.
                chkFile.delete();
              }
            } 
            else
            {
              // Plain upload when delta does not apply; newFile.getInstance() is the same value
              // already held in type.
              queueNewFile(blockClass, fullFileName, filename, "BS_NEW_FILE_PROCESS", "F", createdTime, newFile.getSize2(), dragged, host,
                     port, password, schema, user, "", newFile.getInstance(), encoding, fileSize, processedCount, totalCount);

            }
            
            if (!stopped)  // Delete temporary file only when not stopped
            {
              // deleteTempFile removes the path only for database-type backup sets that have
              // temp-file deletion turned on.
              deleteTempFile(fullFileName);
            }
          }
          catch(FileNotFoundException fnfe)
          {
            //file removed before backup started, there may exist temp file in cache folder in this scenario
            if ("FILE".equals(backupSet.getType()) == false) 
            {
              // For backup sets of any other type, a vanished file is an error and is handled by
              // the outer catch.
              throw fnfe;
            }

            // For "FILE" sets, a file that disappeared is only noted as info, with its name as the
            // log entry's value, and the pass goes on.
            String removed_msg = messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", filename);
            String count_removed_msg = messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), removed_msg);
            eventHandler.fireLogInfoEvent(count_removed_msg);
            eventHandler.fireLogServerInfoEvent(count_removed_msg);
            KeyValueEntry info_removed = new KeyValueEntry();
            info_removed.key = count_removed_msg;
            info_removed.value = filename;
            info_removed.index = -1;
            eventHandler.fireLogBackupEvent(info_removed);
          }
        }
        catch (Exception e)
        {
          // A failure on one file is logged as an error with its count, and the loop continues
          // with the next file. Any blocks of this file already put on the queue stay there.
          String error_message = messages.getMessage("BS_PROCESS_NEW_FILE_ERROR", filename, e.getMessage());
          String count_error_message = messages.getMessage("BS_COUNT", new Integer(processedCount),
              new Integer(totalCount), error_message);
          eventHandler.fireLogErrorEvent(count_error_message);
          
          KeyValueEntry info = new KeyValueEntry();
          info.key = count_error_message;
          info.value = "";
          info.index = -1;
          eventHandler.fireLogBackupEvent(info);
        }

        // Progress is reported after each non-directory file, whether it was uploaded, skipped or
        // failed.
        processedFiles ++;

        ByteRange str = new ByteRange();
        str.offset = uploadedBytes;
        str.length = dialogBytes;
        eventHandler.fireSetBackupDialogEvent(str);
      }
    }

    // Queues the last, partly filled block. A stop returns earlier and leaves this block unqueued.
    if (!currentRequest.hasNoFiles())
    {
      requestQueue.put(currentRequest);
    }
  }

  /**
   * Process updated files.
   */
  protected void processUpdatedFiles()
    throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException,
           InvocationTargetException
  {
    // As in processNewFiles, the instance only supplies the block class for updated-file blocks.
    processUpdatedFileList(new UpdatedFileLog2("", "", "", "", 0, context).getClass());

  }

  protected void processUpdatedFileList(Class blockClass)
    throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException,
           InvocationTargetException
  {
    if (stopped)
    {
      return;
    }

    Iterator iterator = nodeSet.getUpdatedFileIterator();
    if (!iterator.hasNext())
    {
      return;
    }

    Class[] initParamClass = new Class[] { (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), Integer.TYPE, context.getClass()};
    Object[] initParamValue = new Object[] {serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context};
    Constructor c = blockClass.getConstructor(initParamClass);
    // A fresh block replaces whatever currentRequest held; the new-file pass has already queued
    // its last block.
    currentRequest = (BackupBlock) c.newInstance(initParamValue);

    while (iterator.hasNext())
    {
      if (stopped)
      {
        return;
      }

      processedCount++;
      
      if (SystemEnvironment.IS_JAVA_13) 
      {
        // To perform low frequency gc by every 128 files
        if (((++gcCounter) & 127) == 0)
        {
          System.gc();
        }
      }
      
      JobRecord2 file = (JobRecord2) iterator.next();
      String path = file.getPath();
      String filename = file.getFileName();
      
      currentFileName = filename;
      
      String encoding = file.getComment();
      String type = file.getInstance();
      String dragged = file.getName4();
      String host = file.getHost();
      String port = file.getPort();
      String password = file.getPassword();
      String schema = file.getSchema();
      String user = file.getUser();

      eventHandler.fireSetCurrentFilenameEvent(filename);

      // As in the new-file pass, createdTime is handled as the size value. It is compared with the
      // delta limits, used as the divisor of the delta ratio, and added to uploadedBytes after
      // upload.
      long createdTime = file.getCreatedTime();
      long fileSize = file.getSize();

      try 
      {
        try 
        {
          // isDeleted() gates delta generation: a delta is built only when it returns true. When
          // it returns false and delta is otherwise allowed, the no-checksum notice is logged
          // instead.
          boolean deleted = file.isDeleted();
          boolean fileOverMIN = (createdTime >= backupSet.getMinDeltaSize()) && (createdTime > 0);
          // A maximum delta count of -1 turns the limit off. Otherwise a retention of 3 with a
          // maximum of 3 counts as over the limit, because the test is >=.
          boolean fileOverMaxDelta = ((file.getRetention() >= backupSet.getMaxDeltaCount()) && (backupSet.getMaxDeltaCount() != -1));
          boolean deltaEnabledRun = deltaEnabled && deltaBlockEnabled;
          // A delta is generated only when delta runs are allowed, the file is at or over the
          // minimum size, the limit is not reached and isDeleted is true. deltaFollow drops the
          // last two tests and leads to a full upload with a checksum instead.
          boolean processDelta = deltaEnabledRun && fileOverMaxDelta==false && deleted && fileOverMIN;
          boolean deltaFollow = (deltaEnabledRun && fileOverMIN);
          
          // This writes the field, so the backup set's type is used for this file and for every
          // later updated file.
          if ("".equals(deltaType))
          {
            deltaType = backupSet.getDeltaType(); // fall back to the backup set's delta type
          }
          
          // At most one of the two notices is logged per file; the max-delta notice wins when both
          // apply.
          if (deltaEnabledRun && fileOverMIN && fileOverMaxDelta)
          {
            String max_delta = messages.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", new Object[] { filename, Integer.toString(backupSet.getMaxDeltaCount()) });
            eventHandler.fireLogInfoEvent(max_delta);

            KeyValueEntry info = new KeyValueEntry();
            info.key = max_delta;
            info.value = filename;
            info.index = -1;
            eventHandler.fireLogBackupEvent(info);
            eventHandler.fireLogServerInfoEvent(max_delta);
          }
          else if (deltaEnabledRun && fileOverMIN && (!deleted))
          {
            String no_checksum = messages.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", new Object[] { filename });
            eventHandler.fireLogInfoEvent(no_checksum);

            KeyValueEntry info = new KeyValueEntry();
            info.key = no_checksum;
            info.value = filename;
            info.index = -1;
            eventHandler.fireLogBackupEvent(info);
            eventHandler.fireLogServerInfoEvent(no_checksum);
          }

          if (processDelta)
          {
            // The checksum temp file serves as output both for the delta run and for any
            // full-upload fallback; each branch below deletes it in a finally.
            File chkFile = backupSet.getChecksumTempFile();
            // Any delta type other than "F" tries to build a delta against the server's copy; "F"
            // uploads the whole file with a fresh checksum.
            if (!"F".equals(deltaType))
            {
              String skipDeltaMsg = "";
              InputStream deltaIn = null;
              String checksum = "";
              // file receiving the generated delta
              File generatedDelta = backupSet.getDeltaTempFile();
              deltaProgress = new BackupIndex();
              deltaProgress.addListener(checksumListener);
              try
              {
                try
                {
                  // Both server calls must succeed. If either fails, deltaIn stays null, delta
                  // generation is skipped and the no-checksum notice is set, which later leads to
                  // a full upload.
                  checksum = readChecksum(filename, file.getDescription(), deltaType);
                  deltaIn = openDeltaStream(filename, file.getDescription(), deltaType);
                } 
                catch (Exception e)
                {
                  e.printStackTrace();
                  skipDeltaMsg = messages.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", filename);
                }
                // generate the delta file here
                if (deltaIn != null)
                {
                  String deltaTypeFull = "";
                  // Only "D" is named differential; every other non-"F" type is reported as
                  // incremental.
                  if ("D".equals(deltaType))
                    deltaTypeFull = messages.getMessage("DELTA_DIFFERENTIAL");
                  else
                    deltaTypeFull = messages.getMessage("DELTA_INCREMENTAL");

                  String gen_msg = messages.getMessage("DELTA_GEN_DELTA_FILE", deltaTypeFull, checksum);
                  eventHandler.fireLogInfoEvent(gen_msg);

                  KeyValueEntry info = new KeyValueEntry();
                  info.key = gen_msg;
                  info.value = filename;
                  info.index = -1;
                  eventHandler.fireLogBackupEvent(info);
                  eventHandler.fireLogServerInfoEvent(gen_msg);
                  try
                  {
                    File chkFileDirectory = chkFile.getParentFile();
                    try
                    {
                      // The checksum file's directory is created if it is missing, before the file
                      // is opened for writing.
                      if (!chkFileDirectory.exists())
                      {
                        FileUtil.mkdirs(chkFileDirectory, true);
                      }
                    }
                    catch (Exception e)
                    {
                      String err_msg = messages.getMessage("DELTA_CHK_ERROR", e.getMessage());
                      eventHandler.fireLogErrorEvent(err_msg);
                      // This rethrow ends only this file: the handler at the end of the loop logs
                      // it, and the remaining updated files and currentRequest are still handled.
                      // The finally blocks still close deltaIn and delete the temporary files.
                      throw e;
                    }

                    // The block length for the new checksum comes from the entry's getVersion
                    // value, not from the backup set's block size used for full uploads.
                    int blockLen = file.getVersion();
                    // A buffered stream over chkFile with a 16384-byte buffer. Closing it in the
                    // finally flushes the buffered bytes into chkFile before its length is read
                    // below.
                    DataOutputStream tmpOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(chkFile), 16384));
                    try
                    {
                      BlockSizeSetting blockSize = new BlockSizeSetting(blockLen, tmpOut);
                      // Opens the current copy of the file. It is closed before tmpOut, and
                      // deltaIn is closed by the enclosing finally.
                      InputStream latestIn = backupSet.openInputStream(path);
                      try
                      {
                        DeltaFileGenerator zipper = new DeltaFileGenerator(blockSize, deltaProgress, path, createdTime, filename,
                                                                           generatedDelta, deltaIn, latestIn);
                        // Writes the delta into generatedDelta from the server stream and the
                        // latest file. A DeltaException sets the corrupt-delta notice and falls
                        // back to a full upload.
                        zipper.generate();
                      }
                      finally
                      {
                        latestIn.close();
                      }
                    }
                    finally
                    {
                      tmpOut.close();
                    }
                  }
                  catch (ObcMessageException obcMsg)
                  {
                    // A stop or interrupt of the delta generation ends the whole updated-file
                    // pass here. It is not a skip of just this file.
                    return;
                  }
                  catch (DeltaException de)
                  {
                    // Falls through with skipDeltaMsg set, so the full-upload branch below runs.
                    skipDeltaMsg = messages.getMessage("DS_DELTA_CORRUPT", filename);
                  }
                  finally
                  {
                    // deltaIn cannot be null inside this branch.
                    deltaIn.close();
                  }
                }

                long differenceFileSize = 0L;
                long diffSizeRatio = 0L;
                boolean underAllowedRatio = false;
                // Sizes are compared only when a delta was built. The ratio is a whole percent of
                // createdTime, which is positive because fileOverMIN held.
                if ("".equals(skipDeltaMsg))
                {
                  differenceFileSize = generatedDelta.length();
                  // Example: a 250,000-byte delta against a createdTime of 1,000,000 gives 250,000
                  // * 100 / 1,000,000 = 25; long division rounds down.
                  diffSizeRatio = differenceFileSize * 100L / createdTime;
                  // check if delta file exceeds max limit, log here
                  String sizeRatioMsg = messages.getMessage("DB_DELTA_GENERATE_SUMMARY", 
                   new Object[] { SizeFormatter2.formatBinarySizeAuto(differenceFileSize), 
                   SizeFormatter2.formatBinarySizeAuto(createdTime), Long.toString(diffSizeRatio) });
                  eventHandler.fireLogInfoEvent(sizeRatioMsg);
                  KeyValueEntry dataSize = new KeyValueEntry();
                  dataSize.key = sizeRatioMsg;
                  dataSize.value = path;
                  dataSize.index = -1;
                  eventHandler.fireLogBackupEvent(dataSize);
                  eventHandler.fireLogServerInfoEvent(sizeRatioMsg);
                  // A ratio equal to the limit still counts as allowed; with a limit of 25, the
                  // example above sends the delta.
                  underAllowedRatio = diffSizeRatio <= backupSet.getMaxDeltaRatio();

                }

                if (underAllowedRatio)
                {
                  try
                  {
                    // recalculate total size
                    totalBytes -= createdTime; //remove old size
                    totalBytes += generatedDelta.length(); // add delta file size
                    totalBytes += chkFile.length(); //add checksum file size
                    // This swaps the sizes in totalBytes. With createdTime 1,000,000, a
                    // 250,000-byte delta and a 4,000-byte checksum, the total drops by 746,000
                    // before the event.
                    eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
                    //queue chunks of delta file here
                    queueDelta(blockClass, generatedDelta.getPath(), filename, generatedDelta.length(), 
                     file.getSize2(), deltaType, dragged, host, port, password, schema, user, checksum, type, encoding, 
                     fileSize, processedCount, totalCount);
                    // The checksum sent with a delta goes as type "CD" through the "DeltaChk"
                    // option; the fallback paths send it as type "C".
                    queueChecksum(blockClass, chkFile.getPath(), filename, chkFile.length(), chkFile.lastModified(), 
                     "DeltaChk", processedCount, totalCount);
                  }
                  finally
                  {
                    // Deleted here and again by the outer finally. The second delete finds
                    // nothing, which File.delete reports by returning false, not by throwing.
                    chkFile.delete();
                  }
                }
                else
                {
                  // A skip reason set earlier, no checksum or a corrupt delta, is kept. Only a
                  // delta that was built but is too large gets the over-ratio notice with both
                  // percentages.
                  if ("".equals(skipDeltaMsg)) //over max limit, report here
                  {
                    skipDeltaMsg = messages.getMessage("DB_OVER_DELTA_RATIO", 
                      new Object[] { filename, Integer.toString(this.backupSet.getMaxDeltaRatio()), Long.toString(diffSizeRatio) });
                  }
                  
                  eventHandler.fireLogInfoEvent(skipDeltaMsg);
                  KeyValueEntry info = new KeyValueEntry();
                  info.key = skipDeltaMsg;
                  info.value = filename;
                  info.index = -1;
                  eventHandler.fireLogBackupEvent(info);
                  eventHandler.fireLogServerInfoEvent(skipDeltaMsg);
                  try
                  {
                    // The whole file is uploaded, and a new checksum is written to chkFile and
                    // sent after it.
                    boolean deltaBlock = true;
                    totalBytes += chkFile.length();
                    eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
                    queueFile(blockClass, path, filename, "BS_UPDATED_FILE_PROCESS", deltaBlock, chkFile, "F", createdTime,
                               file.getSize2(), dragged, host, port, password, schema, user, "", type, encoding, fileSize,
                               processedCount, totalCount);

                    queueChecksum(blockClass, chkFile.getPath(), filename, chkFile.length(), chkFile.lastModified(), "", processedCount, totalCount);
                  } catch (Exception e) {
                     // The failure is logged as a warning and as a backup-log entry that reuses
                     // info, then rethrown, so the per-file catch also logs it as an error.
                     eventHandler.fireLogWarnEvent(e.getMessage());
                     info.key = e.getMessage();
                     info.value = "";
                     info.index = -1;
                     eventHandler.fireLogBackupEvent(info);
                     throw e;
                  }
                }
              }
              finally
              {
                // Runs on every exit from the delta branch, including the early return, so neither
                // temp file nor the progress listener outlasts this file.
                generatedDelta.delete();
                chkFile.delete();
                deltaProgress.removeListener(checksumListener);
              }
            }
            else
            {
              try
              {
                // With type "F" the file goes up whole, along with a fresh checksum; no server
                // checksum is read.
                boolean deltaBlock = true;  
                totalBytes += chkFile.length();
                eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
                queueFile(blockClass, path, filename, "BS_UPDATED_FILE_PROCESS", deltaBlock, chkFile, "F", createdTime, 
                  file.getSize2(), dragged, host, port, password, schema, user, "", type, encoding, fileSize, 
                  processedCount, totalCount);

                queueChecksum(blockClass, chkFile.getPath(), filename, chkFile.length(), chkFile.lastModified(), "", 
                  processedCount, totalCount);
              }
              finally
              {
                chkFile.delete();
              }
            }
          }
          else
          {
            // deltaFollow without processDelta means delta runs apply and the size is large
            // enough, but either the max count was reached or isDeleted is false. The file then
            // goes up whole with a new checksum.
            if (deltaFollow)
            {
              File chkFile = backupSet.getChecksumTempFile();
              try
              {
                //calculate checksum
                totalBytes += chkFile.length();
                eventHandler.fireSetTotalSizeEvent(new Long(totalBytes));
                queueFile(blockClass, path, filename, "BS_UPDATED_FILE_PROCESS", deltaFollow, chkFile, "F", createdTime, file.getSize2(), dragged, host, port, password, schema, user, "", type, encoding, fileSize, processedCount, totalCount);
                queueChecksum(blockClass, chkFile.getPath(), filename, chkFile.length(), chkFile.lastModified(), "", processedCount, totalCount);
              }
              finally
              {
                chkFile.delete();
              }
            }
            else
            {
              // Delta not allowed or the file is too small: plain upload with no checksum file.
              queueNewFile(blockClass, path, filename, "BS_UPDATED_FILE_PROCESS", "F", createdTime, file.getSize2(), dragged,
                         host, port, password, schema, user, "", type, encoding, fileSize, processedCount, totalCount);
            }
          }

          if (!stopped)  // Delete temporary file only when not stopped
          {
            deleteTempFile(path);
          }
        }
        catch(FileNotFoundException fnfe)
        {
          //file removed before backup started, there may exist temp file in cache folder in this scenario
          if ("FILE".equals(backupSet.getType()) == false) 
          {
            // Other backup set types treat a missing file as an error, which the outer catch logs.
            throw fnfe;
          }
          
          // Unlike the new-file pass, this notice has no count prefix and an empty log value.
          String removed_msg = messages.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", filename);
          eventHandler.fireLogInfoEvent(removed_msg);
          eventHandler.fireLogServerInfoEvent(removed_msg);
          KeyValueEntry info_removed = new KeyValueEntry();
          info_removed.key = removed_msg;
          info_removed.value = "";
          info_removed.index = -1;
          eventHandler.fireLogBackupEvent(info_removed);        
          
        }
      }
      catch (Exception e)
      {
        // Errors on one file are logged and the loop carries on; a stop inside uploadFile ends the
        // loop at its next stopped check.
        String error_message = messages.getMessage("BS_PROCESS_UPDATED_FILE_ERROR", filename, e.getMessage() );
        
        eventHandler.fireLogErrorEvent(error_message);
         
        KeyValueEntry info = new KeyValueEntry();
        info.key = error_message;
        info.value = "";
        info.index = -1;
        eventHandler.fireLogBackupEvent(info);
      }

      // Counted for every updated file, including those that failed.
      processedFiles ++;
      
      ByteRange str = new ByteRange();
      str.offset = uploadedBytes;
      str.length = dialogBytes;
      
      eventHandler.fireSetBackupDialogEvent(str);
    }

    // Same final queuing as in the new-file pass; a stop or an interrupted delta returns before
    // this point.
    if (!currentRequest.hasNoFiles())
    {
      requestQueue.put(currentRequest);
    }
  }

  /**
   * Process deleted files.
   */
  protected void processDeletedFiles()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException,
           NoSuchMethodException, InvocationTargetException
  {
    // The instance only supplies the block class used for deleted-file blocks.
    processDeletedFileList(new DeletedFileTask("", "", "", "", 0, context).getClass());    
  }
  
  protected final void processDeletedFileList(Class blockClass)
  throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException,
         NoSuchMethodException, InvocationTargetException
{
  if (stopped)
  {
    return;
  }

  Iterator itr = nodeSet.getDeletedFileIterator();
  if (!itr.hasNext())
  {
    return;
  }

  // Besides the size limit, a block holds at most 25 deleted entries. For example, 60 entries that
  // fit by size end up in blocks of 25, 25 and 10.
  int maxQuantity = 25;

  // Same constructor shape as in the content passes, but String.class is looked up with
  // Class.forName on each call instead of through classCache.
  Class[] initParamClass = new Class[] { Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Integer.TYPE, context.getClass()};
  Object[] initParamValue = new Object[] { serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context };
  Constructor c = blockClass.getConstructor(initParamClass);
  // This pass uses its own local block and never touches currentRequest.
  BackupBlock request = (BackupBlock) c.newInstance(initParamValue);
  int quantity = 0;

  // Room left in the block; it is recomputed for each new block and reduced by the size of each
  // added entry.
  long availSpace = maxBatchSize - request.getSize();

  while (itr.hasNext())
  {
    if (stopped)
    {
      return;
    }

    processedCount++;
    
    if (SystemEnvironment.IS_JAVA_13) 
    {
      // To perform low frequency gc by every 128 files
      if (((++gcCounter) & 127) == 0)
      {
        System.gc();
      }
    }
    
    JobRecord2 file = (JobRecord2) itr.next();
    String filename = file.getFileName();
    // Entries default to file type "F"; locked entries become directories of type "T".
    String encoding = "F";

    String dialogStr = "";

    eventHandler.fireSetCurrentFilenameEvent(filename);

    if (file.isLocked() == true)
    {
      encoding = "T";

      String message = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_DELETED_DIRECTORY_PROCESS")));
      
      dialogStr = filename;

      String msg_str = messages.getMessage("BS_GENERAL_MSG", message, filename);

      // For the MAPI mail type, the directory is shown by its display path instead of its stored
      // name.
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType())) {
        dialogStr = MAPINodes.getDisplayPath(filename);
        msg_str = messages.getMessage("BS_GENERAL_MSG", message, dialogStr);
      }

      eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), msg_str));
      
      eventHandler.fireDialogMessageEvent(new TypeInfo(message, dialogStr, 100, 0));
      
      KeyValueEntry info = new KeyValueEntry();
      info.key = message;
      info.value = dialogStr;
      info.index = 100;
      eventHandler.fireLogBackupEvent(info);
    }
    else
    {
      String message = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_DELETED_FILE_PROCESS")) ;
      String msg_str = messages.getMessage("BS_GENERAL_MSG", message, filename);
      dialogStr = filename;

      // Mail backup types use the deleted-mail label; the MAPI type also builds display paths from
      // the name and user, one for the dialog and one for the log.
      if ("Microsoft Exchange Mail".equals(backupSet.getType()))
      {
        message = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_DELETED_MAIL_PROCESS")) );
        msg_str = messages.getMessage("BS_GENERAL_MSG", message, filename);
      }
      else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
      {
        dialogStr = MAPINodes.getDisplayPath(filename, file.getUser(), false);
        String displayPath = MAPINodes.getDisplayPath(filename, file.getUser());
        message = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_DELETED_MAIL_PROCESS")) );
        msg_str = messages.getMessage("BS_GENERAL_MSG", message, displayPath);
      }

      eventHandler.fireDialogMessageEvent(new TypeInfo(message, dialogStr, 100, 0));
      
      eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), msg_str));

      KeyValueEntry info = new KeyValueEntry();
      info.key = message;
      info.value = dialogStr;
      info.index = 100;
      eventHandler.fireLogBackupEvent(info);
    }

    eventHandler.fireSetCurrentFileNoEvent(new Integer(processedCount));
    long size = file.getSize2();
    FieldLengthParamList fields = new FieldLengthParamList(filename, destination, size, "400", encoding);

    // Each deleted entry counts 1500 bytes toward progress, matching the estimate added to
    // totalBytes in doGenerate.
    dialogBytes += 1500;
    uploadedBytes += 1500;
    eventHandler.fireSetTotalUploadSizeEvent(new Long(uploadedBytes));
    ByteRange str = new ByteRange();
    str.offset = uploadedBytes;
    str.length = dialogBytes;
    eventHandler.fireSetBackupDialogEvent(str);

    // The current block is queued first when this entry would not fit or when the block already
    // holds maxQuantity entries. quantity is reset after every flush, so the modulo test only
    // fires at exactly 25.
    if ((fields.getEntrySize() > availSpace) || ((quantity) % maxQuantity == 0 && quantity != 0))
    {
      requestQueue.put(request);
      // The replacement block is built with the same constructor and the next sequence number.
      request = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context);
      quantity = 0;
      availSpace = maxBatchSize - request.getSize();
    }
    
    request.addFile(fields);
    availSpace -= fields.getEntrySize();
    quantity++;
  }

  // Queues the final block only if it received any entries.
  if (!request.hasNoFiles())
  {
    requestQueue.put(request);
  }
  
  return;
}

  /**
   * Process moved files.
   */
  protected void processMovedFiles()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException,
           NoSuchMethodException, InvocationTargetException
  {
    // The instance only supplies the block class for moved-file blocks.
    processMovedFileList(new MovedFileRecord2("", "", "", "", 0, context).getClass());         
  }
  
  protected final void processMovedFileList(Class blockClass)
  throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException,
         NoSuchMethodException, InvocationTargetException 
{
  // At most 10 moved entries go into one block, checked the same way as in the deleted-file pass.
  int maxQuantity = 10;
  if (stopped)
  {
    return;
  }

  Iterator itr = nodeSet.getMovedFileIterator();
  if (!itr.hasNext())
  {
    return;
  }

  Constructor c = blockClass.getConstructor(Class.forName("java.lang.String"),
      Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Integer.TYPE,
      context.getClass());
  // A local block for this pass, separate from currentRequest.
  BackupBlock request = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context);
  int quantity = 0;

  long availSpace = maxBatchSize - request.getSize();

  while (itr.hasNext())
  {
    if (stopped)
    {
      return;
    }

    processedCount++;
    
    if (SystemEnvironment.IS_JAVA_13) 
    {
      // To perform low frequency gc by every 128 files
      if (((++gcCounter) & 127) == 0)
      {
        System.gc();
      }
    }
    
    JobRecord2 file = (JobRecord2) itr.next();
    String oldFilename = file.getFileName();
    String newFilename = file.getNewFileName();

    String type = file.getInstance();
    String encoding = file.getComment();

    long fileSize = file.getSize();

    String message = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_MOVED_FILE_PROCESS") );

    // Moves are shown as old -> new in the dialog, the log and the backup-log entry.
    String msg_str = messages.getMessage("BS_GENERAL_MSG", message, oldFilename + " -> " + newFilename);

    eventHandler.fireDialogMessageEvent(new TypeInfo(message, oldFilename + " -> " + newFilename, 100, 0));

    eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), msg_str));

    KeyValueEntry info = new KeyValueEntry();
    info.key = message;
    info.value = oldFilename + " -> " + newFilename;
    info.index = 100;
    eventHandler.fireLogBackupEvent(info);

    eventHandler.fireSetCurrentFileNoEvent(new Integer(processedCount));
    // The name event reports the new path of the moved file.
    eventHandler.fireSetCurrentFilenameEvent(newFilename);

    long size = file.getSize2();
   
    // The moved entry records both the old and the new name, along with destination, sizes, type
    // and encoding.
    FieldLengthParamList fields = new FieldLengthParamList(destination, oldFilename, newFilename, size, "400", type, encoding, fileSize);

    // Each move adds 1500 bytes to progress, as counted into overheadBytes at the start.
    dialogBytes += 1500;
    uploadedBytes += 1500;
    eventHandler.fireSetTotalUploadSizeEvent(new Long(uploadedBytes));
    ByteRange str = new ByteRange();
    str.offset = uploadedBytes;
    str.length = dialogBytes;
    eventHandler.fireSetBackupDialogEvent(str);

    // Flushes when space runs out or once the block holds 10 entries; the entry is then added to
    // the fresh block.
    if ((fields.getEntrySize() > availSpace) || ((quantity) % maxQuantity == 0 && quantity != 0))
    {
      requestQueue.put(request);
      request = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context);
      quantity = 0;
      availSpace = maxBatchSize - request.getSize();
    }

    request.addFile(fields);
    availSpace -= fields.getEntrySize();
    quantity++;
  }

  if (!request.hasNoFiles())
  {
    requestQueue.put(request);
  }
}

  /* Queue a checksum file for upload.
   *
   * @param checksumPath The path of temporary checksum file
   * @param filename The fullpath file name
   * @param option "DeltaChk" uploads the checksum as type "CD", otherwise as type "C"
   */
  private final void queueChecksum(Class blockClass, String checksumPath, String filename, long size, long createdTime, String option, int timesProcessed, int totalProcessed) 
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException 
  {
    // Both options call uploadFile with checkedlatestVersion set, so the file is read by
    // CheckedStreamReader with compression code "8193"; only the type differs. size goes into
    // uploadFile's createdTime slot, and the createdTime argument, the file's last-modified time,
    // goes into compressedSize.
    String fileType = "CD";
    
    if ("DeltaChk".equals(option))    
    {
      uploadFile(blockClass, checksumPath, filename, "BS_CHECKSUM_FILE_PROCESS", false, null, fileType, false, true, size, createdTime, "", "", "", "", "", "", "", "", "", size, timesProcessed, totalProcessed);
    }
    else
    {
      fileType = "C";
      uploadFile(blockClass, checksumPath, filename, "BS_CHECKSUM_FILE_PROCESS", false, null, fileType, false, true, size, createdTime, "", "", "", "", "", "", "", "", "", size, timesProcessed, totalProcessed);
    }

  }
    
  /* Put delta file in queue by chunks of file
   * @param deltaFile full path of delta file
   * @param filename full path of file in client's disk
   * @param fileType delta type
  */
  private final void queueDelta(Class blockClass, String deltaFile, String filename,  long deltaSize, long realSize, String fileType, String dragged, String host, String port, String password, String schema, String user, String checksum, String type, String encoding, long totalRealSize, int timesProcessed, int totalProcessed) 
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException 
  {
    // Sends the delta file with fileType set to the delta type, so for "D" or "I" uploadFile takes
    // the compression value from the delta file's length on disk. deltaSize and realSize fill the
    // createdTime and compressedSize slots.
    boolean deltaBlock = false;
    boolean useChecksumStream = false;
    uploadFile(blockClass, deltaFile, filename, "BS_DELTA_FILE_PROCESS", deltaBlock, null, fileType, false, false, deltaSize, realSize, dragged, host, port, password, schema, user, checksum, type, encoding, totalRealSize, timesProcessed, totalProcessed);    
  }

  /**
   * Plain upload with no checksum output. With deltaBlock false and a null checksum file,
   * uploadFile reads through backupSet.getInputStream, or adds a bare directory entry for type
   * "T".
   */
  private final void queueNewFile(Class blockClass, String filePath, String filename, String messageID, String fileType, long createdTime, long compressedSize,
    String dragged, String host, String port, String password, String schema, String user, String checksum, String type, String encoding, long totalSize, int timesProcessed, int totalProcessed) 
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException, 
           InvalidKeyException, NoSuchAlgorithmException 
  {
    boolean deltaBlock = false;   
    boolean useChecksumStream = false;
    uploadFile(blockClass, filePath, filename, messageID, deltaBlock, null, fileType, false, false, createdTime, compressedSize, dragged, host, port, password, schema, user, checksum, type, encoding, totalSize, timesProcessed, totalProcessed);
  }

  /* Queue a file for upload, writing its delta block checksum to chksumTempFile when deltaBlock is set.
   *
   * @param filePath
   * @param filename
   * @param fileType
   * @param deltaBlock
   * @param chksumTempFile
   */
  private final void queueFile(Class blockClass, String filePath, String filename, String messageID, boolean deltaBlock,  File chksumTempFile, String fileType, long createdTime, long compressedSize, String dragged, String host, String port, String password, String schema, String user, String checksum, String type, String encoding, long fileSize, int timesProcessed, int totalProcessed)
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException 
  {
    // With deltaBlock set, uploadFile reads through the backup set's checksum stream and writes
    // the checksums into chksumTempFile while the data is queued.
    boolean useChecksumStream = false;   
    uploadFile(blockClass, filePath, filename, messageID, deltaBlock, chksumTempFile, fileType, false, false, createdTime, compressedSize, dragged, host, port, password, schema, user, checksum, type, encoding, fileSize, timesProcessed, totalProcessed);
  }

  /**
   * Split a file into blocks, add them to requests and queue every full request.
   *
   * @exception IOException if the input stream of the file cannot be obtained
   */
  private final void uploadFile(Class blockClass, String filePath, String filename, String messageID, boolean deltaBlock, 
                                File chksumTempFile, String fileType, boolean chksumOnly, boolean checkedlatestVersion,  
                                long createdTime, long compressedSize, String dragged, String host, String port, String password, 
                                String schema, String user, String checksum, String type, String encoding, long fileSize, 
                                int timesProcessed, int totalProcessed) 
    throws NoSuchPaddingException, ErrorDetail, IOException, IllegalAccessException, InstantiationException,
           InterruptedException, NoSuchMethodException, InvocationTargetException,
           InvalidKeyException, NoSuchAlgorithmException 
  {
    // A stop before anything is read returns at once, without touching currentRequest.
    int hashMapSize    = 4;
    if (stopped)
    {
      return;
    }

    long previousBytes = 0;
    long blockNumber   = 1;
    long availSpace    = maxBatchSize - currentRequest.getSize();

    // For delta types "D" and "I", the value stored as compression is the length of the file at
    // filePath; otherwise it is createdTime. For example, a 250,000-byte delta file gives 250,000
    // whatever createdTime holds.
    long compression = (("D".equals(fileType) || ("I".equals(fileType))) ? (new File(filePath)).length() : createdTime);

    // One 16384-byte buffer collects reads until it is full or the file ends, so each appended
    // piece is at most 16384 bytes.
    byte[] buffer = new byte[16384];
    // The constructor used for replacement blocks when currentRequest overflows.
    Constructor c = blockClass.getConstructor((RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), Integer.TYPE,  context.getClass());
    ThrottledStream stream = null;
    DataOutputStream tmpOut = null;
    try
    {
      // Stays -1 unless a delta-block checksum is computed, and is stored in every entry of the
      // file.
      int latestVersion = -1;
      if ("T".equals(fileType))
      {
        // A directory entry carries no data, only its fields and block number 1. It is added to
        // currentRequest, after that block is queued first if the entry does not fit.
        FieldLengthParamList fileFields = new FieldLengthParamList(filename, destination, 0, "0", "400", blockNumber, 0, fileType, -1, checksum, dragged, host, port, password, schema, user, type, encoding, 0);
        String msg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage(messageID));
        String msg_str = messages.getMessage("BS_GENERAL_MSG", msg, filename);
        eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(timesProcessed), new Integer(totalProcessed), msg_str)); 

        KeyValueEntry info = new KeyValueEntry();
        info.key = msg;
        info.value = filename;
        info.index = 100;
        eventHandler.fireLogBackupEvent(info);
        eventHandler.fireSetCurrentFileNoEvent(new Integer(timesProcessed));
        if (fileFields.getEntrySize() > availSpace)
        {
          requestQueue.put(currentRequest);
          currentRequest = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context);
          availSpace = maxBatchSize - currentRequest.getSize();
        }

        currentRequest.addFile(fileFields);
        availSpace -= fileFields.getEntrySize();
        return;
      }
      
      // Exactly one stream is chosen: checksum-only, the checked reader for checksum files, the
      // checksum-writing reader for delta-block uploads, or the plain input stream.
      if (chksumOnly)
      {
        stream = new ChecksumInputStream(filePath, createdTime, context.getStreamSettings());
      }
      else if (checkedlatestVersion)
      {
        stream = new CheckedStreamReader(filePath, createdTime, context.getStreamSettings());
      }
      else if (deltaBlock)
      {
        int blockLen = backupSet.getBlockSize();
        BlockSizeSetting blockSize = new BlockSizeSetting(blockLen);
        // latestVersion receives the block size that the backup set's setting picks for a file of
        // createdTime length.
        latestVersion = blockSize.getBlockSizeForLength(createdTime);
        File chkFileDirectory = chksumTempFile.getParentFile();
        // A null parent means the name has no directory part, so nothing needs creating.
        if ((chkFileDirectory != null) && (!chkFileDirectory.exists()))
        {
          try
          {
            FileUtil.mkdirs(chkFileDirectory, true);
          }
          catch(Exception e)
          {
            String err_msg = messages.getMessage("DELTA_CHK_ERROR", e.getMessage());
            eventHandler.fireLogErrorEvent(err_msg);
            // If the checksum directory cannot be created, the file is not uploaded and the
            // caller gets the error.
            throw new IOException(err_msg);
          }
        }
                
        tmpOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(chksumTempFile), 16384));
        stream = backupSet.getChecksumStream(filePath, createdTime, tmpOut, latestVersion); // checksum calculation for delta difference
      }
      else
      {
        stream = backupSet.getInputStream(filePath, createdTime); //normal file copy
      }
      
      // A null from the backup set's stream methods fails this file with an IOException.
      if (stream == null)
      {
        throw new IOException("Cannot get InputStream");
      }
      
      String compressionCode;
      
        // Checksum-only data uses "0", checksum files use "8193", and everything else uses the
        // backup set's compression code.
        if (chksumOnly)
        {
          compressionCode = "0";
        }
        else if (checkedlatestVersion)
        {
          compressionCode = "8193";
        }
        else
        {
          compressionCode = backupSet.getCompression().getCode();
        }
      
      int len = 0;
      // The file's first entry is block number 1; each overflow starts a new entry with the next
      // number.
      FieldLengthParamList fileFields = new FieldLengthParamList(filename, destination, compressedSize, compressionCode, "400", blockNumber, compression, fileType, latestVersion, checksum, dragged, host, port, password, schema, user, type, encoding, fileSize);

      // Recomputed after the stream is opened, so the room reflects currentRequest as it is now.
      availSpace = maxBatchSize - currentRequest.getSize();
      int offset = 0;
      int l = 16384;
      int prevLen = 0;
      long startTime1 = System.currentTimeMillis();

      // readChunk fills the buffer from offset for up to l bytes and returns -1 at the end of the
      // data.
      while ((len = stream.readChunk(buffer, offset, l)) != -1)
      {
        // A stop mid-file adds this read to dialogBytes and the stream's getElapsedTime value to
        // uploadedBytes, then returns. The partial entry in fileFields is never added to
        // currentRequest.
        if (stopped)
        {
          dialogBytes += len;
          uploadedBytes += stream.getElapsedTime();
          return;
        }

        if (len == 0)
        {
          continue; // Walk over this iteration to speed up backup
        }

        // When SystemEnvironment.IS_JAVA_13 is set, System.gc runs whenever blockNumber is a
        // multiple of 128.
        if (SystemEnvironment.IS_JAVA_13) 
        {
          // To perform low frequency gc by every 128 blocks
          if ((blockNumber & 127) == 0)
          {
            System.gc();
          }
        }
        
        // While the buffer plus the new bytes still fits, short reads keep filling it. With l =
        // 16384, a read of 6000 leaves offset at 6000 and l at 10384 for the next read.
        if ((offset + len) < availSpace)
        {
          if (len < l)
          {
            // buffer not yet full, keep reading into it
            offset = offset + len;
            l -= len;
            continue;
          }
          else
          {
            // A full buffer of 16384 bytes is copied into the entry, and the compressed size is
            // updated from the bytes the stream has passed on.
            fileFields.appendData(buffer, 0, offset + len);
            fileFields.setCompressedSize(stream.getBytesTransferred());
            availSpace -= offset + len;
          }
        }
        else
        {
          // The data does not fit, so progress is reported, the current entry is closed into
          // currentRequest, that block is queued, and a new block and entry take the buffered
          // bytes.
          float percentage = stream.getProgress();
           
          dialogBytes += len;

          String msg = messages.getMessage(messageID);
          // getProgress is treated as a fraction; 0.42 becomes 42 percent.
          int percent = (int) (percentage * 100.0F);
          IdMapping.debugMethod("RequestGenerator", "uploading " + filename, new Integer(percent).toString());

          String msg_str = messages.getMessage("BS_GENERAL_PROCESS_SMSG", msg, new Integer(percent), filename);
          eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(timesProcessed), new Integer(totalProcessed), msg_str));

          KeyValueEntry info = new KeyValueEntry();
          info.key = msg;
          info.value = filename;
          info.index = percent;
          eventHandler.fireLogBackupEvent(info);
          eventHandler.fireSetCurrentFileNoEvent(new Integer(timesProcessed));

          long duration = (System.currentTimeMillis() - startTime1) / 1000;
          // Speed is bytes per whole second, from getElapsedTime; under one second the raw value
          // is used. For example, 3,000,000 after 10 s gives 300,000 per second, and with fileSize
          // 9,000,000 the ETA is 6,000,000 / 300,000 = 20.
          long speed  = (duration > 0) ? stream.getElapsedTime() / duration : stream.getElapsedTime();
          long speedkb = (duration > 0) ? (stream.getElapsedTime() * 8) / duration : 0;
          long remainingBytes = fileSize - stream.getElapsedTime();
          long ETA = (speed > 0) ? remainingBytes / speed : 0;

          eventHandler.fireDialogMessageEvent(new TypeInfo(msg, filename, percent, ETA));

          ByteRange str = new ByteRange();
          // The dialog offset adds this file's progress to the bytes already counted for earlier
          // items.
          str.offset = uploadedBytes + stream.getElapsedTime();
          str.length = dialogBytes;
          eventHandler.fireSetBackupDialogEvent(str);

          currentRequest.addFile(fileFields);
          
          // The entry is added before the block is queued, so the queued block holds the file's
          // data up to this point.
          requestQueue.put(currentRequest);
          
          // A new block and the next block number take the rest of the file.
          currentRequest = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), context);
          blockNumber += 1;

          fileFields = new FieldLengthParamList(filename, destination, compressedSize, compressionCode, "400", blockNumber, compression, fileType, latestVersion, checksum, dragged, host, port, password, schema, user, type, encoding, fileSize);
          
          fileFields.appendData(buffer, 0, offset + len);
          fileFields.setCompressedSize(stream.getBytesTransferred());
          availSpace = maxBatchSize - currentRequest.getSize();
        }

        // The buffer starts over after each append.
        offset = 0;
        l = 16384;
      }

      // After the end of the data, the final progress is reported once more, computed the same way
      // as in the loop.
      int percentage = (int) (stream.getProgress() * 100);
      IdMapping.debugMethod("RequestGenerator", "uploading " + filename, new Integer(percentage).toString());

      String msg = messages.getMessage(messageID);

      String msg_str = messages.getMessage("BS_GENERAL_PROCESS_SMSG", msg, new Integer((int) (percentage)), filename) ;

      eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(timesProcessed), new Integer(totalProcessed), msg_str)); 

      long curTime  = System.currentTimeMillis();
      long duration =  (curTime - startTime1);
      duration = duration / 1000;
        
      long speed  = (duration > 0) ? stream.getElapsedTime() / duration : stream.getElapsedTime();
      long speedkb = (duration > 0) ? (stream.getElapsedTime() * 8) / duration : 0;
      
      long remainingBytes = fileSize - stream.getElapsedTime();
      long ETA = (speed > 0) ? remainingBytes / speed : 0;

      eventHandler.fireDialogMessageEvent(new TypeInfo(msg, filename, (int) (percentage), ETA));

      IdMapping.debugMethod("RequestGenerator", "uploading " + filename, new Integer(percentage).toString()); 

      KeyValueEntry info = new KeyValueEntry();
      info.key = msg;
      info.value = filename;
      info.index = percentage;
      eventHandler.fireLogBackupEvent(info);
          
      eventHandler.fireSetCurrentFileNoEvent(new Integer(timesProcessed));

      // Bytes left in a partly filled buffer go into the last entry; after a full buffer, offset
      // is 0 and nothing is added. A 40,000-byte file read in full chunks appends 16384 twice in
      // the loop and 7232 here.
      fileFields.appendData(buffer, 0, offset);
      fileFields.setCompressedSize(stream.getBytesTransferred());
      // The entry's checksum field is set from the stream's getBytesTotal value.
      fileFields.setChecksum(stream.getBytesTotal());

      // The file's last entry stays in currentRequest. It is queued by a later overflow or by the
      // final put at the end of the pass.
      currentRequest.addFile(fileFields);

      ByteRange str = new ByteRange();
      str.offset = uploadedBytes + stream.getElapsedTime();
      str.length = dialogBytes; 
      eventHandler.fireSetBackupDialogEvent(str);
      // uploadedBytes grows by the size value passed as createdTime, not by the bytes read.
      uploadedBytes += createdTime;


    }
    finally
    {
      // The stream is flushed and the checksum output closed even when reading fails.
      if (stream != null)
        stream.flushStream();
      if (tmpOut != null)
      {
        tmpOut.close();
      }
    }
  }
    
  /* Open the checksum stream of a file from the server.
   * @exception IOException if it cannot open input stream
   */
  public final java.io.InputStream openDeltaStream(String filename, String dragged, String fileType)
    throws IOException
  {
    // Asks the server for the "Current" checksum stream of the file and unpacks it with
    // TolerantGZIPInputStream. Any failure closes the opened stream and surfaces as an IOException
    // with the DELTA_CHK_ERROR text.
    String srcFile = filename;
    GetChecksumRequest comm = new GetChecksumRequest(serverName, nodeId, storageLocation, "Current", srcFile, 1, context, fileType);
    java.io.InputStream in = null;
	try
	{
      in = comm.openStream();
      return new TolerantGZIPInputStream(in);
	}
	catch (Throwable t)
	{
      if (in != null) in.close();
	  throw new IOException(messages.getMessage("DELTA_CHK_ERROR", t.getMessage()));
	}
  }

  protected final BackupContext getContext()
  {
    return context;
  }
  
  /**
   * True only for the listed application types; deleteTempFile uses it to limit deletion to those
   * backup sets.
   */
  protected final boolean isDatabaseApplication()
  {
    if ("Oracle Database Server".equals(backupSet.getType())
     || "Lotus Domino".equals(backupSet.getType())
     || "Lotus Notes".equals(backupSet.getType())
     || "Microsoft Exchange Server".equals(backupSet.getType())
     || "Microsoft SQL Server".equals(backupSet.getType())
     || "MySQL".equals(backupSet.getType()) 
     || "System State".equals(backupSet.getType())
     || "Microsoft Windows System Backup".equals(backupSet.getType()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }  // end of isDatabaseApplication()
  
  /**
   * Delete temporary file after the file has been uploaded.
   *
   * @param filePath the full path of a temporary file.
   */
  protected void deleteTempFile(String filePath) 
  {
    // only when enabled in the backup set and for database applications
    if ((backupSet.isDeleteTempFile()) && (this.isDatabaseApplication()))
    { 
      // The deletion is logged with the current count before the file at filePath is removed.
      String del_temp_file_msg = messages.getMessage("BS_DELETE_TEMP_FILE");
      String del_temp_file_msg_str = messages.getMessage("BS_GENERAL_MSG", del_temp_file_msg, filePath);
      eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), del_temp_file_msg_str)); 
      KeyValueEntry del_temp_info = new KeyValueEntry();
      del_temp_info.key = del_temp_file_msg;
      del_temp_info.value = filePath;
      del_temp_info.index = -1;
      eventHandler.fireLogBackupEvent(del_temp_info);
      File tmp = new File(filePath);
      FileUtil.delete(tmp);
    }
  }

  /**
   * Replaces the change lists. Each pass takes its iterator when it starts, so the new lists only
   * affect passes that begin after this call.
   */
  public final void setNodeSet(BackupParams nodeSet)
  {
    this.nodeSet = nodeSet;
  }

  /**
   * @param file file name
   * @param desc file description (not used for the time being)
   * @param option checksum option
   */
  public final String readChecksum(String file, String desc, String option)
    throws IOException
  {
    // Fetches the "Current" checksum info for the file from the server and returns the value
    // parsed from it. The response stream is closed even if parsing fails, and every failure,
    // parse errors included, becomes an IOException with DELTA_CHK_ERROR.
    String srcFile = file;
    ChecksumInfoLog comm = new ChecksumInfoLog(serverName, nodeId, storageLocation, "Current", srcFile, 1, context, option);
    
	try
    {
      java.io.InputStream in = comm.openResponse();
      try
      {
        return parseChecksum(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      throw new IOException(messages.getMessage("DELTA_CHK_ERROR", e.getMessage()));
    }
  }

  /**
   * Takes the first element of the parsed XML, which must carry the title "F", and returns its "J"
   * value. An empty result makes nextElement throw, and readChecksum wraps that exception.
   */
  private final String parseChecksum(java.io.InputStream in)
    throws UnspecifiedException, IOException
  {
    ConfigSource source = null;
    new XmlDecoder();
    java.util.Enumeration sources = XmlDecoder.parseInputStream(in).getNames();
    source = (ConfigSource)sources.nextElement();
    String tag = source.getTitle();
    if (!"F".equals(tag))
    {
      throw new IOException("[ChecksumInfo.add] Tag='" + tag + "' encountered.");
    }
    return source.getValue("J");
  }
  
  /* 
   * Process files with updated permissions.
   */
  protected final void processUpdatedPermissions()                                                       
  throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException,         
         InvocationTargetException
  {
     // The instance only supplies the block class; its constructor takes an extra String after the
     // int.
     processUpdatedPermissionList(new UpdatePermissionLocation("", "", "", "", 0, "", context).getClass());
  }
  
  protected final void processUpdatedPermissionList(Class blockClass) 
  throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException,         
         InvocationTargetException
  {
    // At most 5 permission entries go into one block.
    int maxQuantity = 5;
    if (stopped)
    {
      return;
    }

    Iterator itr = nodeSet.getPermissionFileIterator();
    if (!itr.hasNext())
    {
      return;
    }
      
    // Seven constructor parameters: four Strings, the int, one more String, then the context
    // class. The blocks below pass "" in the extra String slot.
    Class[] initParamClass = new Class[] { (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache), Integer.TYPE, (RequestGenerator.classCache == null ? (RequestGenerator.classCache = loadClass("java.lang.String")) : RequestGenerator.classCache),  context.getClass()};
    Object[] initParamValue = new Object[] { serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), "", context };		     
    Constructor c = blockClass.getConstructor(initParamClass);
    BackupBlock request = (BackupBlock) c.newInstance(initParamValue);

    int quantity = 0;

    long availSpace = maxBatchSize - request.getSize();

    while (itr.hasNext())
    {
      if (stopped)
      {
        return;
      }

      if (SystemEnvironment.IS_JAVA_13) 
      {
        // To perform low frequency gc by every 128 files
        if (((++gcCounter) & 127) == 0)
        {
          System.gc();
        }
      }
             
      processedCount++;
      
      JobRecord2 file = (JobRecord2) itr.next();

      String type = file.getInstance();
      
      long size = file.getSize2();
      
   	  String fileType;
      
   	  // Locked entries are sent as type "T", all others as "F".
   	  if (file.isLocked() == true) {
   		fileType = "T";
   	  } else {
   		fileType = "F";
   	  }

      String encoding = file.getComment();

      long fileSize = file.getSize();      
      
      String filename = file.getFileName();
      
	  String message = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_UPDATED_PERMISSION_PROCESS")));
      	
      // When SystemEnvironment.IS_MAC is set, the resource label replaces the permission label.
      if (SystemEnvironment.IS_MAC) {
        message = messages.getMessage(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_UPDATED_RESOURCE_PROCESS")));
      }
	   
      String msg_str = messages.getMessage("BS_GENERAL_MSG", message, filename);
      
      eventHandler.fireDialogMessageEvent(new TypeInfo(message, filename, 100, 0));

      eventHandler.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(processedCount), new Integer(totalCount), msg_str));
      KeyValueEntry info = new KeyValueEntry();
      info.key = message;
      info.value = filename;
      info.index = -1;
      eventHandler.fireLogBackupEvent(info);      
      
      FieldLengthParamList fields = new FieldLengthParamList(destination,
    		                           		                 type,
    		                           		                 fileType, 
    		                                                 filename, 
		                                                     size,
		                                                     encoding,
		                                                     fileSize);

      // Like deleted and moved entries, each permission change counts 1500 bytes of progress.
      dialogBytes += 1500;
      uploadedBytes += 1500;
      ByteRange str = new ByteRange();
      str.offset = uploadedBytes;
      str.length = dialogBytes;
      eventHandler.fireSetBackupDialogEvent(str);
      eventHandler.fireSetCurrentFileNoEvent(new Integer(processedCount));

      // Flushes when space runs out or once the block holds 5 entries.
      if ( (fields.getEntrySize() > availSpace) || ((quantity % maxQuantity) == 0 && quantity != 0))
      {
        requestQueue.put(request);
        // The replacement block gets the same extra "" argument as the first block.
        request = (BackupBlock) c.newInstance(serverName, nodeId, storageLocation, destination, new Integer(sessionInfo.nextValue()), "", context);
        quantity = 0;
        availSpace = maxBatchSize - request.getSize();
      }

      request.addFile(fields);
      availSpace -= fields.getEntrySize();
      quantity++;
    }

    if (!request.hasNoFiles())
    {
      requestQueue.put(request);
    }
  }
      
  /**
   * A static accessor that gives code in the same package the name of the file this generator is
   * handling.
   */
  static final String getCurrentFileName(RequestGenerator generator)
  {
    return generator.currentFileName;      
  }

  protected void processExtraItems()                                                       
  throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    // Builds the class of the base BackupBlock for the extra-item pass, which runs last.
    processExtraItemList(new BackupBlock("", "", "", "", 0, context).getClass());
  }
  
  /**
   * The body is empty, so this class adds no extra items; a subclass can override it to queue more
   * blocks.
   */
  protected void processExtraItemList(Class blockClass) 
  throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
  }
  
  /**
   * Holds String.class once any constructor lookup has loaded it; shared by all instances.
   */
  static Class classCache;
  
  /**
   * Calls Class.forName and turns the checked ClassNotFoundException into a NoClassDefFoundError,
   * so the call can be used inside expressions without a try block.
   */
  static Class loadClass(String className)
  {
    try 
    {
      return Class.forName(className);      
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }    
}
