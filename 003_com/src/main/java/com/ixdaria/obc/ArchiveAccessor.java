/*
 * Moves, copies and renames stored backup file versions for a job record, and reports progress
 * through the shared backup event object. Each public job method adds the upload progress listener
 * to the event before it starts and removes it in a finally block, so the listener is detached
 * even when a step throws. Progress is a running byte counter that grows by 1500 per job call and
 * is sent as the offset of a ByteRange.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.io.InputStream;

public class ArchiveAccessor
  extends BackupSetBase
{
  /**
   * One instance is reused for every add and remove, so each removal matches the object that was
   * added.
   */
  private BackupListener listener = new UploadProgressAdapter(this);
  
  public ArchiveAccessor(String hostKsId, String tempDir, String archiveDir, String tempExt, EventHandler eventHandler, BackupSetEvent backupListener)
    throws CorruptedIndexException, OpenIndexException
  {
    super(hostKsId, tempDir, archiveDir, false, null, tempExt, eventHandler, backupListener);
    if (backupListener != null) {
      backupListener.addListener(listener);
    }
  }
  
  public final void onReset()
  {
    if (event != null) {
      event.removeListener(listener);
    }
  }
  
  /**
   * Returns the given totalSize plus the length of each moved file, e.g. 100 passed in with moved
   * files of 200 and 300 bytes gives 600.
   */
  public final long backupFilesWithSize(BackupFile jobRec, String tempDir, boolean dailyJob, long totalSize)
    throws IOException
  {
    event.addListener(listener);
    try
    {
      String src = jobRec.getFileName();
      String dest = jobRec.getComment();
      String dataSourcePath = jobRec.getMessage();
      String name = jobRec.getInstance();
      String type = jobRec.getDatabaseType();
      String size = Long.toString(jobRec.getTotalSize());
      // Null instance and database type become empty strings before they reach renameBackupFile.
      if (name == null) {
        name = "";
      }
      if (type == null) {
        type = "";
      }
      FileList files = listVersions("Current", src, dataSourcePath);
      // For daily jobs every listed version is first copied into tempDir under the same source
      // name, before any version is moved away from src.
      if (dailyJob) {
        for (BackupFile file : (Iterable<BackupFile>) files) {
          copy("Current", src, tempDir, src, file.getTypeName(), file.getBackupJob(), tempDir, null);
        }
      }
      for (BackupFile file : (Iterable<BackupFile>) files)
      {
        moveFile("Current", src, "Current", dest, file.getTypeName(), file.getBackupJob(), tempDir, null);
        totalSize += file.getFile().length();
      }
      // Progress is fired before the rename here, whereas backupFolder renames first.
      bytesTransferred += 1500L;
      ByteRange range = new ByteRange();
      range.offset = bytesTransferred;
      event.fireSetBackupDialogEvent(range);
      
      renameBackupFile(dest, dataSourcePath, tempDir, name, type, size);
    }
    finally
    {
      event.removeListener(listener);
    }
    return totalSize;
  }
  
  /**
   * Does the same daily copy as backupFilesWithSize but moves nothing, then renames under the
   * record's own file name with empty type and size.
   */
  public final void backupFolder(BackupFile jobRec, String tempDir, boolean dailyJob)
    throws IOException
  {
    event.addListener(listener);
    
    String key = jobRec.getFileName();
    String isLog = jobRec.getInstance();
    String value = jobRec.getDatabaseType();
    String dataSourcePath = jobRec.getMessage();
    try
    {
      FileList files = listVersions("Current", key, dataSourcePath);
      if (dailyJob) {
        for (BackupFile file : (Iterable<BackupFile>) files) {
          copy("Current", key, tempDir, key, file.getTypeName(), file.getBackupJob(), tempDir, null);
        }
      }
      renameBackupFile(key, dataSourcePath, tempDir, isLog, "", "");
      
      bytesTransferred += 1500L;
      ByteRange range = new ByteRange();
      range.offset = bytesTransferred;
      event.fireSetBackupDialogEvent(range);
    }
    finally
    {
      event.removeListener(listener);
    }
  }
  
  public final void logFileBackup(BackupFile file, String tempDir, ObcRes res, String toLogMsg)
    throws IOException
  {
    event.addListener(listener);
    try
    {
      // The listener added above is still removed by the finally block on this early return.
      if (file == null) {
        return;
      }
      // "T" is passed to checkFileStatus when the file is type zero, otherwise "F".
      String status = "F";
      if (file.isTypeZero()) {
        status = "T";
      }
      BackupLogEvent logEvent = new BackupLogEvent();
      logEvent.key = toLogMsg;
      logEvent.value = file.getClientPath();
      logEvent.index = 100;
      event.fireLogBackupEvent(logEvent);
      event.fireLogInfoEvent(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", toLogMsg, file.getClientPath()));
      
      checkFileStatus(tempDir, file.getClientPath(), status);
      
      bytesTransferred += 1500L;
      ByteRange range = new ByteRange();
      range.offset = bytesTransferred;
      event.fireSetBackupDialogEvent(range);
    }
    finally
    {
      event.removeListener(listener);
    }
  }
  
  public final InputStream openStream(BackupFile file)
    throws IOException
  {
    InputStream in = file.openInputStream();
    
    return new PassthroughInputStream(in);
  }
  
  public final void updateTimestamp()
  {
    lastReportedBytes = System.currentTimeMillis();
  }
}
