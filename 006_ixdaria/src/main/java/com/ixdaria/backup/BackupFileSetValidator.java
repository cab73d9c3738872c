/*
 * Validates a backup set's entries while iterating them, grouping consecutive entries that share a
 * full path. hasNext calls fillPending until a group is ready. fillPending skips invalid entries,
 * deletes those with status -2 through the BackupFolderLocator, and sorts the group with
 * BackupFileComparator. If the group has no original entry, it then runs checkDeltaPath to report
 * and delete broken delta chains. next returns only the group's last entry and clears pending,
 * while the entry that ended a group waits in currentItem.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

public class BackupFileSetValidator
implements FinishableIterator, Iterator
{
  private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.FileBSetValidator.debug");
  /**
   * Read once at class load; only "true", in any case, enables the debug printing in
   * checkDeltaPath and next.
   */
  public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

  private static final SecureRandom random = new SecureRandom();
  /**
   * Set to true by each deleteBackupFile call, before the deletion is tried, and overwritten by
   * setFlag.
   */
  private boolean flag = false;
  private String description;
  private String ownerJob;
  private BackupFileList fileList = new BackupFileList();
  private boolean infoOnly;
  private com.ixdaria.afc.event.EventHandler eventSink;
  private BackupFolderLocator fileSystem;
  private Iterator itemIterator;
  private java.util.ArrayList extra = new java.util.ArrayList();
  private java.util.ArrayList pending = new java.util.ArrayList();
  /**
   * Lookahead: the first entry of the next path group, read while finding the current group's end.
   */
  BackupFileEntry currentItem = null;
  /**
   * Assigned only in the constructor, so hasNext stops iterating when fillPending returns false.
   */
  private boolean hasMore = false;
  private String pathPrefix = "";

  public String getDescription()
  {
    return this.description;
  }

  public void reset()
  {
  }

  public BackupFileSetValidator(String description, String drivePath, String userId, boolean infoOnly, com.ixdaria.afc.event.EventHandler eventSink, BackupFolderLocator fileSystem, Iterator itemsIterator, String pathPrefix)
  {
    this.ownerJob = userId;
    this.description = (description + "(" + drivePath + ")");
    this.infoOnly = infoOnly;
    this.eventSink = eventSink;
    this.fileSystem = fileSystem;
    this.pathPrefix = pathPrefix;

    if (itemsIterator != null) {
      this.itemIterator = itemsIterator;
      this.hasMore = this.itemIterator.hasNext();
    }
  }

  /**
   * Returns true only for a group of two or more where nothing is reported or deleted. With
   * throwException true, a corrupt full file throws before any event or deletion.
   */
  public boolean checkDeltaPath(BackupFolderLocator backupFileSystem, String sourcePath, String destinationPath, ArrayList entries, boolean throwException) throws IOException {
    if (debugEnabled) {
      System.out.println("[FileBSetValidator][CheckDeltaPath] Checking Path = " + destinationPath + " In BackupJob=" + sourcePath);
    }

    if ((entries != null) && (!entries.isEmpty()))
    {
      // A lone full or base entry is replaced by its clone and reported as false without further
      // checks.
      if (entries.size() == 1) {
        BackupFileEntry bfi1 = (BackupFileEntry)entries.get(0);

        if ((bfi1.isFull()) || (bfi1.isBaseFile())) {
          BackupFileEntry bfi2 = (BackupFileEntry)bfi1.clone();

          bfi2.setJobName(bfi2.getJobName());
          entries.set(0, bfi2);
          return false;
        }
      }
      boolean foundFull = false;
      boolean foundDuplicateFull = false;
      String extraFullJobType = "";
      String extraFullJobName = "";
      String serverPath = "";
      SortedSet usedBlocks = new SortedSet();
      boolean foundIncompleteDirectory = true;
      boolean fullFileCorrupted = false;
      String lastJobName = "";
      // Job name, flags and sequence of the last full or base entry, with these defaults if there
      // is none; they are copied onto the surviving pending entry at the end.
      int lastFlags = 4096;
      int lastSequence = 0;
      // First pass: flags corrupt (status -2) and duplicate full entries, and records the first
      // full entry's start offset and each delta's start and end offsets in usedBlocks.
      Iterator i = entries.iterator();
      while (i.hasNext()) {
        BackupFileEntry bfie = (BackupFileEntry)i.next();

        // Overwritten per entry, so events report the server path of the last entry in the list.
        serverPath = bfie.getServerFile() == null ? "" : bfie.getServerFile().getPath();

        if ((bfie.isFull()) || (bfie.isBaseFile())) {
          if (bfie.getStatus() == -2L) {
            fullFileCorrupted = true;
          }
          if (foundFull) {
            foundDuplicateFull = true;
            extraFullJobType = bfie.getFileType();
            extraFullJobName = bfie.getBackupJob();
          }

          // only the first full file marks its start offset as used
          if (!foundDuplicateFull) {
            Offset lastOffset = new Offset(bfie.getStartOffset());
            usedBlocks.add(new FileNode(this, lastOffset, null, null, null, false));
            foundFull = true;
          }

          lastJobName = bfie.getJobName();
          lastFlags = bfie.getFlags();
          lastSequence = bfie.getSequence();
        } else if ((bfie.isDelta()) || (bfie.isDeltaHeader())) {
          Offset startOffset = new Offset(bfie.getStartOffset());
          Offset endOffset = new Offset(bfie.getEndOffset());
          FileNode fn = new FileNode(this, startOffset, endOffset, null, null, false);

          usedBlocks.add(fn);
        }
      }

      // These three checks are independent, so one group can fire several events.
      if (fullFileCorrupted) {
        if (throwException) {
          throw new FullFileCorruptedException();
        }

        Object[] objectArray3 = { serverPath, sourcePath, destinationPath };

        com.ixdaria.afc.event.TemplateEvent informationEvent = new com.ixdaria.afc.event.TemplateEvent("CORRUPTED_FULL_FILE_TPLATE", objectArray3);

        eventSink.fireInfoEvent(informationEvent);
        foundIncompleteDirectory = false;
      }

      if (!foundFull)
      {
        Object[] objectArray2 = { serverPath, sourcePath, destinationPath };

        com.ixdaria.afc.event.TemplateEvent informationEvent = new com.ixdaria.afc.event.TemplateEvent("NO_FULL_FILE_TPLATE", objectArray2);

        eventSink.fireInfoEvent(informationEvent);
        foundIncompleteDirectory = false;
      }

      if (foundDuplicateFull) {
        Object[] objectArray1 = { serverPath, sourcePath, destinationPath, extraFullJobType, extraFullJobName };

        com.ixdaria.afc.event.TemplateEvent informationEvent = new com.ixdaria.afc.event.TemplateEvent("EXTRA_FULL_FILE_TPLATE", objectArray1);

        eventSink.fireInfoEvent(informationEvent);
        foundIncompleteDirectory = false;
      }

      String tplateDeleteBrokenLinkDelta = "BROKEN_LINK_DELTA_TPLATE";
      String tplateDeleteUnspanDelta = "DELETE_ORPHAN_CHECKSUM_REASON_TPLATE";
      ArrayList fb_usedBlocks = new ArrayList(usedBlocks.getNodes());
      ListIterator iter = entries.listIterator();


      // Second pass uses the list iterator so entries can be removed mid-walk; each removal also
      // deletes the file through deleteBackupFile.
      while ((iter != null) && iter.hasNext()) {
        BackupFileEntry bfi = (BackupFileEntry)iter.next();

        // A marker or link-only entry survives only if the next entry is neither marker nor
        // link-only and has the same job name; a trailing one is always deleted.
        if ((bfi.isMarker()) || (bfi.isLinkOnly())) {
          if (iter.hasNext()) {
            BackupFileEntry bfi2 = (BackupFileEntry)entries.get(iter.nextIndex());

            if ((bfi2.isMarker()) || (bfi2.isLinkOnly()) || (!bfi2.getJobName().equals(bfi.getJobName()))) {
              deleteBackupFile(backupFileSystem, bfi, tplateDeleteUnspanDelta);
              foundIncompleteDirectory = false;
              iter.remove();
              continue;
            }
          } else {
            deleteBackupFile(backupFileSystem, bfi, tplateDeleteUnspanDelta);
            foundIncompleteDirectory = false;
            iter.remove();
            continue;
          }
        }

        for (int j = 0; j < fb_usedBlocks.size(); j++) {
          FileNode fn1 = (FileNode)fb_usedBlocks.get(j);

          Offset offset = (Offset)fn1.getValue();
          // An entry whose start offset equals a usedBlocks node value is deleted with the
          // broken-link reason; break follows because the current entry is gone.
          if (bfi.getStartOffset() == offset.value()) {
            deleteBackupFile(backupFileSystem, bfi, tplateDeleteBrokenLinkDelta);
            foundIncompleteDirectory = false;
            iter.remove();
            break;
          }
        }
      }

      // When called from fillPending, this.pending and entries are one list. Trailing markers are
      // dropped, then the last non-marker is replaced by a clone carrying the saved job name,
      // flags and sequence.
      if (this.pending.size() > 0) {
        int psIndex = this.pending.size() - 1;
        BackupFileEntry bfi = (BackupFileEntry)this.pending.get(psIndex);
        while (bfi.isMarker()) {
          this.pending.remove(bfi);
          psIndex = this.pending.size() - 1;
          if (psIndex < 0) {
            return foundIncompleteDirectory;
          }
          bfi = (BackupFileEntry)this.pending.get(psIndex);
        }

        BackupFileEntry bfi2 = (BackupFileEntry)bfi.clone();

        entries.set(psIndex, bfi2);
        bfi2.setSequence(lastSequence);

        bfi2.setJobName(lastJobName);
        bfi2.setFlags(lastFlags);
      }
      return foundIncompleteDirectory;
    }
    return false;
  }

  /**
   * Fires the deletion event first, info when infoOnly and system info otherwise, then deletes
   * even in info-only mode. An exception or a false result ends in an IOException.
   */
  public void deleteBackupFile(BackupFolderLocator backupFileSystem, BackupFileEntry bfield, String action) throws IOException {

    if (backupFileSystem == null) {
      throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file, " + bfield.getFullPath() + " Reason= BackupFileSystem=null");
    }

    // An empty server root is filled from the locator's root folder before getServerFile is read.
    if ("".equals(bfield.getServerRoot())) {
      String serverRoot = backupFileSystem.getRootFolder().getAbsolutePath();

      bfield.setServerRoot(serverRoot);
    }

    this.flag = true;

    File serverFile = bfield.getServerFile();

    if (serverFile == null) {
      throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath=null");
    }

    String serverPath = serverFile.getPath();
    String backupJobName = bfield.getBackupSetName();
    String fullPath = bfield.getFullPath();
    String fileType = bfield.getFileType();
    String jobName = bfield.getJobName();
    Object[] tOutput = { action, serverPath, this.description, backupJobName, fullPath, fileType, jobName };

    if (this.infoOnly) {
      com.ixdaria.afc.event.TemplateEvent informationEvent = new com.ixdaria.afc.event.TemplateEvent("DELETING_FILE_TPLATE", tOutput);

      this.eventSink.fireInfoEvent(informationEvent);
    }
    else {
      com.ixdaria.afc.event.TemplateEvent systemInfoEvent = new com.ixdaria.afc.event.TemplateEvent("DELETING_FILE_TPLATE", tOutput, backupFileSystem.getDisplayName(), "");

      this.eventSink.fireSystemInfoEvent(systemInfoEvent);
    }

    boolean deleted = false;
    try
    {
      // Only the cause's message is kept in the new IOException, not its stack trace.
      deleted = backupFileSystem.deleteFile(backupJobName, bfield, this.fileList, false);
    } catch (Exception e) {
      throw new IOException("Fail to delete " + bfield.getFullPath() + " BackupJob=" + bfield.getJobName() + " during validation, reason =" + e.getMessage());
    }

    if (!deleted)
    {
      throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath='" + serverPath + "'" + " sInBackupJob='" + backupJobName + "'" + " sFullPath='" + fullPath + "'" + " sType='" + fileType + "'" + " sBackupByJob='" + jobName + "'");
    }
  }

  public void remove()
  {
    if (this.itemIterator == null) {
      return;
    }

    this.itemIterator.remove();
  }

  /**
   * Returns the last entry of the sorted group, the one BackupFileComparator orders highest, and
   * discards the rest; null once no group remains.
   */
  public BackupFileEntry next() {
    if ((!hasNext()) || (this.pending.size() == 0)) {
      return null;
    }

    BackupFileEntry bfi = (BackupFileEntry)this.pending.get(this.pending.size() - 1);

    if (debugEnabled) {
      System.out.println("[FileBSetValidator.next] Full Path = '" + bfi.getFullPath() + "', type = '" + bfi.getFileType() + "', backup by job = '" + bfi.getJobName() + "', in backup job = '" + bfi.getBackupSetName() + "'");
    }

    this.pending.clear();
    return bfi;
  }

  /**
   * Refills pending with the next same-path group. Skipped or deleted leading entries and emptied
   * groups are handled in a loop, so a long run of them does not deepen the stack.
   */
  public boolean hasNext()
  {
    // Each pass fills pending or consumes an entry; the loop ends when a group is ready or nothing
    // is left.
    while (this.pending.isEmpty() && this.hasMore) {
      if (!fillPending()) {
        return false;
      }
    }
    return !this.pending.isEmpty();
  }

  /**
   * Returns false only when no lookahead or iterator entry remains. True with pending empty means
   * the lead entry was skipped or deleted, or the group emptied.
   */
  private boolean fillPending()
  {
    String path = "";
    String jobName = "";
    boolean foundFull = false;


    BackupFileEntry obj = this.currentItem;
    this.currentItem = null;
    try {
      if (obj == null)
      {
        if (!this.itemIterator.hasNext()) {
          if ((this.pathPrefix != null) && (this.pathPrefix.length() > 0)) {
            reset();
          }
          return false;
        }
        obj = (BackupFileEntry)this.itemIterator.next();
      }
      // An invalid leading entry is dropped without being deleted.
      if (!obj.isValid()) {
        obj = null;
        return true;
      }
      // The finally clears obj even if deletion throws; the IOException then reaches the outer
      // catch with pending still empty, so the call returns true.
      if (obj.getStatus() == -2L) {
        try {
          deleteBackupFile(this.fileSystem, obj, "DELETE_INCORRECT_CHECKSUM_TPLATE");
        }
        finally {
          obj = null;
        }
        return true;
      }
      this.pending.add(obj);
      path = obj.getFullPath();
      jobName = obj.getBackupSetName();
      if (obj.isOriginal()) {
        foundFull = true;
      }
      obj = null;
      // collect every following entry with the same path
      while (this.itemIterator.hasNext()) {
        // The first entry with a different path stays in currentItem and starts the next group.
        this.currentItem = ((BackupFileEntry)this.itemIterator.next());
        if (!path.equals(this.currentItem.getFullPath())) {
          break;
        }

        if (!this.currentItem.isValid()) {
          this.currentItem = null;
        }
        else
        {
          if (this.currentItem.getStatus() == -2L) {
            try {
              deleteBackupFile(this.fileSystem, this.currentItem, "DELETE_INCORRECT_CHECKSUM_TPLATE");
            } finally {
              this.currentItem = null;
            }
          } else {
            if (this.currentItem.isOriginal()) {
              foundFull = true;
            }
            this.pending.add(this.currentItem);
            this.currentItem = null;
          }
        }
      }
      Collections.sort(this.pending, new BackupFileComparator());

      // Delta checks run only for groups of two or more with no original entry; throwException
      // true turns a corrupt full file into the exception caught below.
      if ((this.pending.size() > 1) && (!foundFull)) {
        try {
          checkDeltaPath(this.fileSystem, jobName, path, this.pending, true);
        } catch (FullFileCorruptedException e) {
          // On a corrupt full file, full entries stay in the group marked -2 and every other entry
          // is removed.
          Iterator it = this.pending.iterator();
          while (it.hasNext()) {
            BackupFileEntry entry = (BackupFileEntry)it.next();
            if (entry.isFull())
              entry.setStatus(-2L);
            else {
              it.remove();
            }
          }
        }
      }
    } catch (IOException e) {
      // An IOException from a deletion or checkDeltaPath becomes an error event; trailing markers
      // are dropped and the last remaining entry is marked invalid but still returned.
      this.eventSink.fireErrorEvent(e.getMessage());
      if (this.pending.size() > 0) {
        BackupFileEntry invalidEntry = (BackupFileEntry)this.pending.get(this.pending.size() - 1);
        while (invalidEntry.isMarker()) {
          this.pending.remove(invalidEntry);
          if (this.pending.isEmpty()) {
            return true;
          }
          invalidEntry = (BackupFileEntry)this.pending.get(this.pending.size() - 1);
        }
        invalidEntry.setValid(false);
      }
    }
    // A filled pending makes hasNext return true at once; an empty one moves on to the next group.
    return true;
  }

  public void finish()
  {
  }

  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }

  public com.ixdaria.afc.event.EventHandler getEventSink()
  {
    return this.eventSink;
  }

  public String getPathPrefix()
  {
    return this.pathPrefix;
  }

  public ArrayList getPending()
  {
    return this.pending;
  }

  public boolean getHasMore()
  {
    return this.hasMore;
  }

  public ArrayList getExtra()
  {
    return this.extra;
  }

  public void addExtra(Object entry)
  {
    this.extra.add(entry);
  }
}
