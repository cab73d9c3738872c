/*
 * Compares a previous and a current backup file set to sort mailbox folders and mail items into
 * new, updated and deleted lists, then logs a summary. buildFileList runs the change walk first
 * and the deletion walk second. Both walks are recursive and pair entries by path, filling
 * inherited entry lists and counters. Along the way, user-type folders are recorded as new or
 * deleted mailboxes, except roots already in visitedRoots. setExistingState supplies those roots,
 * the existing mailboxes and the quota, so it has to run before buildFileList to affect that run.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MailboxFileScanner
  extends BackupJob2
{
  /**
   * Orders mailbox display names in getSortedValues; it is built with a reference to this scanner.
   */
  protected Comparator comparator = new MailboxNameComparator(this);
  
  /**
   * Supplied through setExistingState; before listing, buildFileList removes any name also found
   * in newMailboxes.
   */
  protected HashMap existingMailboxes = new HashMap(); // existing mailboxes, keyed by mailbox folder name
  /**
   * Filled by addNewMailboxEntry, mapping the root's last path component to a display name, so two
   * roots with the same folder name collapse into one entry.
   */
  protected HashMap newMailboxes = new HashMap();      // new mailboxes, keyed by mailbox folder name
  protected HashMap deletedMailboxes = new HashMap();  // deleted mailboxes, keyed by mailbox folder name
  
  /**
   * Root path of the most recent user-type folder seen by scanFolderForChanges. It is not reset
   * between sibling folders. While empty, addNewMailboxEntry records nothing.
   */
  protected String currentUserRoot = "";
  /**
   * Only tested for being negative and printed in the summary; nothing here decrements it, so it
   * keeps the value from setExistingState, or zero.
   */
  protected int mailboxQuotaLeft = 0;
  
  /**
   * Only key presence is tested. A root found here is reported neither as a new mailbox nor as a
   * deleted one.
   */
  private HashMap visitedRoots = new HashMap(); // contains mailbox root
  
  public MailboxFileScanner(
         BackupSetInfo info, 
         BackupSetEvent event, 
         boolean setPreviousFileSet) 
         throws BackupException
  {
    super(info, event);
  }
  
  /**
   * Build the new files, updated files and deleted files lists,
   * then log a summary of the mailbox and mail changes.
   *
   * @param prevFSet previous backup's FileSet
   * @param currFSet current backup's FileSet
   */
  public final void buildFileList(FileSet prevFSet, FileSet currFSet) 
         throws IOException
  {
    // Registered for the whole run and removed in the finally block, so it is detached even when a
    // scan throws or an interruption returns early.
    backupSetEvent.addListener(backupListener);
    try
    {
      String msg = messages.getMessage("BS_GETTING_NEW_FILES_LIST");
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      // One event object is reused for every message below, with its fields overwritten before
      // each fire.
      BackupLogEvent logEvent = new BackupLogEvent();
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      // This walk fills both the new and the updated lists, so the updated-list messages that
      // follow wrap no work of their own.
      scanFolderForChanges(prevFSet, currFSet);
      
      msg = messages.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_GETTING_NEW_FILES_LIST"), messages.getMessage("BS_COMPLETE"));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      msg = messages.getMessage("BS_GETTING_UPDATED_FILES_LIST");
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      msg = messages.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_GETTING_UPDATED_FILES_LIST"), messages.getMessage("BS_COMPLETE"));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      msg = messages.getMessage("BS_GETTING_DELETED_FILES_LIST");
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      // Runs after the change walk has filled visitedRoots, so roots present in both sets are not
      // reported as deleted mailboxes. Its false result for a skipped network drive is not
      // checked.
      scanForDeletions(prevFSet, currFSet);
      
      msg = messages.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_GETTING_DELETED_FILES_LIST"), messages.getMessage("BS_COMPLETE"));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      // An interrupted run stops before the summary, leaving the lists partly built.
      if (interrupted) {
        return;
      }
      msg = messages.getMessageWithArg("BS_NO_OF_MAILBOX_REMAIN", new Integer(mailboxQuotaLeft));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      // Removes every name just found as new from the existing mailboxes. For example, 5 existing
      // and 2 new, one sharing a name, gives an existing count of 4.
      Iterator it = newMailboxes.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry item = (Map.Entry)it.next();
        String nm = (String)item.getKey();
        
        existingMailboxes.remove(nm);
      }
      msg = messages.getMessage("BS_EXIST_MAILBOX");
      
      backupSetEvent.fireLogInfoEvent(msg + " = " + existingMailboxes.size());
      
      logEvent.message = (msg + " = " + existingMailboxes.size());
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      // Only display names are logged, in comparator order; the folder-name keys are not shown.
      ArrayList values = getSortedValues(existingMailboxes);
      for (int i = 0; i < values.size(); i++)
      {
        String nm = (String)values.get(i);
        
        backupSetEvent.fireLogInfoEvent(nm);
        
        logEvent.message = nm;
        logEvent.detail = "";
        logEvent.code = -1;
        
        backupSetEvent.fireLogBackupEvent(logEvent);
      }
      msg = messages.getMessageWithArg("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      values = getSortedValues(newMailboxes);
      for (int i = 0; i < values.size(); i++)
      {
        String nm = (String)values.get(i);
        
        backupSetEvent.fireLogInfoEvent(nm);
        
        logEvent.message = nm;
        logEvent.detail = "";
        logEvent.code = -1;
        
        backupSetEvent.fireLogBackupEvent(logEvent);
      }
      msg = messages.getMessageWithArg("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      values = getSortedValues(deletedMailboxes);
      for (int i = 0; i < values.size(); i++)
      {
        String nm = (String)values.get(i);
        
        backupSetEvent.fireLogInfoEvent(nm);
        
        logEvent.message = nm;
        logEvent.detail = "";
        logEvent.code = -1;
        
        backupSetEvent.fireLogBackupEvent(logEvent);
      }
      msg = messages.getMessageWithArg("MAIL_NEW_MAIL", new Integer(newFileCount));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      msg = messages.getMessageWithArg("MAIL_UPDATE_MAIL", new Integer(updatedFileCount));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
      
      msg = messages.getMessageWithArg("MAIL_DELETE_MAIL", new Integer(deletedFileCount));
      
      backupSetEvent.fireLogInfoEvent(msg);
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      
      backupSetEvent.fireLogBackupEvent(logEvent);
    }
    finally
    {
      backupSetEvent.removeListener(backupListener);
    }
  }
  
  /**
   * Compare current and previous entries of the folder and collect the changes.
   * New files and folders go into the new entries list, changed non-note items
   * into the updated entries list. Folders are scanned recursively.
   *
   * @param previousNode previous backup's folder node, may be null
   * @param currentNode current backup's folder node
   */
  protected final void scanFolderForChanges(FileSet previousNode, FileSet currentNode) 
        throws IOException
  {
    if (interrupted) {
      return;
    }
    // release memory every 64 folders
    if ((++scanCounter & 0x3F) == 0)
    {
      // The mask keeps the counter's low six bits, which are zero at 64, 128, 192 and so on. The
      // counter is shared with scanForDeletions, so both walks add to one count.
      System.gc();
      System.runFinalization();
    }
    Collection currentEntries = currentNode.getEntries();
    
    // Previous entries are loaded only when a previous node exists and there is something to
    // compare. With null, every current entry falls through to the new lists.
    Collection previousEntries = previousNode != null && !currentEntries.isEmpty() ? previousNode.getEntries() : null;
    
    nextEntry:
    for (Iterator it = currentEntries.iterator(); it.hasNext();)
    {
      FileEntry currentEntry = (FileEntry)it.next();
      if (currentEntry.isDirectory())
      {
        FolderFileSet newNode = new FolderFileSet(currentNode.getBasePath(), currentEntry.getFullPath(), backupSetEvent);
        
        String lCurrFullName = currentEntry.getFullPath();
        File parentFile = new File(lCurrFullName).getParentFile();
        // a user-type folder marks a mailbox root
        if ((parentFile != null) && ("USER_TYPE".equals(currentEntry.getItemType()))) {
          // The parent check excludes a file-system root, whose getParentFile is null.
          currentUserRoot = currentEntry.getRootPath();
        }
        // Folders pair by full path through a linear inner loop, so each level costs current times
        // previous entries.
        if (previousEntries != null)
        {
          for (Iterator itPrevious = previousEntries.iterator(); itPrevious.hasNext();)
          {
            FileEntry lastEntry = (FileEntry)itPrevious.next();
            if (!lastEntry.isDirectory()) {
              continue;
            }
            String oldRelName = lastEntry.getFullPath();
            if (lastEntry.getFullPath().equals(lCurrFullName))
            {
              // A user-type folder that also existed before marks the current root as visited,
              // which later stops it being reported as a new or deleted mailbox.
              if ((parentFile != null) && ("USER_TYPE".equals(lastEntry.getItemType())) && (lastEntry.getFullPath().indexOf(currentUserRoot) != -1)) {
                visitedRoots.put(currentUserRoot, "");
              }
              FileSetNode previousNode2 = new FileSetNode(previousNode.getBasePath(), oldRelName, backupSetEvent);
              
              scanFolderForChanges(previousNode2, newNode);
              
              continue nextEntry;
            }
          }
        }
        // The folder is new at this point. If a user-type folder fails the quota check, the
        // warning is logged and the folder and all its children are left out of the new lists.
        try
        {
          if ("USER_TYPE".equals(currentEntry.getItemType())) {
            addNewMailboxEntry(currentUserRoot, currentEntry);
          }
        }
        catch (Exception mailboxException)
        {
          backupSetEvent.fireLogWarnEvent(mailboxException.getMessage());
          
          continue;
        }
        newEntries.addEntry(lCurrFullName, currentEntry.getInfo());
        
        newFolderCount += 1;
        
        // A null previous node makes every descendant new.
        scanFolderForChanges(null, newNode);
        
        continue;
      }
      String lCurrRelName = currentEntry.getRelativePath();
      String lCurrId = currentEntry.getItemId();
      // Files match only when both relative path and item id are equal, so an item whose id
      // changed counts as new.
      if (previousEntries != null)
      {
        for (Iterator itPrevious2 = previousEntries.iterator(); itPrevious2.hasNext();)
        {
          FileEntry lastEntry = (FileEntry)itPrevious2.next();
          if ((lastEntry.isFile()) && 
            (lastEntry.getRelativePath().equals(lCurrRelName)) && 
            (lastEntry.getItemId().equals(lCurrId)))
          {
            // IPM.Note items are never reported as updated, even when their modification time
            // differs. Any matched file skips the new list.
            if (!lastEntry.getItemType().equals("IPM.Note"))
            {
              BackupLogger.trace(new Long(lastEntry.getLastModified()).toString(), new Long(currentEntry.getLastModified()).toString());
              if (lastEntry.getLastModified() != currentEntry.getLastModified())
              {
                // The previous backup's stored values are copied onto the current entry before its
                // info is added to the updated list.
                currentEntry.setStoredKey(lastEntry.getStoredKey());
                currentEntry.setStoredTime(lastEntry.getStoredTime());
                currentEntry.setStoredChecksum(lastEntry.getStoredChecksum());
                currentEntry.setStoredSize(lastEntry.getStoredSize());
                
                this.updatedEntries.addEntry(lCurrRelName, currentEntry.getInfo());
                
                this.updatedFileCount += 1;
                
                // An updated file adds its full current size to the data total, as a new file
                // does.
                newDataSize += currentEntry.getSize();
              }
            }
            continue nextEntry;
          }
        }
      }
      newEntries.addEntry(lCurrRelName, currentEntry.getInfo());
      
      newFileCount += 1;
      
      newDataSize += currentEntry.getSize();
    }
  }
  
  /**
   * Compare previous and current entries of the folder and collect the deletions.
   * For files, an entry missing in the current set is put into the deleted entries list.
   * For directories, they will be removed recursively.
   *
   * @param previousNode previous backup's folder node
   * @param currentNode current backup's folder node, may be null
   * @return false if a missing network drive was skipped, true otherwise
   */
  protected final boolean scanForDeletions(FileSet previousNode, FileSet currentNode) 
         throws IOException
  {
    // Returns true on interruption, the same result as a complete scan.
    if (interrupted) {
      return true;
    }
    // release memory every 64 folders
    if ((++scanCounter & 0x3F) == 0)
    {
      System.gc();
      System.runFinalization();
    }
    Collection previousEntries = previousNode.getEntries();
    
    // A null current node, passed for a deleted subtree, leaves currentEntries null, so every
    // previous entry below is treated as deleted.
    Collection currentEntries = currentNode != null && !previousEntries.isEmpty() ? currentNode.getEntries() : null;
    
    nextEntry:
    for (Iterator it = previousEntries.iterator(); it.hasNext();)
    {
      FileEntry lastEntry = (FileEntry)it.next();
      if (lastEntry.isDirectory())
      {
        FileSetNode previousNode2 = new FileSetNode(previousNode.getBasePath(), lastEntry.getFullPath(), backupSetEvent);
        String lPrevFullName = lastEntry.getFullPath();
        if (currentEntries != null)
        {
          for (Iterator itCurrent = currentEntries.iterator(); itCurrent.hasNext();)
          {
            FileEntry currentEntry = (FileEntry)itCurrent.next();
            if (!currentEntry.isDirectory()) {
              continue;
            }
            String relNewName = currentEntry.getFullPath();
            if (lastEntry.getFullPath().equals(relNewName))
            {
              FolderFileSet newNode = new FolderFileSet(currentNode.getBasePath(), relNewName, backupSetEvent);
              
              scanForDeletions(previousNode2, newNode);
              
              continue nextEntry;
            }
          }
        }
        File lLastFile = new File(lPrevFullName);
        // A previous folder missing from the current set is checked for being on a network
        // location. If that drive is to be skipped and the path no longer exists, this level
        // returns false. The rest of this level's entries are not visited, and a recursive caller
        // carries on regardless.
        boolean isNetworkPath = (fileSystem.isUncPath(lPrevFullName)) || (fileSystem.isNetworkDrive(lPrevFullName)) || (fileSystem.isOnNetworkShare(lLastFile)) ? true : false;
        if ((isNetworkPath) && (skipsEmptyNetworkDrive(lPrevFullName)) && (!lLastFile.exists()))
        {
          String errMsg = messages.getMessageWithArg("BS_SKIPPING_EMPTY_NETWORK_DRIVE", lPrevFullName);
          
          backupSetEvent.fireLogWarnEvent(errMsg);
          backupSetEvent.fireLogServerWarnEvent(errMsg);
          return false;
        }
        boolean parentNotNull = lLastFile.getParentFile() != null;
        if ((parentNotNull) && ("USER_TYPE".equals(lastEntry.getItemType()))) {
          // The folder's full path is passed as the root, so the mailbox key is that path's last
          // component.
          addDeletedMailboxEntry(lPrevFullName, lastEntry);
        }
        // Children are recorded before the folder itself, so each deleted subtree is listed
        // bottom-up.
        scanForDeletions(previousNode2, null);
        
        deletedEntries.addEntry(lPrevFullName, lastEntry.getInfo());
        
        deletedFolderCount += 1;
        
        continue;
      }
      String lLastRelPath = lastEntry.getRelativePath();
      // Matching here uses relative path only, unlike the change walk, which also compares item
      // ids.
      if (currentEntries != null)
      {
        for (Iterator itCurrent2 = currentEntries.iterator(); itCurrent2.hasNext();)
        {
          FileEntry currentEntry = (FileEntry)itCurrent2.next();
          if ((currentEntry.isFile()) && 
            (currentEntry.getRelativePath().equals(lLastRelPath))) {
            continue nextEntry;
          }
        }
      }
      if (isDeleteEnabled())
      {
        deletedEntries.addEntry(lLastRelPath, lastEntry.getInfo());
        
        deletedFileCount += 1;
      }
    }
    return true;
  }
  
  /**
   * Final and unconditionally true, so every previous file without a current match is recorded as
   * deleted.
   */
  protected final boolean isDeleteEnabled()
  {
    return true;
  }
  
  private final void addNewMailboxEntry(String previousRoot, FileEntry entry)
    throws Exception
  {
    // previousRoot is currentUserRoot; while it is empty, no mailbox is recorded.
    if ("".equals(previousRoot)) {
      return;
    }
    if (entry.getRootPath().startsWith(previousRoot))
    {
      if (visitedRoots.containsKey(previousRoot)) {
        return;
      }
      // Only a negative quota fails, so at zero the mailbox is still recorded;
      // scanFolderForChanges catches the exception.
      if (mailboxQuotaLeft < 0) {
        throw new Exception(messages.getMessageWithArg("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", previousRoot));
      }
      newMailboxes.put(new File(previousRoot).getName(), entry.getDisplayName());
    }
  }
  
  /**
   * Keeps the given maps themselves, so the removals from existingMailboxes and the puts into
   * visitedRoots during buildFileList change the caller's maps too.
   */
  public final void setExistingState(HashMap visitedRoots, HashMap existingMailboxes, int mailboxQuotaLeft)
  {
    this.visitedRoots = visitedRoots;
    this.existingMailboxes = existingMailboxes;
    this.mailboxQuotaLeft = mailboxQuotaLeft;
  }
  
  private final void addDeletedMailboxEntry(String previousRoot, FileEntry entry)
  {
    if ("".equals(previousRoot)) {
      return;
    }
    if (visitedRoots.containsKey(previousRoot)) {
      return;
    }
    deletedMailboxes.put(new File(previousRoot).getName(), entry.getDisplayName());
  }
  
  /**
   * Collects the map's values as Strings and sorts them with the comparator; keys are dropped, so
   * a display name shared by two keys appears twice.
   */
  public final ArrayList getSortedValues(HashMap hashMap)
  {
    ArrayList list = new ArrayList(hashMap.size());
    
    Iterator it = hashMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      
      list.add((String)entry.getValue());
    }
    Collections.sort(list, comparator);
    
    return list;
  }
}
