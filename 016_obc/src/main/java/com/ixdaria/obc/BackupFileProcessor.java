/*
 * Records file entries into a backup set index through inherited BackupSetBase operations, and
 * reports progress and log messages through backupSetEvent. processFileEntries, updatePermission
 * and logBackedUpFile each add the shared listener to backupSetEvent on entry and remove it in a
 * finally block, so it stays attached only while one of them runs. When they finish normally, each
 * adds 1500 to the inherited progressBytes and fires a dialog event with the running total. The
 * early returns in updatePermission and logBackedUpFile skip that progress step.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.io.InputStream;

public class BackupFileProcessor extends BackupSetBase
{
 /**
  * Created once per processor and reused by every operation that attaches and detaches it.
  */
 private LogListener listener = null;

 public BackupFileProcessor(String inBackupSetId, String inIndexDriveFilePath, String inHashLookupPath, String inIndexDivisorId, GeneralEventSource inEventSource, BackupSetEvent inBackupSetEvent) throws InitException, OpenException
 {
  super(inBackupSetId, inIndexDriveFilePath, inHashLookupPath, false, null, inIndexDivisorId, inEventSource, inBackupSetEvent);
  listener = new BackupFileListener(this);

  // The constructor attaches the listener only when an event source is given, but the operation
  // methods call backupSetEvent without a null check.
  if (inBackupSetEvent != null)
   inBackupSetEvent.addListener(listener);
 }

 public final void detachListener()
 {
  if (backupSetEvent != null)
   backupSetEvent.removeListener(listener);
 }

 /**
  * For a type "F" entry, lists the parent directory in "Current" and finds the non-directory entry
  * whose full path equals the entry's pathname. If that entry is also type "F", each of its
  * version entries is copied from the pathname to the old pathname, with the checksum variant when
  * bChecksum is set. The result is inBytes plus each version's local file length: inBytes 100 with
  * versions of 40 and 60 bytes returns 200. With no match nothing is copied and inBytes comes back
  * unchanged.
  */
 public final long processFileEntries(FileEntry inFileEntry, String inBackupSetHierarchyId, boolean bChecksum, long inBytes) throws IOException
 {
  backupSetEvent.addListener(listener);
  try
  {
   String file = inFileEntry.getFile();
   String file_pathname = inFileEntry.getPathname();
   String old_file_pathname = inFileEntry.getOldPathname();

   String file_type = inFileEntry.getType();
   String file_signature = inFileEntry.getSignature();
   String file_hash_code = inFileEntry.getHashCode();
   inFileEntry.getPermission();

   if (file_signature == null)
   {
    file_signature = "";
   }

   if (file_hash_code == null)
   {
    file_hash_code = "";
   }

   if ("F".equals(file_type))
   {
    EntryIterator iter = listEntries("Current", PathUtil.getParentPath(file_pathname));

    // A null iterator is treated as an empty listing.
    while (iter!=null && iter.hasNext())
    {
     BackupFileInfo entry = (BackupFileInfo) iter.next();

     if (!entry.isDirectory())
     {
      if (entry.getFullPath().equals(file_pathname))
      {
       String type = entry.getFileType();

       if (type.equals("F"))
       {
        for (BackupFileInfo tempEntry : (Iterable<BackupFileInfo>) listVersionEntries("Current", file_pathname, type))
        {
         String temp_file_type = tempEntry.getFileType();
         String temp_file = tempEntry.getFileName();

         if (bChecksum == true)
         {
           copyEntryWithChecksum("Current", file_pathname, "Current", old_file_pathname, temp_file_type, temp_file, file, new CopyContext());
         }
         else
         {
          try
          {
           copyEntry("Current", file_pathname, "Current", old_file_pathname, temp_file_type, temp_file, file);
          }
          catch (IndexMissingException e)
          {
           // The index error is wrapped in an IOException, and the original is kept as its cause.
           IndexMissingException fe = new IndexMissingException("Backup File index is removed." + e);
           throw new IOException(fe.getMessage(), fe);
          }
         }

         inBytes += tempEntry.getLocalFile().length();
        }
        // Only the first matching path is processed.
        break;
       }
      }
     }
    }
   }

   // With checksum on, the entry is added under the hierarchy id even if no matching file was
   // found above.
   if (bChecksum)
    addEntry(inBackupSetHierarchyId, file_pathname, file_type);

   // Progress grows by a fixed 1500 per call, whatever the number of bytes copied.
   progressBytes += 1500;

   SizeStats ss = new SizeStats();
   ss.bytes = progressBytes;
   backupSetEvent.fireSetBackupDialogEvent(ss);

   return inBytes;
  }
  finally
  {
   // Runs on success and on exceptions, so a failed call does not leave the listener attached.
   backupSetEvent.removeListener(listener);
  }
 }

 /**
  * Finds the entry in "Current" and stores the new signature and hash code on it. When the stored
  * signature is null or empty, it only stores them and returns. Otherwise, with checksum on, it
  * first copies the entry into the hierarchy id, plus its companion record when one exists.
  */
 public final void updatePermission(FileEntry inFileEntry, String inBackupSetHierarchyId, boolean bChecksum) throws IOException
 {
  backupSetEvent.addListener(listener);
  String file_pathname = inFileEntry.getPathname();
  try
  {
   String file_signature = inFileEntry.getSignature();
   String file_hash_code = inFileEntry.getHashCode();
   String file_type = inFileEntry.getType();

   BackupFileInfo entry = findEntry("Current", file_pathname, file_type);

   // A missing entry is reported before any entry is changed.
   if (entry == null)
   {
    String message = "[BackupSet.doUpdatePermission] Backup File not found. File='" + file_pathname + "'";
    BaseTextNodeBase error_response = new BaseTextNodeBase(message);
    throw error_response;
   }

   String new_file_type = entry.getFileType();
   String file = entry.getFileName();
   String old_file_signature = entry.getSignature();

   if (old_file_signature == null || "".equals(old_file_signature))
   {
    entry.setSignature(file_signature);
    entry.setHashCode(file_hash_code);
       entry.markModified();
    updateEntry(entry);
    // This return skips the progress update and dialog event below.
    return;
   }
   else
   {
    if (bChecksum == true)
    {
     long temp_size = 0;
     long backup_update_permission_count = 0;
     temp_size += copyEntryWithChecksum("Current", file_pathname, inBackupSetHierarchyId, file_pathname, new_file_type, file, inBackupSetHierarchyId, new CopyContext()).getSize();
     backup_update_permission_count ++;

     // Companion record type: "F" maps to "C", any other type except "T" maps to "CD", and "T" has
     // no companion copy.
     if (!"T".equals(file_type))
     {
      String old_file_type = "C";
      if (!"F".equals(file_type))
       old_file_type = "CD";

      if (findIndexRecord("Current", file_pathname, old_file_type, file) != null)
      {
       temp_size += copyEntryWithChecksum("Current", file_pathname, inBackupSetHierarchyId, file_pathname, old_file_type, file, inBackupSetHierarchyId, new CopyContext()).getSize();
       backup_update_permission_count ++;
      }
     }
    }

    entry.setSignature(file_signature);
    entry.setHashCode(file_hash_code);
       entry.markModified();
    updateEntry(entry);
   }

   progressBytes += 1500;

   SizeStats ss = new SizeStats();
   ss.bytes = progressBytes;
   backupSetEvent.fireSetBackupDialogEvent(ss);

  }
  finally
  {
   backupSetEvent.removeListener(listener);
  }
 }

 /**
  * Logs one backed-up entry: directories are recorded as type "T" and all others as "F", and the
  * entry is then added under the hierarchy id.
  */
 public final void logBackedUpFile(BackupFileInfo inEntry, String inBackupSetHierarchyId, ObcRes resource, String inBackupType) throws IOException
 {
  backupSetEvent.addListener(listener);
  try
  {
   // A null entry returns before any event or progress update, and the finally block still
   // detaches the listener.
   if (inEntry == null)
    return;

   String file_type = "F";
   if (inEntry.isDirectory())
    file_type = "T";

   BackupLogEvent logMsgEvent = new BackupLogEvent();
   logMsgEvent.message = inBackupType;
   logMsgEvent.fileName = inEntry.getFullPath();
   logMsgEvent.type = 100;
   backupSetEvent.fireLogBackupEvent(logMsgEvent);

   backupSetEvent.fireLogInfoEvent(resource.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", inBackupType, inEntry.getFullPath()));

   addEntry(inBackupSetHierarchyId, inEntry.getFullPath(), file_type);

   progressBytes += 1500;

   SizeStats ss = new SizeStats();
   ss.bytes = progressBytes;
   backupSetEvent.fireSetBackupDialogEvent(ss);

  }
  finally
  {
   backupSetEvent.removeListener(listener);
  }
 }

 /**
  * Opens the entry's stream and returns it wrapped in a CloseableStream.
  */
 public final InputStream openFileStream(BackupFileInfo inEntry) throws IOException
 {
  InputStream in = inEntry.openInputStream();
  return new CloseableStream(in);
 }

 /**
  * Stores the current wall-clock time in milliseconds in the inherited startTime.
  */
 public final void markStartTime()
 {
  startTime = System.currentTimeMillis();
 }
}
