/*
 * Restores a full backup together with its delta files. Each delta is first restored into a
 * numbered temp file in tempDir, in BackupNameComparator order. A DeltaMerger thread then merges
 * the temp files into mergedFile while a FileRestoreTask thread restores the full backup file at
 * the same time. Both threads are joined, an error kept by the full restore is rethrown, and the
 * delta temp files are deleted. Any throwable, checked or not, leaves restoreDeltas through
 * sneakyThrow, since the method declares none.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RestoreDeltaTask extends GUIRestorer
{
  /**
   * Orders deltaFiles before restoring; the sort reorders the caller's list in place.
   */
  protected Comparator comparator = new BackupNameComparator(this);
  private ArrayList deltaFiles;
  private BackupFile restoreInfo;
  private File tempDir;
  private File mergedFile;
  private File fullBackupFile;
  private String sourceId;
  private String sourceName;
  private String destination;
  private Dialog parentDialog;
  private RestoreProcessor restoreOptions;
  private BackupIndex restoreContext;
  private ServerInfo3 restoreListener;
  private String backupSetName;

  public RestoreDeltaTask(BackupContext backupContext, String clientId, String displayName, ServerInfo3 restoreListener, ArrayList deltaFiles, BackupFile restoreInfo, File tempDir, File mergedFile, File fullBackupFile, RestoreConfig restoreConfig, String destination, RestoreProcessor restoreOptions, BackupIndex restoreContext, String backupSetName)
  {
    super(backupContext, clientId, displayName, restoreListener, restoreConfig);
    parentDialog = parentDialog;
    this.deltaFiles = deltaFiles;
    this.restoreInfo = restoreInfo;
    this.tempDir = tempDir;
    this.mergedFile = mergedFile;
    this.fullBackupFile = fullBackupFile;
    this.sourceId = clientId;
    this.sourceName = displayName;
    this.destination = destination;
    this.restoreOptions = restoreOptions;
    this.restoreContext = restoreContext;
    this.restoreListener = restoreListener;
    this.backupSetName = backupSetName;
  }

  public final void restoreDeltas()
  {
    ArrayList sysTempFiles = new ArrayList();
    try {
      // With no deltas nothing is restored, not even the full backup.
      if (deltaFiles.size() == 0) return;
      
      Collections.sort(deltaFiles, comparator);
      for (int i = 0; i < deltaFiles.size(); i++)
      {
        // Abort is checked before each delta is restored.
        if (aborted)
          throw new AbortException(serverInfo);

        BackupFile deltaFile = (BackupFile)deltaFiles.get(i);
        String displayName = deltaFile.getClientPath();
        String clientId = deltaFile.getClientId();
        String backupJobName = deltaFile.getBackupJob();
        // The last time holds epoch milliseconds as text; a non-numeric value throws
        // NumberFormatException, which ends the restore.
        Date displayTime = new Date(Long.parseLong(deltaFile.getLastTime()));
        String cryptoKey = deltaFile.getCrypto();
        
		    // Example: the third delta (i = 2) is restored to _restoreDelta2.tmp.
		    File target = new File(tempDir, "_restoreDelta" + i + ".tmp");
		    IdMapping.debug("RestoreDelta", sourceId);
		    
        String dstName = messages.getMessage("RESTORE_DELTA_FILE");
        String srcName = messages.getMessage("BS_GENERAL_MSG", dstName, "[" + backupJobName + "]");
        progressMonitor.fireLogInfo(srcName);
        restoreFile(destination, clientId, displayName, cryptoKey, target, displayTime, deltaFile.getTypeName(), backupJobName, restoreOptions, deltaFile.getSize(),backupSetName, srcName);
        sysTempFiles.add(target);
      }
      

      if (deltaFiles.size() != sysTempFiles.size())
      {
        progressMonitor.fireLogWarn(messages.getMessage("DELTA_CORRUPT"));
      }
      else
      {
        // The merge message is logged only for two or more deltas; a single delta still goes
        // through the merger.
        if (sysTempFiles.size() > 1)
        {
          progressMonitor.fireLogInfo(messages.getMessage("DELTA_MERGE"));
          progressMonitor.fireLogMessage(messages.getMessage("DELTA_MERGE"), "", -1);
        }
    		try {
    			
          // A last abort check before the two worker threads start.
          if (aborted)
            throw new AbortException(serverInfo);
          
    			DeltaMerger merge = new DeltaMerger(restoreContext, sysTempFiles, mergedFile);
    			
    			Thread mergeThread = new Thread(merge, "[Thread][RestoreCmd][Merge]");
    			
          IdMapping.debug("RestoreFull", sourceId);
          // Restores the full backup file from the stored restore info and shares this task's
          // progress monitor.
          FileRestoreTask upload = new FileRestoreTask(backupContext, sourceId, sourceName, restoreListener, this.restoreInfo, this.fullBackupFile, progressMonitor, destination, this.restoreOptions, true, backupSetName);
          Thread uploadThread = new Thread(upload, "[Thread][RestoreCmd][Full]");
          // Runs at the highest thread priority; the merge thread keeps the default priority.
          uploadThread.setPriority(Thread.MAX_PRIORITY);
  
          mergeThread.start();
          uploadThread.start();
          
          // Joins the merger, then the upload, so both have finished before errors are checked and
          // the temp files removed.
          mergeThread.join();
          uploadThread.join();
          
          // Rethrows the error the full restore caught on its own thread.
          if (upload.getError() != null)
            throw upload.getError();
          }
          finally {
            // Deletes the delta temp files whether the merge and upload succeed or fail; delete
            // results are ignored.
            for (int i = 0; i < sysTempFiles.size(); i++) {
              File temp = (File)sysTempFiles.get(i);
              temp.delete();
            }
          }
      }
    }
    
    catch(Throwable t) {
      // sneakyThrow itself throws; the outer throw only tells the compiler that control ends here.
      throw sneakyThrow(t);
    }
    
  }

  /**
   * No result value is produced.
   */
  public final String getResult()
  {
    return null;
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the throwable passes through unwrapped and the
    // caller needs no throws clause.
    throw (T) thrown;
  }
}
