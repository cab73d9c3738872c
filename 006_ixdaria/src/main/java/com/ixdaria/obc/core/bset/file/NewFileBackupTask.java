/*
 * Backs up one new local entry as a worker run. It first settles the delta state and prepares the
 * task, then picks a path by entry kind: link seeds and directories are queued as entries, MAPI
 * mail is seeded as an entry under its display path, marked files go through processNewLink, and
 * other files are seeded with their data. When a temp file is produced, a checksum file is sent
 * from it and the temp file is then deleted. Any failure other than an interruption is counted
 * against the file and reported through three error events rather than thrown.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.event.FileEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.File;

public class NewFileBackupTask extends FileBackupTask
{
  /**
   * Reads the Mac data and resource fork sizes. It is only used when running on a Mac for FILE
   * backup sets.
   */
  private MacUtil macUtil = null;

  public NewFileBackupTask(FileRequestGenerator requestGenerator, BackupFileLocal backupFile, BackupOptions2 backupOptions, BackupSetEventListener listener, MAPIExMessageBackupManager mapiManager, MacUtil macUtil) throws FileBackupException
  {
    super(requestGenerator, backupFile, backupOptions, listener, mapiManager);

    this.macUtil = macUtil;
  }

  public void run()
  {
    String path = this.localFile.getRelativePath();
    
    try
    {
      if (this.stopped) return;
      // The check and the set of the shared pending flag happen under one lock, so two tasks
      // cannot both test it and set it. Once the flag is set, later tasks skip the canUseDelta
      // check.
      synchronized(this.lock)
      {
        if ((this.deltaMode) && !this.requestGenerator.isDeltaPending())
        {
          if (!canUseDelta(this.backupSet, null))
          {
            this.requestGenerator.setDeltaPending(true);
          }
        }
      }

      prepare(this.backupSet, this.eventSink);
      long size = 0L;

      String newLabel = this.messages.getMessage("NEW");
      if (this.localFile.isLinkSeed())
      {
        String typeMsg = this.messages.getMessage("BS_GENERAL_MSG", newLabel, this.messages.getMessage("LINK"));
        String detail = this.messages.getMessage("BLACKET", typeMsg);
        FileEvent event = new FileEvent("new", detail, path, "", 0);
        if (AppLog.debug)
          AppLog.log("BackupToLocal", "seedBackupLink");
        queueEntry(this.localFile, event, detail);
        this.eventSink.fireNewLocalEvent(this.localFile);
        return;
      }
      if (this.localFile.isDirectory())
      {
        String typeMsg = this.messages.getMessage("BS_GENERAL_MSG", newLabel, this.messages.getMessage("DIRECTORY"));
        String detail = this.messages.getMessage("BLACKET", typeMsg);
        FileEvent event = new FileEvent("new", detail, path, "", 0);
        if (AppLog.debug)
          AppLog.log("BackupToLocal", "seedBackupDir");
        queueEntry(this.localFile, event, detail);
        this.eventSink.fireNewLocalEvent(this.localFile);
        return;
      }

      // Taken before the branches below; when it is null, no checksum step runs after the file is
      // handled.
      File tempFile = this.localFile.getTempDirectoryFile();

      
      if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSet.getBackupType()))
      {
        AppLog.log("BackupToLocal", "seedBackupMAPIMail");
        String typeMsg = this.messages.getMessage("BS_GENERAL_MSG", newLabel, this.messages.getMessage("MAIL"));
        String detail = this.messages.getMessage("BLACKET", typeMsg);
        path = MAPINodes.getDisplayPath(path, this.localFile.getRootKeyName());
        FileEvent event = new FileEvent("new", detail, path, "", 0);
        seedEntry(this.localFile, event, detail);
        this.eventSink.fireNewLocalEvent(this.localFile);
        return;
      }
      
      // Read before the Mac adjustment, so processNewLink receives the size as it was first
      // reported.
      size = this.localFile.getSize();
      long resourceSize = 0L;
      if (AppContext.isMac)
      {
        if ("FILE".equals(this.backupSet.getBackupType()))
        {
          // Example: a 1000-byte data fork and a 200-byte resource fork give a source size of
          // "1000" and a length of 1200.
          long dataSize = this.macUtil.getDataSize(path);
          resourceSize = this.macUtil.getResourceSize(path);
          long totalSize = dataSize + resourceSize;
          this.localFile.setSourceSize(Long.toString(dataSize));
          this.localFile.setLength(totalSize);
        }
      }
      if (this.localFile.isMarked())
      {
        processNewLink(this.localFile.getLocalFile().getPath(), size, tempFile, "new", path);
        // Counts the bytes of the temp file, or 0 when there is none.
        this.transferRate.updateCounts(this.localFile, false, tempFile == null ? 0L : tempFile.length());
      }
      else
      {
        String typeMsg = this.messages.getMessage("BS_GENERAL_MSG", newLabel, this.messages.getMessage("FILE"));
        String detail = this.messages.getMessage("BLACKET", typeMsg);
        FileEvent event = new FileEvent("new", detail, path, "", 0);
        
        if (AppLog.debug)
          AppLog.log("BackupToLocal", "doNewFiles seedBackupFile", this.localFile.getLocalFile().getAbsolutePath());
        seedFile(this.localFile, tempFile, event, detail);
        this.eventSink.fireNewLocalEvent(this.localFile);
      }

      // Links, directories and mail have already returned, so only files that produced no temp
      // file stop here.
      if (tempFile == null) return;
      try
      {
        String checksumMsg = this.messages.getMessage("CHECKSUM");
        String detail = this.messages.getMessage("BLACKET", checksumMsg);
        FileEvent event = new FileEvent("new", detail, path, "", 0);
        sendChecksumFile(path, tempFile, "C", event, detail, "new");
        // A cancel after sending skips marking the checksum and updating the entry, but the
        // finally block still deletes the temp file.
        if (this.updater.isCancelled()) return;
        this.updater.markChecksum("Current", path, this.storageId);
        // After the checksum is sent, the entry's source size becomes the temp file's length and
        // its checksum flag is set to C before the entry is announced again.
        this.localFile.setSourceSize(Long.toString(tempFile.length()));
        this.localFile.setChecksum("C");
        this.eventSink.fireNewLocalEvent(this.localFile);
      }
      finally
      {
        tempFile.delete();
      }
    }
    catch (FileInterruptedException interrupted) {
    }
    catch (Throwable error) {
      // Interruptions are swallowed by the catch above with no event. Every other failure counts
      // the file as not done and is reported as a log error, a backup log entry with code -1, and
      // a local error.
      this.transferRate.countFile(this.localFile, false);
      String stackTrace = this.errorFormatter.stackTraceText(error);
      String errorMsg = this.messages.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", path, stackTrace);
      
      // Mail sets report with the mail error text and the display path instead of the raw path.
      if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSet.getBackupType()))
      {
        errorMsg = this.messages.getMessage("BS_PROCESS_NEW_MAIL_ERROR", MAPINodes.getDisplayPath(path, this.localFile.getRootKeyName()), stackTrace);
      }
      String formatted = formatError(errorMsg);
      this.eventSink.fireLogErrorEvent(new TemplateEvent("new", formatted));
      LogBackupEvent logEvent = new LogBackupEvent();
      logEvent.message = formatted;
      logEvent.detail = "";
      logEvent.code = -1;
      this.eventSink.fireLogBackupEvent(logEvent);
      
      this.eventSink.fireLogLocalErrorEvent(formatted);
    }
  }
}
