/*
 * Turns the new and updated mailbox entries of a backup file list into batched server requests.
 * For each entry, the process methods build a request object by reflection from the log class they
 * are given. Each entry is then queued either as a data-less directory record or as a mail
 * message. A mail message is exported through the MAPI message manager to a temporary file and
 * read in 8192-byte chunks. The chunks are packed into parameter records, and a request is handed
 * to requestWriter whenever the next piece would exceed maxBatchSize. The manager must be set
 * through setMessageBackupManager before any mail is uploaded.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

public class MapiMailBackup extends RequestGenerator
{
  /**
   * Used by uploadMail to export each message and to refresh the MAPI session after a failure, so
   * it must be set before processing starts.
   */
  private MAPIExMessageBackupManager messageManager;

  /**
   * Counts MAPI session failures across uploadMail calls; it is reset to zero only when the retry
   * limit is reached and the error is rethrown.
   */
  private int sessionErrorCount = 0;

  public MapiMailBackup(BackupSetChangeGenerator jobContext, BackupSetEvent dialogEventSink, BackupSet runningBackupSet,
      String backupSourceName, MessageQueue fqueue, BackupOptions options, ObcConfig runningBackupSetConf)
  {
    super(jobContext, dialogEventSink, runningBackupSet, backupSourceName, fqueue, options,
        runningBackupSetConf, "F");
  }

  /**
   * Process newly created mailbox 
   */
  protected final void processNewFiles() throws IllegalAccessException, InstantiationException,
      InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    // The instance exists only so that its runtime class can be handed on; the real requests are
    // built from that class by reflection.
    NewFileLog2 nfl = new NewFileLog2("", "", "", "", 0, this.getJobContext());
    processNewEntries(nfl.getClass());
  }

  /**
   * Process newly created mailbox 
   */
  protected final void processNewEntries(Class cmdClass) throws IllegalAccessException,
      InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    if (cancelled)
    {
      return;
    }

    // With no new entries, no request object is created and nothing is enqueued.
    Iterator it = fileList.newEntryIterator();
    if (!it.hasNext())
    {
      return;
    }
    DialogProgressEvent dPEvent;

    // This parameter list has to match a public six-argument constructor of cmdClass, or
    // getConstructor throws NoSuchMethodException to the caller.
    Class[] cmdC = new Class[]
    { String.class, String.class, String.class, String.class, Integer.TYPE, jobContext.getClass() };

    Object[] fileInfo = new Object[]
    { hostName, hostId, sourcePath, backupSetName, new Integer(options.getOptionValue()), jobContext };

    // currentRequest is the batch shared with uploadDirectory and uploadMail, which add parameters
    // to it and swap it out whenever it fills.
    currentRequest = (AbstractServerCommand) cmdClass.getConstructor(cmdC).newInstance(fileInfo);

    while (it.hasNext())
    {
      if (cancelled)
      {
        return;
      }
      currentCount++;
      // The masked test is true when gcCounter reaches a multiple of 128, for example 128 or 256,
      // so garbage collection is requested once every 128 entries at most.
      if (PlatformFlags.gcEnabled && (++gcCounter & 127) == 0)
      {
        System.gc();
      }

      FileEntry3 newFile = (FileEntry3) it.next();
      String owner = newFile.getOwner();
      String fileName = newFile.getLogString();
      long timestamp = newFile.getModifiedTime();
      long fileSize = newFile.getSize();
      String extType = newFile.getExtType();
      String subType = newFile.getSubType();
      String hash = newFile.getHash();
      String encoding = newFile.getEncoding();
      String status = newFile.getStatus();
      String version = newFile.getVersion();
      String username = newFile.getOwnerName();

      try
      {
        // Entries reporting isCompressed go through queueDirectory with message key "T". All other
        // entries are exported and uploaded as mail with key "F".
        if (newFile.isCompressed())
        {
          queueDirectory(cmdClass, owner, fileName, "BS_NEW_DIR_PROCESS", "T", timestamp, fileSize,
              "", username, 0, currentCount, totalCount);
        }
        else
        {
          queueMail(cmdClass, owner, fileName, "BS_NEW_MAIL_PROCESS", "F", timestamp, fileSize,
              extType, subType, hash, encoding, status, version, "", username, timestamp,
              currentCount, totalCount);
        }
      }
      catch (Exception ex)
      {
        // A failure on one entry is logged with its display path and the loop moves on to the next
        // entry instead of aborting the run.
        String result = resources.formatWithTwoArgs("BS_PROCESS_NEW_MAIL_ERROR",
            MAPINodes.getDisplayPath(fileName), ex.getMessage());
        eventSink.fireLogErrorEvent(result);
      }
      // Incremented after both successful and failed entries, so it counts entries handled rather
      // than entries uploaded.
      this.completedCount++;

      dPEvent = new DialogProgressEvent();
      dPEvent.uploadedBytes = uploadedBytes;
      dPEvent.dialogProgress = dialogProgress;
    }

    // Whatever is left in the final partial batch is flushed here; a cancellation returns earlier
    // and leaves that batch unsent.
    if (!currentRequest.isEmpty())
    {
      requestWriter.enqueue(currentRequest);
    }
  }

  /**
   * Process updated mailbox 
   */
  protected final void processUpdatedFiles() throws IllegalAccessException, InstantiationException,
      InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    UpdatedFileLog2 ufl = new UpdatedFileLog2("", "", "", "", 0, this.getJobContext());
    processUpdatedEntries(ufl.getClass());
  }

  /**
   * Process updated mailbox 
   */
  protected final void processUpdatedEntries(Class cmdClass) throws IllegalAccessException,
      InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    if (cancelled)
    {
      return;
    }

    // Same flow as processNewEntries, but driven by the updated-entry iterator with the update
    // message keys.
    Iterator it = fileList.updatedEntryIterator();
    if (!it.hasNext())
    {
      return;
    }
    DialogProgressEvent dPEvent;

    Class[] cmdC = new Class[]
    { String.class, String.class, String.class, String.class, Integer.TYPE, jobContext.getClass() };

    Object[] fileInfo = new Object[]
    { hostName, hostId, sourcePath, backupSetName, new Integer(options.getOptionValue()), jobContext };
    currentRequest = (AbstractServerCommand) cmdClass.getConstructor(cmdC).newInstance(fileInfo);

    while (it.hasNext())
    {
      if (cancelled)
      {
        return;
      }
      currentCount++;
      if (PlatformFlags.gcEnabled && (++gcCounter & 127) == 0)
      {
        System.gc();
      }

      FileEntry3 newFile = (FileEntry3) it.next();
      String owner = newFile.getOwner();
      String fileName = newFile.getLogString();
      long timestamp = newFile.getModifiedTime();
      long fileSize = newFile.getSize();
      String extType = newFile.getExtType();
      String subType = newFile.getSubType();
      String hash = newFile.getHash();
      String encoding = newFile.getEncoding();
      String status = newFile.getStatus();
      String version = newFile.getVersion();
      String username = newFile.getOwnerName();

      try
      {
        // Updated entries are always sent as mail, with no directory branch.
        queueMail(cmdClass, owner, fileName, "BS_UPDATE_MAIL_PROCESS", "F", timestamp, fileSize,
            extType, subType, hash, encoding, status, version, "", username, timestamp,
            currentCount, totalCount);
      }
      catch (Exception ex)
      {
        String result = resources.formatWithTwoArgs("BS_PROCESS_UPDATE_MAIL_ERROR",
            MAPINodes.getDisplayPath(fileName), ex.getMessage());
        eventSink.fireLogErrorEvent(result);
      }
      this.completedCount++;

      dPEvent = new DialogProgressEvent();
      dPEvent.uploadedBytes = uploadedBytes;
      dPEvent.dialogProgress = dialogProgress;
    }

    if (!currentRequest.isEmpty())
    {
      requestWriter.enqueue(currentRequest);
    }
  }

  /**
   * Process removed mailbox 
   */
  protected final void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException,
      InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    // The instance only supplies the log class handed to processDeletedEntries.
    DeletedFileLog2 dfl = new DeletedFileLog2("", "", "", "", 0, this.getJobContext());
    processDeletedEntries(dfl.getClass());
  }

  /**
   * Process moved mailbox 
   */
  protected final void processMovedFiles() throws ClassNotFoundException, IllegalAccessException,
      InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    // The instance only supplies the log class handed to processMovedEntries.
    MovedFileLog2 cfl = new MovedFileLog2("", "", "", "", 0, this.getJobContext());
    processMovedEntries(cfl.getClass());
  }

  private final void queueDirectory(Class cmdClass, String owner, String fileName,
      String message1Key, String message2Key, long timestamp, long fileSize, String ad,
      String username, long totalSize, int currentCount, int totalCount)
      throws IllegalAccessException, InstantiationException, InterruptedException,
      NoSuchMethodException, InvocationTargetException
  {
    int permission = 0;
    int bks = 0;
    int ut = 0;

    // Forwards with both skip flags set to false.
    uploadDirectory(cmdClass, owner, fileName, message1Key, message2Key, false, false, timestamp,
        fileSize, ad, username, totalSize, currentCount, totalCount);
  }

  /**
   * Convenience method
   */
  private final void queueMail(Class cmdClass, String owner, String fileName, String message1Key,
      String message2Key, long timestamp, long fileSize, String extType, String subType,
      String hash, String encoding, String status, String version, String ad, String username,
      long totalSize, int currentCount, int totalCount) throws Exception
  {
    int permission = 0;
    int bks = 0;
    int ut = 0;

    // Both skip flags are passed as false, so uploadMail always takes its backupSource
    // chunk-source and cipher path when reached through this method.
    uploadMail(cmdClass, owner, fileName, message1Key, message2Key, false, false, timestamp,
        fileSize, extType, subType, hash, encoding, status, version, ad, username, totalSize,
        currentCount, totalCount);
  }

  /**
   * Upload a directory.
   */
  @SuppressWarnings(
  { "unchecked" })
  private final void uploadDirectory(Class cmdClass, String owner, String fileName,
      String message1Key, String message2Key, boolean skipEncryption, boolean skipCompression,
      long timestamp, long fileSize, String ad, String username, long totalSize, int currentCount,
      int totalCount) throws IllegalAccessException, InstantiationException, InterruptedException,
      NoSuchMethodException, InvocationTargetException
  {
    long fileSequence = 1;
    int requestParamCount = 0;
    // Room left in the current batch. For example, with maxBatchSize 1000 and a request already
    // 900 long, only 100 more bytes fit.
    long backupSize = maxBatchSize - currentRequest.getRequestSize();
    int retryCount = 4;

    if (cancelled)
    {
      return;
    }

    int health = 25;

    // The value passed as timestamp is used as the original size, except for message keys "D" and
    // "I", which take the length of the file named by owner.
    long originalSize = timestamp;
    if ("D".equals(message2Key) || "I".equals(message2Key))
    {
      originalSize = new File(owner).length();
    }

    byte[] in = new byte[8192];

    Constructor constructor = cmdClass.getConstructor(String.class, String.class, String.class,
        String.class, Integer.TYPE, jobContext.getClass());

    Object keeper = null;
    int bytesRead = -1;

    // A directory record carries no data: size 0, cipher id "0" and read count -1, so only its
    // header size counts against the batch.
    FieldLengthParamList param = new FieldLengthParamList(fileName, backupSetName, 0L, "0", "400",
        fileSequence, 0L, message2Key, -1, ad, "", username, totalSize);

    String message1 = resources.formatWithArg("BS_GENERAL_MSG_WITH_SYMBOL",
        resources.getString("BS_NEW_DIR_PROCESS"));
    String result1 = resources.formatWithTwoArgs("BS_GENERAL_MSG", message1,
        MAPINodes.getDisplayPath(fileName));
    eventSink.fireLogInfoEvent(resources.formatWithThreeArgs("BS_COUNT", new Integer(currentCount),
        new Integer(totalCount), result1));
    LogEvent xle = new LogEvent();
    xle.message = message1;
    xle.path = MAPINodes.getDisplayPath(fileName);
    xle.percent = -1;
    eventSink.fireLogBackupEvent(xle);

    // move the existing command to queue
    // create the new command for the new file
    if (param.size() > backupSize)
    {
      requestWriter.enqueue(currentRequest);
      currentRequest = (AbstractServerCommand) constructor.newInstance(hostName, hostId,
          sourcePath, backupSetName, new Integer(options.getOptionValue()), jobContext);
      requestParamCount = 0;
      backupSize = maxBatchSize - currentRequest.getRequestSize();
    }

    currentRequest.addParam(param);

    backupSize = backupSize - param.size();
    requestParamCount++;
  }

  /**
   * Upload a mail message.
   */
  @SuppressWarnings(
  { "unchecked" })
  private final void uploadMail(Class cmdClass, String owner, String fileName, String message1Key,
      String message2Key, boolean skipEncryption, boolean skipCompression, long timestamp,
      long fileSize, String extType, String subType, String hash, String encoding, String status,
      String version, String ad, String username, long totalSize, int currentCount, int totalCount)
      throws Exception
  {
    long fileSequence = 1;
    int requestParamCount = 0;
    // Room left in the batch that currentRequest will carry; the read loop lowers it as chunks are
    // appended and resets it when a new request starts.
    long backupSize = maxBatchSize - currentRequest.getRequestSize();
    int retryCount = 4;
    int health = 25;
    FieldLengthParamList param;

    if (cancelled)
    {
      return;
    }

    long originalSize = timestamp;
    if ("D".equals(message2Key) || "I".equals(message2Key))
    {
      originalSize = new File(owner).length();
    }

    byte[] in = new byte[8192];

    Constructor constructor = cmdClass.getConstructor(String.class, String.class, String.class,
        String.class, Integer.TYPE, jobContext.getClass());

    ChunkSource pi = null;
    DataOutputStream dos1 = null;
    FileInputStream fi1 = null;
    File f2 = null;
    int bytesRead = -1;

    try
    {
      // Exported messages are written under the backup destination in a folder named by the
      // session id, and the folder is created on first use.
      File backupFolder = new File(backupSource.getBackupDestination() + File.separator
          + backupSource.getSessionId());
      if (!backupFolder.exists())
      {
        FileUtil.makeDirectoriesRecursive(backupFolder, true);
      }

      // export the message to a temporary file
      String outputPath = null;
      // The message is exported from the parent of fileName into that folder, using the current
      // time in milliseconds as the name argument. The returned path is the temporary file read
      // below and deleted in the finally block.
      outputPath = messageManager.saveToMessage(
          new File(fileName).getParent(), extType, backupFolder.getAbsolutePath(), Long
              .toString(System.currentTimeMillis()));

      f2 = new File(outputPath);
      fi1 = new FileInputStream(f2);
      // The running total drops the value passed as timestamp and adds the real length of the
      // exported file.
      totalBackupSize = totalBackupSize - timestamp + f2.length();

      // The chunk source wraps the export stream and supplies progress, byte counts, compressed
      // size and checksum for the records built below.
      if (skipEncryption)
      {
        pi = new ChecksumInputStream(fi1, f2.length());
      }
      else if (skipCompression)
      {
        pi = new ChecksumInputStream2(fi1, f2.length(), jobContext.isProfileEnabled());
      }
      else
      {
        pi = backupSource.createChunkSource(fi1, f2.length());
      }

      String cypherSetting = "";
      if (skipEncryption)
      {
        cypherSetting = "0";
      }
      else if (skipCompression)
      {
        cypherSetting = "8193";
      }
      else
      {
        cypherSetting = backupSource.getCipherSettings().getCipherId();
      }

      // The first record of the message gets sequence 1. Each later batch of the same message gets
      // a new record with the next sequence number.
      param = new FieldLengthParamList(fileName, backupSetName, fileSize, cypherSetting,
          "400", fileSequence, originalSize, message2Key, bytesRead, ad,
          extType, subType, hash, encoding, status, version, "", username, totalSize);

      int offsetInByte = 0;
      int bytesToRead = 8192;
      int fileBytesRead = 0;

      // Each pass tries to fill the 8192-byte buffer. offsetInByte and bytesToRead carry a partly
      // filled buffer over to the next read.
      while ((fileBytesRead = pi.read(in, offsetInByte, bytesToRead)) != -1)
      {
        // On cancel, progress counters take the bytes read so far. The record being built is never
        // added to a request, and the finally block still removes the temporary file.
        if (cancelled)
        {
          dialogProgress += fileBytesRead;
          uploadedBytes += pi.getBytesRead();
          return;
        }

        // A zero-byte read adds nothing and simply reads again.
        if (fileBytesRead == 0)
        {
          continue;
        }

        // Keyed to fileSequence, so collection is requested only when the message has reached a
        // batch number that is a multiple of 128.
        if (PlatformFlags.gcEnabled && (fileSequence & 127) == 0)
        {
          System.gc();
        }

        // The buffered bytes still fit in the current batch, so they go into the current record.
        if ((offsetInByte + fileBytesRead) < backupSize)
        {
          // A short read is kept and the next read fills the rest of the buffer. For example, a
          // 3000-byte read leaves offsetInByte 3000 and bytesToRead 5192.
          if (fileBytesRead < bytesToRead)
          {
            offsetInByte += fileBytesRead;
            bytesToRead -= fileBytesRead;
            continue;
          }

          // Only a full buffer is appended here, and the remaining room shrinks by that amount.
          param.appendData(in, 0, offsetInByte + fileBytesRead);
          param.setCompressedSize(pi.getCompressedSize());
          backupSize -= offsetInByte + fileBytesRead;
        }
        else
        {
          // The buffered bytes would reach or pass the remaining room, so progress is reported and
          // the current record closes the batch.
          float percentage = pi.getProgress();

          dialogProgress += fileBytesRead;
          int percentageInInt = (int) (percentage * 100);
          String msg1 = resources.getString(message1Key);
          String msg1n2 = MAPINodes.getDisplayPath(fileName, version);
          String result1 = resources.formatWithThreeArgs("BS_GENERAL_PROCESS_SMSG", msg1, new Integer(
              percentageInInt), msg1n2);
          eventSink.fireLogInfoEvent(resources.formatWithThreeArgs("BS_COUNT", new Integer(currentCount),
              new Integer(totalCount), result1));
          LogEvent xle = new LogEvent();
          xle.message = msg1;
          xle.path = msg1n2;
          xle.percent = percentageInInt;
          eventSink.fireLogBackupEvent(xle);

          // Rate is bytes read per whole second, and the ETA divides what remains of totalSize by
          // it. For example, 10,000,000 bytes in 10 s gives 1,000,000 per second, and a totalSize
          // of 25,000,000 gives an ETA of 15 s. The ETA stays 0 within the first second.
          long timeUsedInSec = (System.currentTimeMillis() - startTime) / 1000;
          long rate = 0;
          if (timeUsedInSec > 0)
          {
            rate = pi.getBytesRead() / timeUsedInSec;
          }

          long remainingSize = totalSize - pi.getBytesRead();
          long eta = 0;
          if (rate > 0)
          {
            eta = remainingSize / rate;
          }

          eventSink.fireDialogMessageEvent(new ItemInfo(msg1, msg1n2, percentageInInt, eta));

          DialogProgressEvent dPEvent = new DialogProgressEvent();
          dPEvent.uploadedBytes = uploadedBytes + pi.getBytesRead();
          dPEvent.dialogProgress = dialogProgress;
          eventSink.fireSetBackupDialogEvent(dPEvent);

          // The current record is added and the full request is handed to the writer before a
          // fresh request is built from the same constructor.
          currentRequest.addParam(param);
          requestWriter.enqueue(currentRequest);

          currentRequest = (AbstractServerCommand) constructor.newInstance(hostName, hostId,
              sourcePath, backupSetName, new Integer(options.getOptionValue()), jobContext);
          requestParamCount = 0;
          fileSequence += 1;
          // The bytes that did not fit open the next record under the incremented sequence number.
          param = new FieldLengthParamList(fileName, backupSetName, fileSize, cypherSetting,
              "400", fileSequence, originalSize, message2Key, bytesRead, ad,
              extType, subType, hash, encoding, status, version, "", username, totalSize);
          param.appendData(in, 0, offsetInByte + fileBytesRead);
          param.setCompressedSize(pi.getCompressedSize());

          // The room is recomputed from an empty request and is not reduced by the bytes just
          // placed in the new record.
          backupSize = maxBatchSize - currentRequest.getRequestSize();
        }
        // The buffer is reset only after a full buffer or a batch switch has consumed it.
        offsetInByte = 0;
        bytesToRead = 8192;
      }

      // At end of stream, final progress is reported at the chunk source's last progress value.
      int percentageInInt = (int) (pi.getProgress() * 100);
      String msg1 = resources.getString(message1Key);
      String result1 = resources.formatWithThreeArgs("BS_GENERAL_PROCESS_SMSG", msg1, new Integer(
          percentageInInt), MAPINodes.getDisplayPath(fileName, version));
      eventSink.fireLogInfoEvent(resources.formatWithThreeArgs("BS_COUNT", new Integer(currentCount), new Integer(
          totalCount), result1));

      long timeUsedInSec = (System.currentTimeMillis() - startTime) / 1000;
      long rate = 0;
      if (timeUsedInSec > 0)
      {
        rate = pi.getBytesRead() / timeUsedInSec;
      }
      long remainingSize = totalSize - pi.getBytesRead();
      long eta = 0;
      if (rate > 0)
      {
        eta = remainingSize / rate;
      }

      eventSink.fireDialogMessageEvent(new ItemInfo(msg1, MAPINodes.getDisplayPath(fileName,
          version), percentageInInt, eta));
      
      Log.debugTag(
          "uploading " + MAPINodes.getDisplayPath(fileName, version), new Integer(percentageInInt).toString());

      LogEvent xle = new LogEvent();
      xle.message = msg1;
      xle.path = MAPINodes.getDisplayPath(fileName, version);
      xle.percent = percentageInInt;
      eventSink.fireLogBackupEvent(xle);

      // Adds any partly filled buffer left when the stream ended. For example, a 3000-byte read
      // followed by end of stream appends those 3000 bytes here.
      param.appendData(in, 0, offsetInByte);
      param.setCompressedSize(pi.getCompressedSize());
      // Only the last record of a message gets the checksum, because the chunk source has read the
      // whole stream by this point.
      param.setChecksum(pi.getChecksum());
      currentRequest.addParam(param);
      requestParamCount++;

      DialogProgressEvent dPEvent = new DialogProgressEvent();
      dPEvent.uploadedBytes = uploadedBytes + pi.getBytesRead();
      dPEvent.dialogProgress = dialogProgress;
      eventSink.fireSetBackupDialogEvent(dPEvent);
      // The exported file length is added to uploadedBytes only after the whole message has been
      // packed.
      uploadedBytes += f2.length();
      return;
    }
    catch (MSExMessageExpt ex)
    {
      // A MAPI export error refreshes the session and retries the same message by calling
      // uploadMail again. After three retries the counter is cleared and the error is rethrown as
      // a plain Exception, which the process loops log.
      if (sessionErrorCount < 3)
      {
        Log.debugTag("Request Generator" , "Restart MAPI Session");
        // try to fix the problem by refresh session.  
        messageManager.refreshSession();
        sessionErrorCount = sessionErrorCount + 1;

        uploadMail(cmdClass, owner, fileName, message1Key, message2Key, skipEncryption,
            skipCompression, timestamp, fileSize, extType, subType, hash, encoding, status,
            version, ad, username, totalSize, currentCount, totalCount);
      }
      else
      {
        sessionErrorCount = 0;
        throw new Exception(ex.getMessage());
      }
    }
    finally
    {
      // Streams are closed and the temporary export is deleted on success, on cancel and on error.
      // A retry creates and removes its own export file.
      if (pi != null)
      {
        pi.close();
      }

      if (fi1 != null)
      {
        fi1.close();
      }

      if (dos1 != null)
      {
        dos1.close();
      }

      // remove the temporary message file
      if (f2 != null && FileUtil.exists(f2))
      {
        FileUtil.delete(f2);
      }
    }
  }

  public final void setMessageBackupManager(MAPIExMessageBackupManager msgBackMgr)
  {
    messageManager = msgBackMgr;
  }
}
