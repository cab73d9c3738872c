/*
 * Backs up one new entry to a backup destination and then stores its checksum file. Entries that
 * are file-system objects or directories are uploaded as objects and end the task at once. Other
 * files are either turned into a generated checksum only or uploaded in full. The checksum file is
 * then uploaded, reset and aligned to the backup job, and finally deleted locally. State inherited
 * from NewFileTask (the current entry, the set configuration, events, upload handler, statistics
 * and stop flag) is read and updated throughout.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.StatusInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;

public class SeedBackupTask
  extends NewFileTask
{
  /**
   * Gives data-fork and resource-fork sizes by display path; consulted only when forks are
   * supported and the set type is "FILE".
   */
  private MacUtil dataSizeSource;
  
  /**
   * Every argument except the size source goes to NewFileTask.
   */
  public SeedBackupTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination, VirtualMachineFile vmFile, MAPIExMessageBackupManager mapiExMessageBackupManager, MacUtil sizeSource, VmHost tempVmHost)
    throws FileBackupExpt
  {
    super(backupRequestGenerator, file, destination, vmFile, mapiExMessageBackupManager, tempVmHost);
    
    dataSizeSource = sizeSource;
  }
  
  public void run()
  {
    String displayPath = getFullDisplayPath(currentFile);
    // An InterruptedException ends the task with no result or error event; any other Throwable is
    // logged and reported as a failed result.
    try
    {
      // A task stopped before it starts does nothing and fires no events.
      if (stopped) return;
      enableBackupPrivilege2(backupSetConfig, backupEvents);
      
      Object event = null;
      
      String newLabel = NewFileTask.getMessage("NEW");
      // File-system objects are tested before directories, and both branches return early, so
      // neither reaches the checksum step below.
      if (currentFile.isFileSystemObject())
      {
        String message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("LINK"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new StatusInfo("new", message, displayPath, "", 0);
        
        if (ObcLog.enabled) ObcLog.log("BackupToLocal", "seedBackupLink");
        uploadFileSystemObject(currentFile, (StatusInfo)event, message);
        backupEvents.fireNewLocalEvent(currentFile);
        return;
      }
      if (currentFile.isDir())
      {
        String message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("DIRECTORY"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new StatusInfo("new", message, displayPath, "", 0);
        
        if (ObcLog.enabled) ObcLog.log("BackupToLocal", "seedBackupDir");
        uploadFileSystemObject(currentFile, (StatusInfo)event, message);
        backupEvents.fireNewLocalEvent(currentFile);
        return;
      }
      String message;
      File file;
      // For MAPI mail sets, only the "MAIL" label and the unconditional log line differ from plain
      // files.
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
      {
        ObcLog.log("BackupToLocal", "seedBackupMAPIMail");
        message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("MAIL"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new StatusInfo("new", message, displayPath, "", 0);
      }
      else
      {
        message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("FILE"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new StatusInfo("new", message, displayPath, "", 0);
        
        if (ObcLog.enabled) ObcLog.logDetail("BackupToLocal", "doNewFiles seedBackupFile", currentFile.getFile().getAbsolutePath());
      }
      // The checksum file is fetched before the branch, because both the generate path and the
      // upload path use it.
      file = currentFile.getChecksumFile();
      if (currentFile.isChecksumOnly())
      {
        // Checksum-only entries upload no data. The checksum is generated into the file,
        // statistics record its length as the delta, and no data event is fired.
        generateChecksumFile(currentFile.getRelativePath(), currentFile.getFullPath(), currentFile.getFileSize(), currentFile.getExMailId(), file, "new", displayPath, true);
        
        statUpdater.recordEntryWithDelta(currentFile, false, file.length());
      }
      else
      {
        // Total size covers both the data part and the resource part of the file
        if ((AppContext.forkSupported) && ("FILE".equals(backupSetConfig.getBackupSetType())))
        {
          // Example: a data fork of 1000 bytes and a resource fork of 200 bytes give a file size
          // of 1200, while the actual original size is recorded as "1000".
          long totalSize = 0L;
          long dataSize = dataSizeSource.getDataSize(displayPath);
          totalSize = dataSize + dataSizeSource.getResourceSize(displayPath);
          
          currentFile.setActualOrgFileSize(Long.toString(dataSize));
          currentFile.setFileSize(totalSize);
        }
        
        boolean isLink = BackupFile.isLinkType(currentFile.getFileSystemObjectType());
        // VMware entries count as links whenever they have a target
        if ("VMware Virtualization".equals(backupSetConfig.getBackupSetType())) isLink = !"".equals(currentFile.getTarget());
        uploadFile(currentFile, file, (StatusInfo)event, message, isLink);
        
        backupEvents.fireNewLocalEvent(currentFile);
      }
      
      // A null checksum file skips the checksum upload and cleanup entirely.
      if (file != null)
      {
        try
        {
          String checksumLabel = NewFileTask.getMessage("CHECKSUM");
          String checksumMessage = NewFileTask.getMessage("BLACKET", checksumLabel);
          StatusInfo checksumEvent = new StatusInfo("new", checksumMessage, displayPath, "", 0);
          
          uploadChecksum(currentFile.getFullPath(), file, "C", checksumEvent, checksumMessage, "new");
          
          // The new checksum starts the delta count of the path in "Current" again, before the
          // checksum is aligned to the job of its data file.
          uploadHandler.resetDeltaCount("Current", currentFile.getFullPath());
          
          // If the backup has been cancelled, the task stops without aligning the checksum, but the
          // finally block still deletes the local file.
          if (uploadHandler.isCancelled())
          {
            return;
          }
          
          uploadHandler.alignChecksumByJob("Current", currentFile.getFullPath(), backupJobId);
          
          // The same entry object is reused to describe the checksum: its size becomes the
          // checksum length and its type "C" before the second event is fired.
          currentFile.setActualOrgFileSize(Long.toString(file.length()));
          currentFile.setType("C");
          backupEvents.fireNewLocalEvent(currentFile);
        }
        finally
        {
          FileOps.delete(file);
        }
      }
    }
    catch (InterruptedException e) {}catch (Throwable t)
    {
      // The entry is recorded as failed before any message is built, so statistics still count it
      // if message formatting throws.
      statUpdater.recordEntry(currentFile, false);
      
      String errorDetail = FileTaskException.getErrorDetail(t);
      
      String message = NewFileTask.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", displayPath, errorDetail);
      
      // MAPI sets replace the file error text with the mail error text, using the same path and
      // detail.
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType())) {
        message = NewFileTask.getMessage("BS_PROCESS_NEW_MAIL_ERROR", displayPath, errorDetail);
      }
      message = toDisplayString(message);
      backupEvents.fireLogLocalErrorEvent(message);
      
      // The error status event carries an empty path; the path appears only inside the message.
      StatusInfo errorEvent = new StatusInfo("new", message, "", "", 0);
      backupEvents.fireLogErrorEvent(errorEvent);
    }
  }
}
