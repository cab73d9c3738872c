/*
 * Builds batched server commands for a backup copy job and hands them to a message queue. Each
 * process method creates a throwaway instance of one command class with empty arguments only to
 * get its Class, then passes that class to a matching inherited routine; processPermissions passes
 * it to onProcessPhase in this class instead. onProcessPhase creates commands of that class by
 * reflection and fills them with one entry per unchanged file. Each command is enqueued when its
 * size budget runs out or it reaches ten entries. A refresh listener is attached to the event only
 * while that loop runs.
 */
package com.ixdaria.backup;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class BackupCopyTask
  extends RequestGenerator
{
  /**
   * Attached to event only while onProcessPhase runs, and removed in its finally block.
   */
  private LogEventListener listener2 = new RefreshListener(this);
  private static ObcRes messages = ObcConfig.getRes();
  private BackupSet backupSet;
  private String accountName;
  private String accountKey;
  private String clientId;
  private String backupSetName2;
  private long totalSize;
  private MessageQueue archiveWriter;
  private RequestOptions options3;
  private BackupSetChangeGenerator fileList2;
  private BackupSetEvent event;
  
  public BackupCopyTask(CopyChangeGenerator fileList, BackupSetEvent event, BackupSet backupSet, String backupSetName, MessageQueue archiveWriter, RequestOptions options, ObcConfig config, String backupJob)
  {
    super(fileList, event, backupSet, backupSetName, archiveWriter, options, config, backupJob);
    
    this.backupSet = backupSet;
    this.fileList2 = fileList;
    // Byte budget per command; each command's own size is subtracted from it before any entries
    // are counted.
    this.totalSize = backupSet.getBufferSize();
    this.event = event;
    this.archiveWriter = archiveWriter;
    this.accountName = config.getConfigStore().getId();
    this.accountKey = config.getConfigStore().getPassword();
    this.clientId = backupSet.getSessionId();
    this.backupSetName2 = backupSetName;
    this.options3 = options;
  }
  
  protected final void processNewFiles()
    throws NoSuchPaddingException, BackupSettingException, IOException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException
  {
    // The instance exists only so getClass can be called; its empty arguments are never sent.
    NewFileLog newFileLog = new NewFileLog("", "", "", "", 0, getJobContext());
    
    Class commandClass = newFileLog.getClass();
    processNewEntries(commandClass);
  }
  
  protected final void processUpdatedFiles()
    throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    UpdatedFileRequest updatedFileRequest = new UpdatedFileRequest("", "", "", "", 0, getJobContext());
    
    Class commandClass = updatedFileRequest.getClass();
    processUpdatedEntries(commandClass);
  }
  
  protected final void processDeletedFiles()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    DeletedFileCdpLog deletedFileLog = new DeletedFileCdpLog("", "", "", "", 0, getJobContext());
    
    Class commandClass = deletedFileLog.getClass();
    processDeletedEntries(commandClass);
  }
  
  protected final void processMovedFiles()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    MovedFileLog2 movedFileLog = new MovedFileLog2("", "", "", "", 0, getJobContext());
    
    Class commandClass = movedFileLog.getClass();
    processMovedEntries(commandClass);
  }
  
  protected final void processPermissions()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    CopyFileRequest copyFileRequest = new CopyFileRequest("", "", "", "", 0, getJobContext());
    
    Class commandClass = copyFileRequest.getClass();
    onProcessPhase(commandClass);
  }
  
  /**
   * Walks the unchanged files, logs each copy, and packs one entry per file into commands of
   * commandClass. That class needs a public constructor taking four Strings, an int and the job
   * context's class.
   */
  protected final void onProcessPhase(Class commandClass)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
  {
    int i = 10;
    String sourceName = "Current";
    String targetName = this.backupSetName2;
    this.event.addListener(this.listener2);
    try
    {
      if (isCancelled()) {
        return;
      }
      // The constructor is looked up by exact parameter types, so its last parameter must be the
      // runtime class of getJobContext().
      Constructor constructor = commandClass.getConstructor(new Class[] { Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.String"), Integer.TYPE, getJobContext().getClass() });
      
      AbstractServerCommand command = (AbstractServerCommand)constructor.newInstance(new Object[] { this.accountName, this.accountKey, this.clientId, this.backupSetName2, new Integer(this.options3.getRequestMode()), getJobContext() });
      
      int batchCount = 0;
      // remaining is the number of bytes the current command can still take.
      long remaining = this.totalSize - command.size();
      Iterator iterator = this.fileList2.getUnchangedFiles();
      while (iterator.hasNext())
      {
        // Cancelling stops at the next entry; entries still in the unsent command are not
        // enqueued, but commands already enqueued stay queued.
        if (isCancelled()) {
          return;
        }
        this.currentCount += 1;
        FileEntry3 fileEntry = (FileEntry3)iterator.next();
        
        String path = fileEntry.getLogString();
        String targetPath = path;
        String owner = fileEntry.getOwner();
        
        String action = messages.getMessage("BS_COPY_FILE_PROCESS");
        String detail = messages.getMessage("BS_GENERAL_COPY", sourceName, path, targetName, targetPath);
        
        LogEvent logEvent = new LogEvent();
        logEvent.message = action;
        logEvent.detail = detail;
        logEvent.level = -1;
        this.event.fireLogBackupEvent(logEvent);
        
        String logMessage = messages.getMessage("BS_GENERAL_MSG", action, detail);
        this.event.fireLogInfoEvent(messages.getMessage("BS_COUNT", new Integer(this.currentCount), new Integer(this.totalCount), logMessage));
        this.event.fireSetCurrentFileNoEvent(new Integer(this.currentCount));
        FieldLengthParamList params = new FieldLengthParamList(this.backupSetName2, sourceName, path, targetName, targetPath, "400");
        // Send the current command and start a new one when it is full or holds 10 entries.
        if ((params.size() > remaining) || ((batchCount % 10 == 0) && (batchCount != 0)))
        {
          // Example: a totalSize of 1000 and a 100-byte command leave 900; after three 300-byte
          // entries remaining is 0, so a fourth entry enqueues this command and starts a new one.
          // The count check fires when batchCount reaches 10, so no command holds more than ten
          // entries.
          this.archiveWriter.enqueue(command);
          command = (AbstractServerCommand)constructor.newInstance(new Object[] { this.accountName, this.accountKey, this.clientId, this.backupSetName2, new Integer(this.options3.getRequestMode()), getJobContext() });
          
          batchCount = 0;
          remaining = this.totalSize - command.size();
        }
        command.addEntry(params);
        remaining -= params.size();
        batchCount++;
        params.clear();
        // The owner's temporary file is deleted only while the task has not been cancelled.
        if (!this.cancelled) {
          deleteTempFile(owner);
        }
      }
      // Sends the last, partly filled command; a command with no entries is not sent.
      if (!command.isEmpty()) {
        this.archiveWriter.enqueue(command);
      }
    }
    finally
    {
      // Detaches listener2 even after an early return or an exception.
      this.event.removeListener(this.listener2);
    }
  }
  
  /**
   * Static accessor that gives code outside the class the task's archiveWriter.
   */
  static final MessageQueue getArchiveWriter(BackupCopyTask task)
  {
    return task.archiveWriter;
  }
}
