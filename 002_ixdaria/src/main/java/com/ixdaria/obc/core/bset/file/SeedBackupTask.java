package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ForkSizeProvider;
import com.ixdaria.encryptedio.BackupController;
import com.ixdaria.encryptedio.BackupSession;
import com.ixdaria.encryptedio.TaskMonitor;
import com.ixdaria.obc.core.DebugTrace;
import com.ixdaria.obc.core.PlatformInfo;

import java.io.File;

/**
 * Seed backup of one new entry to local storage: links and directories are recorded directly,
 * while mail and files are backed up and then given a checksum entry.
 */
public class SeedBackupTask
  extends NewFileTask
{
  private ForkSizeProvider dataSizeSource;
  
  public SeedBackupTask(RequestGenerator paramRequestGenerator, BackupSession paramBackupSession, BackupController paramBackupController, FileBackupState paramFileBackupState, MAPIExMessageBackupManager paramMAPIExMessageBackupManager, ForkSizeProvider paramForkSizeProvider, TaskMonitor paramTaskMonitor)
    throws FileBackupExpt
  {
    super(paramRequestGenerator, paramBackupSession, paramBackupController, paramFileBackupState, paramMAPIExMessageBackupManager, paramTaskMonitor);
    
    dataSizeSource = paramForkSizeProvider;
  }
  
  public void run()
  {
    String displayPath = getDisplayPath(fileEntry);
    // An InterruptedExpt ends the task with no result or error event; any other Throwable is
    // logged and reported as a failed result.
    try
    {
      if (stopRequested) return;
      prepare(backupSet, eventDispatcher);
      
      Object event = null;
      
      String newLabel = NewFileTask.getMessage("NEW");
      // Links and directories return here, so the checksum step below never runs for them.
      if (fileEntry.isFileSystemObject())
      {
        String message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("LINK"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new BackupEvent("new", message, displayPath, "", 0);
        
        if (DebugTrace.enabled) DebugTrace.trace("BackupToLocal", "seedBackupLink");
        backupEntry(fileEntry, (BackupEvent)event, message);
        eventDispatcher.fireNewLocalEvent(fileEntry);
        return;
      }
      if (fileEntry.isDir())
      {
        String message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("DIRECTORY"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new BackupEvent("new", message, displayPath, "", 0);
        
        if (DebugTrace.enabled) DebugTrace.trace("BackupToLocal", "seedBackupDir");
        backupEntry(fileEntry, (BackupEvent)event, message);
        eventDispatcher.fireNewLocalEvent(fileEntry);
        return;
      }
      String message;
      File file;
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupSetType()))
      {
        DebugTrace.trace("BackupToLocal", "seedBackupMAPIMail");
        message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("MAIL"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new BackupEvent("new", message, displayPath, "", 0);
      }
      else
      {
        message = NewFileTask.getMessage("BS_GENERAL_MSG", newLabel, NewFileTask.getMessage("FILE"));
        message = NewFileTask.getMessage("BLACKET", message);
        event = new BackupEvent("new", message, displayPath, "", 0);
        
        if (DebugTrace.enabled) DebugTrace.traceDetail("BackupToLocal", "doNewFiles seedBackupFile", fileEntry.getFile().getAbsolutePath());
      }
      file = fileEntry.getLocalFile();
      if (fileEntry.isExchangeMail())
      {
        backupMail(fileEntry.getMailStore(), fileEntry.getFullPath(), fileEntry.getFileSize(), fileEntry.getExMailId(), file, "new", displayPath, true);
        
        // Progress for mail is reported here, using the length of the local file.
        progressTracker.reportResult(fileEntry, false, file.length());
      }
      else
      {
        // Total size covers both the data part and the resource part of the file
        if ((PlatformInfo.resourceForkSupported) && ("FILE".equals(backupSet.getBackupSetType())))
        {
          long totalSize = 0L;
          long dataSize = dataSizeSource.getDataSize(displayPath);
          totalSize = dataSize + dataSizeSource.getResourceSize(displayPath);
          
          // The original size keeps only the data part, while the entry size holds the total; for
          // example, 1000 data bytes plus a 200-byte resource part give 1000 and 1200.
          fileEntry.setActualOrgFileSize(Long.toString(dataSize));
          fileEntry.setFileSize(totalSize);
        }
        
        boolean isLink = BackupSession.isLinkType(fileEntry.getFileSystemObjectType());
        // VMware entries count as links whenever they have a target
        if ("VMware Virtualization".equals(backupSet.getBackupSetType())) isLink = !"".equals(fileEntry.getTarget());
        backupFile(fileEntry, file, (BackupEvent)event, message, isLink);
        
        eventDispatcher.fireNewLocalEvent(fileEntry);
      }
      
      // The checksum pass runs only when a local file exists for the entry.
      if (file != null)
      {
        try
        {
          String checksumLabel = NewFileTask.getMessage("CHECKSUM");
          String checksumMessage = NewFileTask.getMessage("BLACKET", checksumLabel);
          BackupEvent checksumEvent = new BackupEvent("new", checksumMessage, displayPath, "", 0);
          
          backupChecksum(fileEntry.getFullPath(), file, "C", checksumEvent, checksumMessage, "new");
          
          // Any existing "Current" index entry is removed before the new one is added, so the path
          // is not listed twice.
          localIndex.removeEntry("Current", fileEntry.getFullPath());
          
          // If the index has been closed, the task stops without re-adding the entry, but the
          // finally block still deletes the local file.
          if (localIndex.isClosed())
          {
            return;
          }
          
          localIndex.addEntry("Current", fileEntry.getFullPath(), backupTime);
          
          // This replaces the original size set earlier with the local file length.
          fileEntry.setActualOrgFileSize(Long.toString(file.length()));
          fileEntry.setType("C");
          eventDispatcher.fireNewLocalEvent(fileEntry);
        }
        finally
        {
          // The local file is deleted even when the checksum or index update throws.
          FileOps.delete(file);
        }
      }
    }
    catch (InterruptedExpt e) {}catch (Throwable t)
    {
      progressTracker.reportResult(fileEntry, false);
      
      String errorDetail = FileTaskException.getErrorDetail(t);
      
      String message = NewFileTask.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", displayPath, errorDetail);
      
      if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupSetType())) {
        message = NewFileTask.getMessage("BS_PROCESS_NEW_MAIL_ERROR", displayPath, errorDetail);
      }
      message = formatErrorMessage(message);
      eventDispatcher.fireLogLocalErrorEvent(message);
      
      BackupEvent errorEvent = new BackupEvent("new", message, "", "", 0);
      eventDispatcher.fireSystemErrorEvent(errorEvent);
    }
  }
}
