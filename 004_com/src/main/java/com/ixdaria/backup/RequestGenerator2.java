/*
 * Turns file-change records for a backup set into server commands and feeds them to an upload
 * queue. Each public entry method, for new, updated, permission-changed, deleted or moved entries,
 * takes the Class of a throwaway instance. It then builds that command class reflectively with the
 * client id, client name, session id, job name, worker index and config. File content goes through
 * sendRequestChunks, which packs 8192-byte blocks into commands until the buffer-size budget is
 * used up. Updated files may instead send a delta against the server's current checksum list, and
 * fall back to a full upload when the delta can't be made or is too large. A shared stopped flag
 * halts work at method entry and between reads, and progress and byte totals go out through the
 * BackupSetEvent sink.
 */
package com.ixdaria.backup;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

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
import java.util.Date;

/**
 * One instance serves one worker: the worker index from workerConfig is written into every command
 * it builds, next to the client and session fields captured in the constructor.
 */
public class RequestGenerator2 implements Runnable {
   /**
    * Registered on eventSink in the constructor, so it hears the events this generator fires.
    */
   private LogEventListener logListener;
   private ObcRes resources;
   private BackupSet backupSetSettings;
   private String clientId;
   private String clientName;
   private String backupPath;
   private String jobName;
   /**
    * Byte budget for one command, taken from the backup set's buffer size; each batching method
    * subtracts the command's own size first and then each entry's size.
    */
   private long availableSpace;
   private MessageQueue uploadQueue;
   private WorkerConfig workerConfig;
   private BackupSetEvent eventSink;
   /**
    * Checked at the start of every generate method and again before each block read in
    * sendRequestChunks, so setting it stops work between blocks rather than mid-block;
    * setStoppedFlag sets it and clearStopFlag resets it.
    */
   private boolean stopped;
   public String stopStatus;
   /**
    * One counter is shared by all generate methods, so System.gc runs on every 128th call across
    * them combined, not per method.
    */
   private int gcCounter;
   private ObcConfig backupContext;
   private ProcessEventListener processListener;
   /**
    * Drives update handling: "F" forces a full upload with a checksum file, "D" is logged as
    * differential and any other non-empty value as incremental; an empty value is replaced by the
    * set's default destination name on the first update.
    */
   private String deltaMode;
   /**
    * Running total of bytes expected for the job, re-sent with fireSetTotalSizeEvent each time
    * checksum or delta files change it.
    */
   private long totalBytes;
   /**
    * Running count of bytes handed to the queue, reported through fireSetTotalUploadSizeEvent.
    */
   private long totalUploaded;
   private long pendingSize;
   private static boolean macOsVersionAtLeast102;
   /**
    * Replaced by a new ChecksumGenerator for each delta attempt; the static accessor
    * getChecksumSession exposes the current one.
    */
   private ChecksumGenerator checksumSession;

   /**
    * Lazily cached Class for java.lang.String used to build constructor signatures; filled on
    * first use through classForName.
    */
   static Class stringClass;

   /**
    * availableSpace starts at the set's buffer size, backupPath holds the set's session id and
    * jobName holds the databaseName argument; all of them go into every command built later.
    */
   public RequestGenerator2(BackupSetEvent backupSetEvent, BackupSet backupSetSettings, String databaseName, MessageQueue uploadQueue, WorkerConfig workerConfig, ObcConfig backupContext, String deltaMode, ObcRes resources) {
      this.logListener = new RequestGeneratorEventListener(this);
      this.totalBytes = 0L;
      this.totalUploaded = 0L;
      this.pendingSize = 0L;
      this.checksumSession = null;
      this.stopped = false;
      this.stopStatus = "BS_STOP_SUCCESS";
      this.processListener = new DbDownloadLogListener(this);
      this.gcCounter = 0;
      this.backupSetSettings = backupSetSettings;
      this.availableSpace = backupSetSettings.getBufferSize();
      this.eventSink = backupSetEvent;
      this.uploadQueue = uploadQueue;
      this.backupContext = backupContext;
      this.clientId = backupContext.getConfigStore().getClientId();
      this.clientName = backupContext.getConfigStore().getClientName();
      this.backupPath = backupSetSettings.getSessionId();
      this.jobName = databaseName;
      this.workerConfig = workerConfig;
      // Hooks the log listener to the sink before any event is fired by this generator.
      eventSink.addListener(logListener);
      this.deltaMode = deltaMode;
      this.resources = resources;
   }

   public final void run() {
   }

   public final String getStopStatus() {
      return stopStatus;
   }

   public final void setStopStatus(String status) {
      stopStatus = status;
   }

   public final void generateNewEntry(String databaseName, FileEntry3 fileEntry) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      // The CdpAddFileRequest instance only supplies its Class; the real commands are created
      // reflectively from that class inside the request builders.
      generateNewEntryRequest(new CdpAddFileRequest("", "", "", "", 0, backupContext).getClass(), databaseName, fileEntry);
   }

   private final void generateNewEntryRequest(Class cls, String databaseName, FileEntry3 fileEntry) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      // The timestamp is taken once per entry so the file request and its checksum request carry
      // the same backup time.
      String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd-HH-mm-ss");
      if (stopped)
         return;
      // Pre-increment then mask with 0x7f: the result is zero on the 128th, 256th and later calls,
      // so a collection is requested on those calls only.
      if (PlatformFlags.gcEnabled && (++gcCounter & 0x7f) == 0)
         System.gc();
      String shortName = fileEntry.getLogString();
      eventSink.fireSetCurrentFilenameEvent(shortName);
      String userName = fileEntry.getOwnerName();
      // Compressed entries are sent as a "T" entry with no data and zero sizes, logged under the
      // new-directory process message.
      if (fileEntry.isCompressed()) {
         generateNewRequest(cls, databaseName, shortName, "BS_NEW_DIR_PROCESS", "T", 0L, 0L, "", fileEntry.getComment(), userName, 0L, currentDate);
      } else {
         // The value from getModifiedTime serves as the upload length, the delta threshold operand
         // and the size passed on, so both locals hold the same number.
         long fileChecksum = fileEntry.getModifiedTime();
         long fileSize = fileEntry.getModifiedTime();
         File tempFile = null;
         try {
            boolean useDeltaBlock = backupSetSettings.isUseDeltaBlock();
            boolean useFileChecksum = backupContext.getSessionInfo().isDeltaBlockEnabled();
            // Strictly greater than deltaMinSize and positive; with a minimum of 1000, a value of
            // 1000 falls to the plain upload here.
            boolean belowThreshold = fileChecksum > backupSetSettings.getDeltaMinSize() && fileChecksum > 0L;
            // A checksum file is only built when the session enables delta blocks, the backup set
            // wants them and the size test passes; any one false means a plain upload.
            boolean isChecksummableFile = useFileChecksum && useDeltaBlock && belowThreshold;
            try {
               if (isChecksummableFile) {
                  // The checksum file is written during the file upload and then sent itself, so
                  // its length is only known after generateFileRequest returns.
                  File checksumFile = backupSetSettings.getChecksumTempFile();
                  try {
                     // Adds the checksum file's current length to the expected total before the
                     // upload starts.
                     totalBytes += checksumFile.length();
                     eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
                     generateFileRequest(cls, databaseName, shortName, "BS_NEW_FILE_PROCESS", isChecksummableFile, checksumFile, "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
                     // Must follow generateFileRequest: that call writes the checksum file and
                     // closes its stream in its finally block, and this request reads the finished
                     // file and its length.
                     generateChecksumRequest(cls, checksumFile.getPath(), shortName, checksumFile.length(), checksumFile.lastModified(), "", currentDate);
                  } finally {
                     // Deleted whether or not the uploads succeed, so a failed run leaves no stale
                     // checksum file behind for the next entry.
                     checksumFile.delete();
                  }
               } else {
                  // This warning is logged for every non-compressed new file while the session has
                  // delta blocks disabled, even if the file would not qualify anyway.
                  if (!useFileChecksum) {
                     String message = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
                     eventSink.fireLogWarnEvent(message);
                     eventSink.fireLogServerWarnEvent(message);
                  }
                  generateNewRequest(cls, databaseName, shortName, "BS_NEW_FILE_PROCESS", "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
               }
            } catch (FileNotFoundException e) {
               // A file deleted after the backup started is only logged and skipped; the exception
               // does not reach the caller, so the remaining entries still run.
               String message = resources.getMessageWithArg("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", shortName);
               eventSink.fireLogInfoEvent(message);
               eventSink.fireLogServerInfoEvent(message);
            }
         } finally {
            if (tempFile != null) {
               Log.debugTag("Request generator", new StringBuffer().append("delete ").append(tempFile.getAbsolutePath()).toString());
               tempFile.delete();
            }
         }
      }
   }

   public final void generateUpdatedEntry(String databaseName, FileEntry3 fileEntry) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      // As with new entries, the CdpUpdatedFileLog instance only provides the Class used for the
      // reflective construction.
      generateUpdatedEntryRequest(new CdpUpdatedFileLog("", "", "", "", 0, backupContext).getClass(), databaseName, fileEntry);
   }

   private final void generateUpdatedEntryRequest(Class cls, String databaseName, FileEntry3 fileEntry) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd-HH-mm-ss");
      if (stopped)
         return;
      if (PlatformFlags.gcEnabled && (++gcCounter & 0x7f) == 0)
         System.gc();
      String shortName = fileEntry.getLogString();
      eventSink.fireSetCurrentFilenameEvent(shortName);
      String userName = fileEntry.getOwnerName();
      // The getModifiedTime value is used as the file length here too; it is the divisor of the
      // delta percentage further down.
      long fileChecksum = fileEntry.getModifiedTime();
      long fileSize = fileEntry.getModifiedTime();
      File tempFile = null;
      try {
         boolean useDeltaBlock = backupSetSettings.isUseDeltaBlock();
         boolean usableChecksum = fileEntry.isPermitted();
         // Unlike new entries this test is inclusive: a value equal to deltaMinSize qualifies, and
         // it must still be above zero.
         boolean belowThreshold = fileChecksum >= backupSetSettings.getDeltaMinSize() && fileChecksum > 0L;
         // A maxDeltaCount of -1 turns the limit off; with a limit of 100, an entry whose
         // getType() is 100 or more counts as exceeded.
         boolean exceedsMaxDelta = fileEntry.getType() >= backupSetSettings.getMaxDeltaCount() && backupSetSettings.getMaxDeltaCount() != -1;
         // A delta is attempted only when the set uses delta blocks, the limit is not reached, the
         // entry is permitted and the size test passes.
         boolean shouldUseDelta = useDeltaBlock && !exceedsMaxDelta && usableChecksum && belowThreshold;
         // Files that pass the size test but cannot use a delta still get a checksum file, so a
         // later update can build a delta against it.
         boolean isChecksummableFile = useDeltaBlock && belowThreshold;
         boolean useFileChecksum = backupContext.getSessionInfo().isDeltaBlockEnabled();
         // The field itself is overwritten, so later updates keep the default destination name
         // without looking it up again.
         if ("".equals(deltaMode))
            deltaMode = backupSetSettings.getDefaultDestinationName();
         try {
            // When the session has delta blocks disabled, both the delta and the checksum file are
            // dropped for this entry and a warning is logged.
            if (isChecksummableFile && !useFileChecksum) {
               String message = resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
               shouldUseDelta = false;
               isChecksummableFile = false;
               eventSink.fireLogWarnEvent(message);
               eventSink.fireLogServerWarnEvent(message);
            } else if (useDeltaBlock && belowThreshold && exceedsMaxDelta) {
               Object[] objectList = new Object[2];
               objectList[0] = shortName;
               objectList[1] = Integer.toString(backupSetSettings.getMaxDeltaCount());
               String message = resources.getMessageWithArgs("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", objectList);
               eventSink.fireLogInfoEvent(message);
               eventSink.fireLogServerInfoEvent(message);
            } else if (useDeltaBlock && belowThreshold && !usableChecksum) {
               Object[] objectList = new Object[1];
               objectList[0] = shortName;
               String message = resources.getMessageWithArgs("BS_DELTA_BLOCK_NO_CHECKSUM", objectList);
               eventSink.fireLogInfoEvent(message);
               eventSink.fireLogServerInfoEvent(message);
            }
            // Every non-delta path returns here, so the code after this block only runs when a
            // delta was chosen.
            if (!shouldUseDelta) {
               if (isChecksummableFile) {
                  File checksumFile = backupSetSettings.getChecksumTempFile();
                  try {
                     totalBytes += checksumFile.length();
                     eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
                     generateFileRequest(cls, databaseName, shortName, "BS_UPDATED_FILE_PROCESS", isChecksummableFile, checksumFile, "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
                     generateChecksumRequest(cls, checksumFile.getPath(), shortName, checksumFile.length(), checksumFile.lastModified(), "", currentDate);
                  } finally {
                     checksumFile.delete();
                  }
                  return;
               } else {
                  generateNewRequest(cls, databaseName, shortName, "BS_UPDATED_FILE_PROCESS", "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
                  return;
               }
            }
            boolean overThreshold = false;
            File checksumFile = backupSetSettings.getChecksumTempFile();
            // Mode "F" skips delta generation and always sends the full file plus a new checksum
            // file.
            if ("F".equals(deltaMode)) {
               try {
                  overThreshold = true;
                  totalBytes += checksumFile.length();
                  eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
                  generateFileRequest(cls, databaseName, shortName, "BS_UPDATED_FILE_PROCESS", overThreshold, checksumFile, "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
                  generateChecksumRequest(cls, checksumFile.getPath(), shortName, checksumFile.length(), checksumFile.lastModified(), "", currentDate);
               } finally {
                  checksumFile.delete();
               }
               return;
            }
            // An empty reason means delta generation succeeded; any failure text put here sends
            // the file down the full-upload path and is logged as its cause.
            String reason = "";
            File deltaFile = backupSetSettings.getDeltaTempFile();
            String checksum = "";
            // A new session per file; its process listener is removed in the finally block so
            // listeners do not pile up across files.
            checksumSession = new ChecksumGenerator();
            checksumSession.addProcessListener(processListener);
            try {
               InputStream checksumStream = null;
               try {
                  // If the checksum info request fails, openChecksumStream is never called, the
                  // stream stays null and delta generation is skipped.
                  checksum = getChecksumInfo(shortName, fileEntry.getDisplayName(), deltaMode);
                  checksumStream = openChecksumStream(shortName, fileEntry.getDisplayName(), deltaMode);
               } catch (Exception e) {
                  // Any failure fetching the server's checksum data is reduced to a "no checksum"
                  // reason instead of ending the entry.
                  reason = resources.getMessageWithArg("BS_DELTA_BLOCK_NO_CHECKSUM", shortName);
               }
               if (checksumStream != null) {
                  String message;
                  if ("D".equals(deltaMode))
                     message = resources.getMessage("DELTA_DIFFERENTIAL");
                  else
                     message = resources.getMessage("DELTA_INCREMENTAL");
                  message = resources.getMessageWith2Args("DELTA_GEN_DELTA_FILE", message, checksum);
                  eventSink.fireLogInfoEvent(message);
                  eventSink.fireLogServerInfoEvent(message);
                  try {
                     File outputFile = checksumFile.getParentFile();
                     // The output directory may not exist yet on the first delta, so it is created
                     // before the FileOutputStream is opened.
                     if (!outputFile.exists())
                        FileUtil.makeDirectoriesRecursive(outputFile, true);
                     int bufferSize = fileEntry.getFlags();
                     DeltaOutputStream deltaOut = new DeltaOutputStream(bufferSize, new DataOutputStream(new FileOutputStream(checksumFile)));
                     // The generator reads the server checksum stream, writes through deltaOut
                     // into checksumFile and works with deltaFile; afterwards deltaFile's length
                     // is taken as the delta size.
                     new DeltaGenerator(deltaOut, checksumSession, databaseName, fileChecksum, shortName, deltaFile, checksumStream).generate();
                  } catch (DeltaException e) {
                     // delta generation stopped: skip the remaining upload steps for this file
                     return;
                  } catch (CorruptDeltaException e) {
                     // A corrupt delta keeps going with a reason set, so the file is uploaded in
                     // full.
                     reason = resources.getMessageWithArg("DS_DELTA_CORRUPT", shortName);
                  } finally {
                     // Closes the stream from openChecksumStream on every path, the DeltaException
                     // return included.
                     checksumStream.close();
                  }
               }
               boolean overDeltaThreshold = false;
               long percent = 0L;
               if ("".equals(reason)) {
                  long deltaSize = deltaFile.length();
                  // Delta size as a whole percentage of the file value, e.g. 2,000,000 × 100 /
                  // 10,000,000 = 20; the divisor is above zero because this path needs the size
                  // test to pass.
                  percent = deltaSize * 100L / fileChecksum;
                  Object[] objectList = new Object[3];
                  objectList[0] = SizeFormatter.format(deltaSize);
                  objectList[1] = SizeFormatter.format(fileChecksum);
                  objectList[2] = Long.toString(percent);
                  String message = resources.getMessageWithArgs("DB_DELTA_GENERATE_SUMMARY", objectList);
                  eventSink.fireLogInfoEvent(message);
                  eventSink.fireLogServerInfoEvent(message);
                  // True when the delta is smaller than the configured ratio: 20 against a ratio
                  // of 50 sends the delta, 60 against 50 sends the full file.
                  overDeltaThreshold = percent < (long)backupSetSettings.getDeltaRatio();
               }
               if (overDeltaThreshold) {
                  // Swaps the full file size in the expected total for the delta and checksum file
                  // sizes, since those are what gets uploaded.
                  totalBytes -= fileEntry.getModifiedTime();
                  totalBytes += deltaFile.length();
                  totalBytes += checksumFile.length();
                  eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
                  try {
                     // The delta file is sent with the delta mode as its file type and the
                     // server's checksum string attached.
                     generateDeltaRequest(cls, deltaFile.getPath(), shortName, deltaFile.length(), fileEntry.getSize(), deltaMode, checksum, fileEntry.getComment(), userName, fileSize, currentDate);
                     // The "DeltaChk" marker makes the checksum file go up as type "CD" instead of
                     // "C".
                     generateChecksumRequest(cls, checksumFile.getPath(), shortName, checksumFile.length(), checksumFile.lastModified(), "DeltaChk", currentDate);
                  } finally {
                     checksumFile.delete();
                  }
               } else {
                  // Without an earlier failure reason, the reason is the ratio overrun, with the
                  // ratio and the measured percentage.
                  if ("".equals(reason)) {
                     Object[] objectList = new Object[3];
                     objectList[0] = shortName;
                     objectList[1] = Integer.toString(backupSetSettings.getDeltaRatio());
                     objectList[2] = Long.toString(percent);
                     reason = resources.getMessageWithArgs("DB_OVER_DELTA_RATIO", objectList);
                  }
                  eventSink.fireLogInfoEvent(reason);
                  eventSink.fireLogServerInfoEvent(reason);
                  try {
                     overThreshold = true;
                     totalBytes += checksumFile.length();
                     eventSink.fireSetTotalSizeEvent(new Long(totalBytes));
                     generateFileRequest(cls, databaseName, shortName, "BS_UPDATED_FILE_PROCESS", overThreshold, checksumFile, "F", fileChecksum, fileEntry.getSize(), "", fileEntry.getComment(), userName, fileSize, currentDate);
                     generateChecksumRequest(cls, checksumFile.getPath(), shortName, checksumFile.length(), checksumFile.lastModified(), "", currentDate);
                  } catch (Exception e) {
                     eventSink.fireLogWarnEvent(e.getMessage());
                     throw e;
                  }
               }
            } finally {
               // Both temporary files are deleted and the listener removed whichever branch ran,
               // including the early return after DeltaException.
               deltaFile.delete();
               checksumFile.delete();
               checksumSession.removeProcessListener(processListener);
            }
         } catch (FileNotFoundException e) {
            // A file removed mid-backup is logged and skipped here as well, not passed up.
            String message = resources.getMessageWithArg("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", shortName);
            eventSink.fireLogInfoEvent(message);
            eventSink.fireLogServerInfoEvent(message);
         }
      } finally {
         if (tempFile != null)
            tempFile.delete();
      }
   }

   public final void generatePermissionUpdate(FileEntry3 fileEntry) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      // The permission command class takes one more String than the other commands, so its request
      // builder uses a seven-argument constructor.
      generatePermissionUpdateRequest(new CdpUpdatePermissionLogEntry("", "", "", "", 0, "", backupContext).getClass(), fileEntry);
   }

   private final void generatePermissionUpdateRequest(Class cls, FileEntry3 fileEntry) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      if (stopped)
         return;
      // Batch limit of 5 entries per command; since each call starts a fresh command with a count
      // of zero, only the size test can queue a command early within one call.
      int maxRecordCount = 5;
      Class[] parameterList = new Class[7];
      // Each slot reuses the cached String class; the first slot fills the cache when it is empty.
      parameterList[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[1] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[2] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[3] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[4] = Integer.TYPE;
      parameterList[5] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      // getConstructor matches parameter types exactly, so the command class needs a public
      // constructor whose last parameter is backupContext's runtime class.
      parameterList[6] = backupContext.getClass();
      Object[] objectList = new Object[7];
      objectList[0] = clientId;
      objectList[1] = clientName;
      objectList[2] = backupPath;
      objectList[3] = jobName;
      objectList[4] = new Integer(workerConfig.getWorkerIndex());
      objectList[5] = "";
      objectList[6] = backupContext;
      Constructor constructor = cls.getConstructor(parameterList);
      AbstractServerCommand command = (AbstractServerCommand)constructor.newInstance(objectList);
      int currentRecordCount = 0;
      // Space left for entries after the command's own size is taken from the buffer-size budget.
      long availableSpace = this.availableSpace - command.getCommandSize();
      if (stopped)
         return;
      if (PlatformFlags.gcEnabled && (++gcCounter & 0x7f) == 0)
         System.gc();
      String comment = fileEntry.getComment();
      long originalChecksum = fileEntry.getSize();
      String compressionMode;
      if (fileEntry.isCompressed())
         compressionMode = "T";
      else
         compressionMode = "F";
      String userName = fileEntry.getOwnerName();
      long fileSize = fileEntry.getCount();
      String shortName = fileEntry.getLogString();
      String shortenedProcessName = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_UPDATED_PERMISSION_PROCESS"));
      // On macOS the resource-update message replaces the permission-update message; the request
      // itself does not change.
      if (PlatformFlags.isMacOs)
         shortenedProcessName = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_UPDATED_RESOURCE_PROCESS"));
      String message = resources.getMessageWith2Args("BS_GENERAL_MSG", shortenedProcessName, shortName);
      eventSink.fireLogInfoEvent(message);
      eventSink.fireDialogMessageEvent(new ItemInfo(shortenedProcessName, shortName, 100, 0L));
      FieldLengthParamList requestParameters = new FieldLengthParamList(jobName, comment, compressionMode, shortName, originalChecksum, userName, fileSize);
      // Reports the upload total again after adding pendingSize.
      totalUploaded += pendingSize;
      eventSink.fireSetTotalUploadSizeEvent(new Long(totalUploaded));
      // If this entry's size exceeds the space left, the current command is queued and a fresh one
      // with a full budget takes the entry.
      if (requestParameters.getEntrySize() > availableSpace || currentRecordCount % maxRecordCount == 0 && currentRecordCount != 0) {
         uploadQueue.enqueue(command);
         objectList = new Object[7];
         objectList[0] = clientId;
         objectList[1] = clientName;
         objectList[2] = backupPath;
         objectList[3] = jobName;
         objectList[4] = new Integer(workerConfig.getWorkerIndex());
         objectList[5] = "";
         objectList[6] = backupContext;
         command = (AbstractServerCommand)constructor.newInstance(objectList);
         currentRecordCount = 0;
         availableSpace = this.availableSpace - command.getCommandSize();
      }
      command.addEntry(requestParameters);
      availableSpace -= requestParameters.getEntrySize();
      currentRecordCount++;
      // A command that reports itself as not buffered is queued here right away.
      if (!command.isBuffered())
         uploadQueue.enqueue(command);
   }

   public final void generateDeleteEntry(FileEntry3 fileEntry) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      generateDeleteRequest(new CdpDeletedFileLog("", "", "", "", 0, backupContext).getClass(), fileEntry);
   }

   private final void generateDeleteRequest(Class cls, FileEntry3 fileEntry) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      if (stopped)
         return;
      // Delete commands batch up to 25 entries, under the same per-call rules as the permission
      // request.
      int maxRecordCount = 25;
      Constructor constructor = cls.getConstructor(Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Integer.TYPE, backupContext.getClass());
      Object[] objectList = new Object[6];
      objectList[0] = clientId;
      objectList[1] = clientName;
      objectList[2] = backupPath;
      objectList[3] = jobName;
      objectList[4] = new Integer(workerConfig.getWorkerIndex());
      objectList[5] = backupContext;
      AbstractServerCommand command = (AbstractServerCommand)constructor.newInstance(objectList);
      int currentRecordCount = 0;
      long availableSpace = this.availableSpace - command.getCommandSize();
      if (stopped)
         return;
      if (PlatformFlags.gcEnabled && (++gcCounter & 0x7f) == 0)
         System.gc();
      // For deletions the name comes from getOwner(), not getLogString() as for new and updated
      // files.
      String shortName = fileEntry.getOwner();
      String fileType = "F";
      eventSink.fireSetCurrentFilenameEvent(shortName);
      String shortenedProcessName = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_DELETED_FILE_PROCESS"));
      // A compressed entry is logged as a deleted directory and sent with type "T"; anything else
      // is sent as "F".
      if (fileEntry.isCompressed()) {
         fileType = "T";
         shortenedProcessName = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_DELETED_DIRECTORY_PROCESS"));
      }
      String message = resources.getMessageWith2Args("BS_GENERAL_MSG", shortenedProcessName, shortName);
      eventSink.fireLogInfoEvent(message);
      eventSink.fireDialogMessageEvent(new ItemInfo(shortenedProcessName, shortName, 100, 0L));
      LogEvent logEvent = new LogEvent();
      logEvent.message = shortenedProcessName;
      logEvent.detail = shortName;
      logEvent.level = 100;
      eventSink.fireLogBackupEvent(logEvent);
      // The entry carries the name, job name, a zero size, "400" and the file type.
      FieldLengthParamList requestParameters = new FieldLengthParamList(shortName, jobName, 0L, "400", fileType);
      totalUploaded += pendingSize;
      eventSink.fireSetTotalUploadSizeEvent(new Long(totalUploaded));
      if (requestParameters.getEntrySize() > availableSpace || currentRecordCount % maxRecordCount == 0 && currentRecordCount != 0) {
         uploadQueue.enqueue(command);
         objectList = new Object[6];
         objectList[0] = clientId;
         objectList[1] = clientName;
         objectList[2] = backupPath;
         objectList[3] = jobName;
         objectList[4] = new Integer(workerConfig.getWorkerIndex());
         objectList[5] = backupContext;
         command = (AbstractServerCommand)constructor.newInstance(objectList);
         currentRecordCount = 0;
         availableSpace = this.availableSpace - command.getCommandSize();
      }
      command.addEntry(requestParameters);
      availableSpace -= requestParameters.getEntrySize();
      currentRecordCount++;
      if (!command.isBuffered())
         uploadQueue.enqueue(command);
   }

   protected final void generateMoveEntry(String databaseName, FileEntry3 fileEntry) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      generateMoveRequest(new MovedFileSpec("", "", "", "", 0, backupContext).getClass(), databaseName, fileEntry);
   }

   protected final void generateMoveRequest(Class cls, String databaseName, FileEntry3 fileEntry) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
      // Move commands batch up to 10 entries; the limit is set before the stop check but is only
      // used after it.
      int maxRecordCount = 10;
      if (stopped)
         return;
      Constructor constructor = cls.getConstructor(Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Integer.TYPE, backupContext.getClass());
      AbstractServerCommand command = (AbstractServerCommand)constructor.newInstance(clientId, clientName, backupPath, jobName, new Integer(workerConfig.getWorkerIndex()), backupContext);
      int currentRecordCount = 0;
      long availableSpace = this.availableSpace - command.getCommandSize();
      if (stopped)
         return;
      if (PlatformFlags.gcEnabled && (++gcCounter & 0x7f) == 0)
         System.gc();
      String newFileName = fileEntry.getOwner();
      String comment = fileEntry.getComment();
      String userName = fileEntry.getOwnerName();
      long fileSize = fileEntry.getCount();
      String shortenedProcessName = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_MOVED_FILE_PROCESS"));
      // The message reads "<databaseName> -> <newFileName>", so databaseName is the old path and
      // getOwner() the new one.
      String message = resources.getMessageWith2Args("BS_GENERAL_MSG", shortenedProcessName, new StringBuffer().append(databaseName).append(" -> ").append(newFileName).toString());
      eventSink.fireLogInfoEvent(message);
      eventSink.fireDialogMessageEvent(new ItemInfo(shortenedProcessName, new StringBuffer().append(databaseName).append(" -> ").append(newFileName).toString(), 100, 0L));
      LogEvent logEvent = new LogEvent();
      logEvent.message = shortenedProcessName;
      logEvent.detail = new StringBuffer().append(databaseName).append(" -> ").append(newFileName).toString();
      logEvent.level = 100;
      eventSink.fireLogBackupEvent(logEvent);
      eventSink.fireSetCurrentFilenameEvent(newFileName);
      long checksum = fileEntry.getSize();
      // The entry records both old and new paths with the size, comment, owner and count, under
      // the same "400" value as deletions.
      FieldLengthParamList requestParameters = new FieldLengthParamList(jobName, databaseName, newFileName, checksum, "400", comment, userName, fileSize);
      totalUploaded += pendingSize;
      eventSink.fireSetTotalUploadSizeEvent(new Long(totalUploaded));
      if (requestParameters.getEntrySize() > availableSpace || currentRecordCount % maxRecordCount == 0 && currentRecordCount != 0) {
         uploadQueue.enqueue(command);
         command = (AbstractServerCommand)constructor.newInstance(clientId, clientName, backupPath, jobName, new Integer(workerConfig.getWorkerIndex()), backupContext);
         currentRecordCount = 0;
         availableSpace = this.availableSpace - command.getCommandSize();
      }
      command.addEntry(requestParameters);
      availableSpace -= requestParameters.getEntrySize();
      currentRecordCount++;
      if (!command.isBuffered())
         uploadQueue.enqueue(command);
   }

   /**
    * The path argument is the file that is read; callers pass the checksum file's path, length and
    * modification time, and the length also goes in as the total size.
    */
   private final void generateChecksumRequest(Class cls, String databaseName, String shortName, long originalChecksum, long checksum, String checksumFileEntry, String currentDate) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      boolean isDelta = false;
      boolean isIncremental = false;
      boolean generateDiff = true;
      // Both branches read through ChecksumInputStream2, which makes sendRequestChunks use flags
      // "8193"; only the type differs, "CD" after a delta and "C" otherwise.
      if ("DeltaChk".equals(checksumFileEntry))
         sendRequestChunks(cls, databaseName, shortName, "BS_CHECKSUM_FILE_PROCESS", false, null, "CD", false, true, originalChecksum, checksum, "", "", "", originalChecksum, currentDate);
      else
         sendRequestChunks(cls, databaseName, shortName, "BS_CHECKSUM_FILE_PROCESS", false, null, "C", false, true, originalChecksum, checksum, "", "", "", originalChecksum, currentDate);
   }

   private final void generateDeltaRequest(Class cls, String databaseName, String shortName, long fullFileChecksum, long originalChecksum, String deltaMode, String deltaFileChecksum, String comment, String userName, long fileSize, String currentDate) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      boolean writeToFile = false;
      boolean useChecksumStream = false;
      boolean generateDiff = false;
      // With both stream flags off and no checksum file, the delta file is read through
      // backupSetSettings.openSource and sent with the delta mode as its type.
      sendRequestChunks(cls, databaseName, shortName, "BS_DELTA_FILE_PROCESS", writeToFile, null, deltaMode, useChecksumStream, generateDiff, fullFileChecksum, originalChecksum, deltaFileChecksum, comment, userName, fileSize, currentDate);
   }

   private final void generateNewRequest(Class cls, String databaseName, String shortName, String processKey, String fileType, long length, long lastModified, String checksum, String comment, String userName, long fileSize, String currentDate) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      boolean isNewFile = false;
      boolean doCompress = false;
      boolean overwriteEntryComment = false;
      // A plain upload: no checksum file is written and the content comes from
      // backupSetSettings.openSource.
      sendRequestChunks(cls, databaseName, shortName, processKey, isNewFile, null, fileType, doCompress, overwriteEntryComment, length, lastModified, checksum, comment, userName, fileSize, currentDate);
   }

   private final void generateFileRequest(Class cls, String databaseName, String shortName, String processKey, boolean writeChecksumFile, File checksumFile, String fileType, long length, long lastModified, String checksum, String comment, String userName, long fileSize, String currentDate) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      boolean doCompress = false;
      boolean overwrite = false;
      // When writeChecksumFile is true, the given checksumFile is created and filled while the
      // source is read.
      sendRequestChunks(cls, databaseName, shortName, processKey, writeChecksumFile, checksumFile, fileType, doCompress, overwrite, length, lastModified, checksum, comment, userName, fileSize, currentDate);
   }

   /**
    * Sends one entry as a chain of commands: each command holds a numbered parameter list
    * (totalBlocks, starting at 1) filled with 8192-byte blocks until the space budget is used up,
    * then the next command continues the count.
    */
   private final void sendRequestChunks(Class cls, String sourcePath, String displayName, String processKey, boolean writeChecksumFile, File checksumFile, String fileType, boolean useChecksumStream, boolean useChecksumStream2, long length, long lastModified, String checksum, String comment, String ownerName, long totalSize, String backupTime) throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException {
      if (stopped)
         return;
      long blockNumber = 0L;
      long totalBlocks = 1L;
      long fullFileSize;

      // For delta types "D" and "I" the full size is the on-disk length of the file at sourcePath;
      // for other types the length argument is used.
      if ("D".equals(fileType) || "I".equals(fileType))
         fullFileSize = new File(sourcePath).length();
      else
         fullFileSize = length;

      // Reads go into this one buffer; a short read is topped up by the next reads before the
      // buffer is added.
      int blockSize = 8192;
      byte[] b = new byte[blockSize];

      Class[] parameterList = new Class[6];
      parameterList[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[1] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[2] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[3] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
      parameterList[4] = Integer.TYPE;
      parameterList[5] = backupContext.getClass();
      Object[] objectList = new Object[6];
      objectList[0] = clientId;
      objectList[1] = clientName;
      objectList[2] = backupPath;
      objectList[3] = jobName;
      objectList[4] = new Integer(workerConfig.getWorkerIndex());
      objectList[5] = backupContext;
      Constructor constructor = cls.getConstructor(parameterList);
      // The first command is built before any reading, so "T" entries and empty sources still
      // produce exactly one queued command.
      AbstractServerCommand command = (AbstractServerCommand)constructor.newInstance(objectList);
      ChunkSource chunkSource = null;
      DataOutputStream out = null;

      try {
         long startTime = System.currentTimeMillis();
         int diffVersion = -1;

         // Directory-style "T" entries get one data-free entry and are queued at once; the finally
         // block still runs but has nothing open to close.
         if ("T".equals(fileType)) {
            FieldLengthParamList fileEntry = new FieldLengthParamList(displayName, jobName, 0L, "0", "400", totalBlocks, 0L, fileType, diffVersion, checksum, comment, ownerName, 0L);
            String gms = resources.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage(processKey));
            String message = resources.getMessageWith2Args("BS_GENERAL_MSG", gms, displayName);
            eventSink.fireLogInfoEvent(message);
            eventSink.fireDialogMessageEvent(new ItemInfo(gms, displayName, 100, 0L));
            command.addEntry(fileEntry);
            uploadQueue.enqueue(command);
            return;
         } else if (writeChecksumFile) {
            DeltaOutputStream deltaOut = new DeltaOutputStream(backupSetSettings.getDeltaBlockSize());
            // The delta block count for this length is put into the entry in place of the default
            // -1.
            diffVersion = deltaOut.getBlockCount(length);
            File parentFile = checksumFile.getParentFile();
            // getParentFile may return null for a bare file name, hence the null check before
            // creating directories.
            if (parentFile != null && !parentFile.exists())
               FileUtil.makeDirectoriesRecursive(parentFile, true);
            out = new DataOutputStream(new FileOutputStream(checksumFile));
            // With writeChecksumFile set, the checksum output stream is only handed to the source
            // in the openChecksumSource branch; the two checksum-stream branches leave it unused
            // until it is closed.
            if (useChecksumStream)
               chunkSource = new ChecksumInputStream(sourcePath, length, backupContext.isProfileEnabled());
            else if (useChecksumStream2)
               chunkSource = new ChecksumInputStream2(sourcePath, length, backupContext.isProfileEnabled());
            else
               chunkSource = backupSetSettings.openChecksumSource(sourcePath, length, out, diffVersion);
         } else if (useChecksumStream) {
            chunkSource = new ChecksumInputStream(sourcePath, length, backupContext.isProfileEnabled());
         } else if (useChecksumStream2) {
            chunkSource = new ChecksumInputStream2(sourcePath, length, backupContext.isProfileEnabled());
         } else {
            chunkSource = backupSetSettings.openSource(sourcePath, length);
         }

         String flags;
         // The two checksum-input kinds use fixed codes; all other content takes the type code of
         // the backup set's encoding setting.
         if (useChecksumStream)
            flags = "0";
         else if (useChecksumStream2)
            flags = "8193";
         else
            flags = backupSetSettings.getEncodingSetting().getTypeCode();

         FieldLengthParamList requestParameters = new FieldLengthParamList(displayName, jobName, lastModified, flags, "400", totalBlocks, fullFileSize, fileType, diffVersion, checksum, comment, ownerName, totalSize);
         requestParameters.setBackupTime(backupTime);
         // Space for data in the current command: the buffer-size budget minus the command's own
         // size.
         long remainingSpace = availableSpace - command.getCommandSize();
         int offset = 0;
         int blockLimit = blockSize;

         // fill the buffer completely before adding it; start a new command when the current one is full
         int inputBlockSize;
         // read returns the bytes placed at b[offset], at most blockLimit, or -1 at end of input;
         // a return of 0 leaves offset and blockLimit as they are.
         while ((inputBlockSize = chunkSource.read(b, offset, blockLimit)) != -1) {
            if (stopped)
               return;

            if (inputBlockSize != 0) {
               if (PlatformFlags.gcEnabled) {
                  // Collection is requested on each non-empty read made while the command counter
                  // totalBlocks is a multiple of 128.
                  if ((totalBlocks & 127L) == 0L)
                     System.gc();
               }

               // Example with 20,000 bytes of space: the first two full 8192-byte buffers fit
               // (20,000 to 11,808 to 3,616), the third does not and goes to a new command
               // numbered 2.
               if (offset + inputBlockSize < remainingSpace) {
                  // A short read that still fits only moves offset forward and shrinks blockLimit;
                  // continue skips the reset below so the buffer keeps filling.
                  if (inputBlockSize < blockLimit) {
                     offset += inputBlockSize;
                     blockLimit -= inputBlockSize;
                     continue;
                  }

                  // A full buffer is copied into the current entry together with the source's
                  // checksum for that block.
                  requestParameters.appendData(b, 0, offset + inputBlockSize);
                  requestParameters.setBlockChecksum(chunkSource.getBlockChecksum());
                  remainingSpace -= (offset + inputBlockSize);
               } else {
                  // The buffered data no longer fits, so progress is reported and the current
                  // command is closed off before a new one takes the data.
                  int percent = (int) (chunkSource.getProgress() * 100F);
                  long elapsedTime = (System.currentTimeMillis() - startTime) / 1000L;
                  // Bytes per second over whole seconds, zero in the first second; e.g. 4,000,000
                  // bytes in 4 s is 1,000,000/s and, with a total of 10,000,000, an ETA of 6 s.
                  long speed = elapsedTime > 0L ? chunkSource.getBytesRead() / elapsedTime : 0L;
                  long remainingBytes = totalSize - chunkSource.getBytesRead();
                  long eta = speed > 0L ? remainingBytes / speed : 0L;

                  String gms = resources.getMessage(processKey);
                  Log.debugTag(new StringBuffer().append("uploading ").append(displayName).toString(),
                        new Integer(percent).toString());
                  String message = resources.getMessageWith3Args("BS_GENERAL_PROCESS_SMSG", gms,
                        new Integer(percent), displayName);
                  eventSink.fireLogInfoEvent(message);
                  eventSink.fireDialogMessageEvent(new ItemInfo(gms, displayName, percent, eta));
                  LogEvent logEvent = new LogEvent();
                  logEvent.message = gms;
                  logEvent.detail = displayName;
                  logEvent.level = percent;
                  eventSink.fireLogBackupEvent(logEvent);

                  // blockNumber holds the byte count already added to totalUploaded, so only bytes
                  // read since the last flush are added: 3,000,000 then 5,000,000 adds 2,000,000.
                  totalUploaded += chunkSource.getBytesRead() - blockNumber;
                  blockNumber = chunkSource.getBytesRead();
                  eventSink.fireSetTotalUploadSizeEvent(new Long(totalUploaded));

                  // The filled entry is added and the command queued before a new command is built
                  // from the same constructor.
                  command.addEntry(requestParameters);
                  uploadQueue.enqueue(command);

                  objectList = new Object[6];
                  objectList[0] = clientId;
                  objectList[1] = clientName;
                  objectList[2] = backupPath;
                  objectList[3] = jobName;
                  objectList[4] = new Integer(workerConfig.getWorkerIndex());
                  objectList[5] = backupContext;
                  command = (AbstractServerCommand) constructor.newInstance(objectList);
                  // The next entry carries the following command number, so the server can order
                  // the pieces of one file.
                  totalBlocks++;
                  requestParameters = new FieldLengthParamList(displayName, jobName, lastModified, flags, "400", totalBlocks, fullFileSize, fileType, diffVersion, checksum, comment, ownerName, totalSize);
                  requestParameters.setBackupTime(backupTime);
                  // The buffer that did not fit opens the new entry, so no bytes are lost at a
                  // command boundary.
                  requestParameters.appendData(b, 0, offset + inputBlockSize);
                  requestParameters.setBlockChecksum(chunkSource.getBlockChecksum());
                  remainingSpace = availableSpace - command.getCommandSize();
               }

               // Resets after every non-empty read that reached a decision, so the next read fills
               // the buffer from its start.
               offset = 0;
               blockLimit = blockSize;
            }
         }

         // After end of input the final progress is reported; for a source that reached its end
         // this should be the last value shown for the file.
         int percent = (int) (chunkSource.getProgress() * 100F);
         Log.debugTag(new StringBuffer().append("uploading ").append(displayName).toString(),
               Integer.toString(percent));

         String gms = resources.getMessage(processKey);
         String message = resources.getMessageWith3Args("BS_GENERAL_PROCESS_SMSG", gms, new Integer(percent),
               displayName);
         eventSink.fireLogInfoEvent(message);

         Log.debugTag(new StringBuffer().append("uploading ").append(displayName).toString(),
               Integer.toString(percent));

         long elapsedTime = (System.currentTimeMillis() - startTime) / 1000L;
         long speed = elapsedTime > 0L ? chunkSource.getBytesRead() / elapsedTime : 0L;
         long remainingBytes = totalSize - chunkSource.getBytesRead();
         long eta = speed > 0L ? remainingBytes / speed : 0L;

         eventSink.fireDialogMessageEvent(new ItemInfo(gms, displayName, percent, eta));
         LogEvent logEvent = new LogEvent();
         logEvent.message = gms;
         logEvent.detail = displayName;
         logEvent.level = percent;
         eventSink.fireLogBackupEvent(logEvent);

         // Adds the partial buffer left at end of input; offset is 0 when the input ended on a
         // buffer boundary.
         requestParameters.appendData(b, 0, offset);
         requestParameters.setBlockChecksum(chunkSource.getBlockChecksum());
         // Only the last entry of a file carries the whole-file checksum.
         requestParameters.setFileChecksum(chunkSource.getFileChecksum());
         command.addEntry(requestParameters);

         // The last command is queued even when it holds no data, so every file ends with an entry
         // carrying the file checksum.
         uploadQueue.enqueue(command);

         // Counts the bytes read since the last flush, in the same way as inside the loop.
         totalUploaded += chunkSource.getBytesRead() - blockNumber;
         chunkSource.getBytesRead();
         eventSink.fireSetTotalUploadSizeEvent(new Long(totalUploaded));
      }

      finally {
         // Source and checksum output are closed on every exit path, the stop returns inside the
         // loop included.
         if (chunkSource != null)
            chunkSource.close();

         if (out != null)
            out.close();
      }
   }

   /**
    * The returned stream belongs to the caller and must be closed; generateUpdatedEntryRequest
    * does so in its finally block.
    */
   private final InputStream openChecksumStream(String fileName, String displayName, String mode) throws IOException {
      CurrentChecksumRequest checksumFile = new CurrentChecksumRequest(clientId, clientName, backupPath, "Current", fileName, 1, backupContext, mode);

      try {
         // The server response for the current checksum list is read through a gzip stream
         // wrapper.
         return new TolerantGzipInputStream(checksumFile.execute());
      } catch (Exception e) {
         // Any failure, whether request or stream setup, becomes an IOException with the localized
         // DELTA_CHK_ERROR text.
         throw new IOException(resources.getMessageWithArg("DELTA_CHK_ERROR", e.getMessage()));
      }
   }

   /**
    * Fetches the server's checksum info for the file in the given mode and returns the checksum
    * string that the delta request carries.
    */
   private final String getChecksumInfo(String fileName, String displayName, String mode) throws IOException {
      GetChecksumInfoRequest request = new GetChecksumInfoRequest(clientId, clientName, backupPath, "Current", fileName, 1, backupContext, mode);

      try {
         InputStream is = request.execute();

         try {
            // The response stream is closed in the inner finally whether parsing succeeds or
            // fails.
            return parseChecksum(is);
         } finally {
            is.close();
         }
      } catch (Exception e) {
         // Any failure, parse errors included, is wrapped in the same localized IOException as
         // openChecksumStream.
         throw new IOException(resources.getMessageWithArg("DELTA_CHK_ERROR", e.getMessage()));
      }
   }

   private final String parseChecksum(InputStream inputStream) throws GeneralBackupException, IOException {
      new XmlDecoderHelper();
      // Only the first decoded element is read; any further elements are ignored.
      ChecksumEntry checksumEntry = (ChecksumEntry)XmlDecoderHelper.parse(inputStream).elements().nextElement();
      String tag = checksumEntry.getTag();

      // Any first element whose tag is not "F" is refused with an IOException naming the tag.
      if (!"F".equals(tag))
         throw new IOException(new StringBuffer().append("[ChecksumInfo.add] Tag='").append(tag).append("' encountered.").toString());

      String checksum = checksumEntry.getAttribute("J");
      String deltaChecksum = checksumEntry.getAttribute("CDPJ");

      // Attribute "CDPJ" wins when present and non-empty; otherwise attribute "J" is returned,
      // which may be null.
      return (deltaChecksum == null || "".equals(deltaChecksum))
            ? checksum
            : deltaChecksum;
   }

   /**
    * Lets a generator that was stopped take new entries again; until it is called every generate
    * method returns at once.
    */
   public final void clearStopFlag() {
      stopped = false;
   }

   /**
    * Changes the job name put into every command built after this call.
    */
   public final void setDestination(String x) {
      jobName = x;
   }

   /**
    * Switching sets also resets the per-command budget and the delta mode from the new set, so a
    * mode chosen for the previous set does not carry over.
    */
   public final void setBackupSetSettings(BackupSet x) {
      backupSetSettings = x;
      availableSpace = backupSetSettings.getBufferSize();
      deltaMode = backupSetSettings.getDefaultDestinationName();
   }

   /**
    * Sets the stop flag on the given instance and returns the value just set; the instance's
    * generate methods stop at their next check.
    */
   static final boolean setStoppedFlag(RequestGenerator2 x, boolean stopped) {
      x.stopped = stopped;
      return stopped;
   }

   /**
    * Static accessors give code holding an instance access to its private queue, checksum session,
    * event sink and resources.
    */
   static final MessageQueue getUploadQueue(RequestGenerator2 x) {
      return x.uploadQueue;
   }

   static final ChecksumGenerator getChecksumSession(RequestGenerator2 x) {
      return x.checksumSession;
   }

   static final BackupSetEvent getEventSink(RequestGenerator2 x) {
      return x.eventSink;
   }

   static final ObcRes getResources(RequestGenerator2 x) {
      return x.resources;
   }

   static {
      // os.version is compared as text, so "10.10" sorts below "10.2"; the pattern catches
      // two-digit minors: "10.15.7" gives true, "10.1.5" matches neither test and gives false.
      RequestGenerator2.macOsVersionAtLeast102 = PlatformFlags.isMacOs && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));
   }

   /**
    * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers building
    * constructor signatures need not declare it.
    */
   static final Class classForName(String x) {
      try {
         return Class.forName(x);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
