/*
 * Compares a source tree with a destination tree of backup entries and sorts the differences into
 * on-disk index lists of new, updated, deleted, moved, unchanged and permission-changed entries,
 * with running counters and a size estimate. generate runs the work in a fixed order. First
 * genNewFileList walks the destination children against the source entries and records new,
 * updated, unchanged and permission entries. Then genDeletedFileList walks the source children
 * against the destination entries and records what is gone, and matchNewToDeleted turns matching
 * new/deleted pairs into moves. The counters, pendingSize, estimatedSize, hasNonSystemFiles and
 * lastSkippedPath are instance state filled by these passes, and closeLists nulls the list fields,
 * so nothing that touches a list can run after it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class BackupSetChangeGenerator {
   /**
    * Taken from PlatformFlags.hasSecurityDescriptor; in isEqualPermission it decides whether a
    * root path compares only the SD= part of its comment.
    */
   private final static boolean checkPermission = PlatformFlags.hasSecurityDescriptor;
   /**
    * Lower-case extensions whose files count at full size in addToEstimatedSize, while other
    * extensions count at half; matching is exact after lower-casing the extension, so MP3 matches
    * but mp4 does not.
    */
   private final static Object[] mediaExtensions = { "aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx", "gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov",
                                                     "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "rmm", "rsml", "rv", "smi",
                                                     "smil", "snd", "ssm", "wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx" };
   /**
    * Registered with the dispatcher for the duration of generate and removed again in its finally
    * block.
    */
   protected LogEventListener listener = new ModifiedFlagListener(this);
   /**
    * True on any platform that is neither Mac nor Windows; isNetworkDriveRoot returns false for
    * it.
    */
   private static boolean otherOsFlag = !PlatformFlags.isMac && !PlatformFlags.isWindows;
   protected static ObcRes resourceBundle = ObcConfig.getRes();
   /**
    * os.version is compared as a string: 11.0 passes because it sorts after 10.2, 10.15.7 fails
    * compareTo because '1' sorts before '2' at index 3 but passes the 10\.1\d pattern, and 10.1.5
    * fails both and gives false.
    */
   protected static boolean isMacForkOs = PlatformFlags.isMac && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));
   /**
    * Checked at the start of each walk and inside the match loops; once true those return early
    * and generate skips the totals.
    */
   protected boolean cancelled = false;
   /**
    * When set, genNewFileList records files that pass its size checks into unchangedFiles; off by
    * default, so such files are otherwise just consumed.
    */
   protected boolean trackUnchanged = false;
   /**
    * These counters are raised by the walks and lowered by matchNewToDeleted for each move;
    * getTotalCount sums all eight of them.
    */
   protected int newFileCount = 0;
   protected int updatedFileCount = 0;
   protected int deletedFileCount = 0;
   protected int movedFileCount = 0;
   protected int unchangedFileCount = 0;
   protected int updatePermissionCount = 0;
   protected int deletedDirCount = 0;
   protected int newDirCount = 0;
   protected BackupSet backupSet;
   protected BackupSetEvent eventDispatcher;
   /**
    * Each list is an SftIndexFile in baseDir keyed by path; newFiles and deletedFiles take both
    * directories and files, which is why getDeletedCount can differ from deletedFileCount.
    */
   protected SftIndexFile newFiles;
   protected SftIndexFile updatedFiles;
   protected SftIndexFile deletedFiles;
   protected SftIndexFile movedFiles;
   protected SftIndexFile unchangedFiles;
   protected SftIndexFile permissionFiles;
   protected SftIndexFile deltaFiles;
   /**
    * Shared by all passes: every 64th walk call, or every 128th match step, forces System.gc and
    * runFinalization.
    */
   protected int gcCounter = 0;
   /**
    * Drive path stored by shouldSkipEmptyDrive when it skips an empty network drive;
    * genDeletedFileList does not record a deleted directory whose path is a prefix of it.
    */
   private String lastSkippedPath = "";
   /**
    * Sum of getCount over new and updated files, reduced again for each new file turned into a
    * move.
    */
   protected long pendingSize = 0l;
   /**
    * Bytes added by addToEstimatedSize, the full count for media-like names and half for others;
    * read by getEstimatedQuotaNeed.
    */
   public long estimatedSize = 0;
   /**
    * Set when a new or updated file other than SystemState.bkf is found; genDeletedFileList stops
    * early for database sets while it is still false.
    */
   private boolean hasNonSystemFiles = false;
   /**
    * Folder holding all index lists, chosen once in the constructor.
    */
   private File baseDir;

   protected static MacUtil macUtil = null;

   static {
      // Only fork-capable Macs get a MacUtil instance; elsewhere macUtil stays null.
      if (isMacForkOs) {
         macUtil = new MacUtil();
      }
   }

   /**
    * Builds but does not open the seven index lists; each gets the same folder, a name from the
    * getters below, a FileItem prototype and the value 15.
    */
   public BackupSetChangeGenerator(BackupSet backupSet, BackupSetEvent eventDispatcher) throws ConfigException, IOException {
      this.backupSet = backupSet;
      this.eventDispatcher = eventDispatcher;

      // Use the backup set's working folder, or the default one if it is not valid
      baseDir = backupSet.getDeltaDirectory();
      // Falls back to the IPC directory when the delta directory is not writable, so all list
      // files end up together in one folder.
      if (!backupSet.isWritableDirectory(baseDir)) {
         baseDir = backupSet.getIpcDirectory();
      }

      // Five of the names come from overridable getters, so a subclass can store those lists under
      // other names in the same folder.
      newFiles = new SftIndexFile(baseDir, getNewFileListName(), new FileItem(), 15);
      updatedFiles = new SftIndexFile(baseDir, getUpdatedFileListName(), new FileItem(), 15);
      deletedFiles = new SftIndexFile(baseDir, getDeletedFileListName(), new FileItem(), 15);
      movedFiles = new SftIndexFile(baseDir, getMovedFileListName(), new FileItem(), 15);
      unchangedFiles = new SftIndexFile(baseDir, getUnchangedFileListName(), new FileItem(), 15);
      permissionFiles = new SftIndexFile(baseDir, getPermissionFileListName(), new FileItem(), 15);
      deltaFiles = new SftIndexFile(baseDir, getDeltaFileListName(), new FileItem(), 15);
   }
     
   /**
    * Read only inside genNewFileList, so it must be set before generate to have any effect.
    */
   public final void setTrackUnchanged(boolean trackUnchanged) {
      this.trackUnchanged = trackUnchanged;
   }

   public String getNewFileListName() {
      return "NewFileList";
   }

   public String getUpdatedFileListName() {
      return "UpdatedFileList";
   }

   public String getDeletedFileListName() {
      return "DeletedFileList";
   }

   public String getMovedFileListName() {
      return "MovedFileList";
   }

   public String getUnchangedFileListName() {
      return "UnchangedFileList";
   }

   /**
    * Final, unlike the first five name getters, so these two names stay fixed in subclasses.
    */
   public final String getPermissionFileListName() {
      return "UPdatePermissionFileList";
   }

   public final String getDeltaFileListName() {
      return "DeltaFileList";
   }

   /**
    * Opens the six lists that the walks and getters use, all but deltaFiles; synchronized with
    * closeLists so an open and a close cannot interleave on one generator.
    */
   public final synchronized void openLists() throws IOException {
      Log.debugTag("BackupSetChangeFile", "Start");

      newFiles.open();
      updatedFiles.open();
      deletedFiles.open();
      movedFiles.open();
      unchangedFiles.open();
      permissionFiles.open();
   }

   /**
    * Closes the same six lists and nulls their fields, so any later getter, count or pass on this
    * generator throws NullPointerException.
    */
   public final synchronized void closeLists() throws IOException {
      newFiles.close();
      updatedFiles.close();
      deletedFiles.close();
      movedFiles.close();
      unchangedFiles.close();
      permissionFiles.close();

      newFiles = null;
      updatedFiles = null;
      deletedFiles = null;
      movedFiles = null;
      unchangedFiles = null;
      permissionFiles = null;
   }

   /**
    * Runs the three passes in order and reports each phase as a plain info log and as a LogEvent
    * at level -1, plus dialog messages for most phases. The order matters: genDeletedFileList
    * reads hasNonSystemFiles, which genNewFileList sets, and matchNewToDeleted needs both new and
    * deleted lists filled.
    */
   public void generate(BackupNode srcRoot, BackupNode dstRoot) throws IOException { 
      String logText;
      LogEvent logEvent;
      
      Log.debugTag("BackupSetChangeFile", "generate");
      
      // Added before the try so that the finally block removes it on every way out, including an
      // exception from a pass.
      eventDispatcher.addListener(listener);
      
      try {
         // Find new files (including directories)
         
         logText = resourceBundle.getMessage("BS_GETTING_NEW_FILES_LIST");
         eventDispatcher.fireLogInfoEvent(logText);
         // One LogEvent object is reused for the messages that follow; only the quota message gets
         // a fresh one.
         logEvent = new LogEvent();
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);
         
         // firstRun is passed unchanged into every recursive call, and permission changes are only
         // written to permissionFiles while it is true.
         genNewFileList(srcRoot, dstRoot, true);
         
         logText = resourceBundle.combineMessages("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resourceBundle.getMessage("BS_GETTING_NEW_FILES_LIST"), resourceBundle.getMessage("BS_COMPLETE"));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         
         // Updated files were already collected by genNewFileList, so this phase only reports its
         // start and completion.
         logText = resourceBundle.getMessage("BS_GETTING_UPDATED_FILES_LIST");
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);

         logText = resourceBundle.combineMessages("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resourceBundle.getMessage("BS_GETTING_UPDATED_FILES_LIST"), resourceBundle.getMessage("BS_COMPLETE"));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

         // Find deleted files (including directories)
         
         logText = resourceBundle.getMessage("BS_GETTING_DELETED_FILES_LIST");         
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);
         eventDispatcher.fireLogInfoEvent(logText);
         
         genDeletedFileList(srcRoot, dstRoot);
         
         logText = resourceBundle.combineMessages("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resourceBundle.getMessage("BS_GETTING_DELETED_FILES_LIST"), resourceBundle.getMessage("BS_COMPLETE"));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

         // Find moved (renamed) files (including directories)
         
         logText = resourceBundle.getMessage("BS_GETTING_MOVED_FILES_LIST");
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         
         // Pairs new and deleted files by key, getSize and the modified-time check; directories
         // are matched the same way if their entries meet those checks.
         matchNewToDeleted();

         logText = resourceBundle.combineMessages("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", resourceBundle.getMessage("BS_GETTING_MOVED_FILES_LIST"), resourceBundle.getMessage("BS_COMPLETE"));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

         // A cancelled run skips all totals and the quota estimate; the finally block still
         // removes the listener.
         if (cancelled) {
            return;
         }

         // Totals use the counters after matching, so files turned into moves no longer count as
         // new or deleted.
         logText = resourceBundle.formatMessage("BS_NEW_FILE_TOTAL", new Integer(newFileCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         
         logText = resourceBundle.formatMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(newDirCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         
         logText = resourceBundle.formatMessage("BS_UPDATED_FILE_TOTAL", new Integer(updatedFileCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         
         logText = resourceBundle.formatMessage("BS_DELETED_FILE_TOTAL", new Integer(deletedFileCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

         logText = resourceBundle.formatMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(deletedDirCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         
         logText = resourceBundle.formatMessage("BS_MOVED_FILE_TOTAL", new Integer(movedFileCount));
         eventDispatcher.fireLogInfoEvent(logText);
         logEvent.message = logText;
         logEvent.detail = "";
         logEvent.level = -1;
         eventDispatcher.fireLogBackupEvent(logEvent);            
         eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

         // Mac runs always report this total, under the resource key instead of the permission
         // key, and only this branch reports the quota estimate.
         if(backupSet.isBackupPermission() || PlatformFlags.isMac) {
    	    String strKey = "BS_UPDATE_PERMISSION_TOTAL";
            if (PlatformFlags.isMac) {
              strKey = "BS_UPDATE_RESOURCE_TOTAL";
            }
            logText = resourceBundle.formatMessage(strKey, new Integer(updatePermissionCount));
            eventDispatcher.fireLogInfoEvent(logText);
            logEvent.message = logText;
            logEvent.detail = "";
            logEvent.level = -1;
            eventDispatcher.fireLogBackupEvent(logEvent);            
            eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));

            // Adds 1536 bytes per new file and new directory to getEstimatedQuotaNeed; 3 new files
            // and 1 new directory add 4 × 1536 = 6144. The long cast keeps the product in long
            // arithmetic.
            long quotaNeed = getEstimatedQuotaNeed() + ((long) newFileCount + newDirCount) * 1536L;     	

            logText = resourceBundle.formatMessage("BS_EST_QUOTA_NEED", SizeFormatter.format(quotaNeed));
            eventDispatcher.fireLogInfoEvent(logText);
            logEvent = new LogEvent();
            logEvent.message = logText;
            logEvent.detail = "";
            logEvent.level = -1;
            eventDispatcher.fireLogBackupEvent(logEvent);
            eventDispatcher.fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0L));
         }
      } finally  {      
         eventDispatcher.removeListener(listener);
      }
   }

   /**
    * Compares the children of dstRoot with the entries of srcRoot at one folder level and recurses
    * into subfolders. Every matched source entry is removed from listLocal, so it is matched at
    * most once and later scans get shorter. A null srcRoot means the whole dstRoot subtree is new:
    * listLocal stays empty and every child goes to newFiles.
    */
   public final void genNewFileList(BackupNode srcRoot, BackupNode dstRoot, boolean firstRun) throws IOException {
      if (cancelled) {
         return;
      }

      // gcCounter & 63 is 0 on every 64th call, e.g. at 64 and 128, so full collections are spread
      // over long walks.
      gcCounter++;
      if ((gcCounter & 63) == 0) {
         System.gc();
         System.runFinalization();
      }

      Log.debugMethod("BackupSetChangeFile", "genNewFileList Entry", "");

      Iterator itrRemote = dstRoot.iterateChildren();
      // Source entries are fetched only when there is a source node and at least one destination
      // child; otherwise an empty list is used and everything counts as new.
      Collection listLocal = ((srcRoot != null) && itrRemote.hasNext() ? srcRoot.getEntries() : new LinkedList());

      LocalLoop: while (itrRemote.hasNext()) {
         FileEntry3 fiRemoteChild = (FileEntry3)itrRemote.next();
         Log.debugMethod("BackupSetChangeFile", "genNewFileList : local Loop", fiRemoteChild.getOwner());

         // Children for which isCompressed holds are handled as directories and are matched only
         // against source entries for which isCompressed also holds.
         if (fiRemoteChild.isCompressed()) { 
            // Child is a directory
            LocalFileTree liCurrent = new LocalFileTree(dstRoot.getStore(), fiRemoteChild.getLogString(), fiRemoteChild.getSize(), eventDispatcher);

            String dirLogString = fiRemoteChild.getLogString();

            if ((listLocal != null) && (listLocal.size() != 0)) {
               RemoteLoop: for (Iterator itrLocal = listLocal.iterator(); itrLocal.hasNext();) {
                  FileEntry3 FiLocalChild = (FileEntry3) itrLocal.next();

                  if (!FiLocalChild.isCompressed()) {
                     continue;
                  }

                  String sRemoteSubDirFullPath = FiLocalChild.getLogString();
                  
                  Log.debugTag("BackupSetChangeFile", "get path from remote tree sRemoteSubDirFullPath: " + sRemoteSubDirFullPath);
                  
                  // A directory matches on an equal getLogString, compared case-sensitively.
                  if (sRemoteSubDirFullPath.equals(dirLogString)) {
                     // Permission changes are looked for only in FILE sets that back up
                     // permissions, or on any Mac; an entry is recorded when both
                     // isEqualPermission and isSamePermission report a difference.
                     if ("FILE".equals(backupSet.getType())) {
                        if (backupSet.isBackupPermission() || PlatformFlags.isMac) {
                           if (!isEqualPermission(fiRemoteChild, FiLocalChild)) {
                              if (!isSamePermission(fiRemoteChild.getComment(), FiLocalChild.getComment(), true)) {
                                 Log.debugTag("BackupSetChangeFile", "Add to update permission, Update Permission: 'New="
                                                   + fiRemoteChild.getComment() + ", Old=" + FiLocalChild.getComment() + "'");
                                 // The recorded entry is the source entry's parent with the
                                 // destination comment copied onto it, keyed by its own path.
                                 if (firstRun) {
                                    FileEntry3 liTemp = FiLocalChild.getParent();
                                    liTemp.setComment(fiRemoteChild.getComment());
                                    permissionFiles.putEntry(liTemp.getPath(), liTemp);
                                    updatePermissionCount++;
                                    addToEstimatedSize(liTemp.getParent());
                                 }
                              }
                           }
                        }
                     }
                     
                     // Recurses into the matched folder, rebuilding the source side from the
                     // source store and using the destination folder built above.
                     genNewFileList(new RemoteFileTree(srcRoot.getStore(), sRemoteSubDirFullPath, eventDispatcher), liCurrent, firstRun);
                     // Removing the match keeps it from matching again and from being scanned for
                     // later children.
                     itrLocal.remove();
                     continue LocalLoop;
                  }
               }
               // No source folder matched, so the folder itself becomes new, and recursing with a
               // null source marks every descendant new as well.
               newFiles.putEntry(dirLogString, fiRemoteChild.getParent());
               ++newDirCount;
               Log.debugTag("BackupSetChangeFile", "Add To New Tree :Directory: " + dirLogString);
   
               genNewFileList(null, liCurrent, firstRun);
            } 
            else {               
               newFiles.putEntry(dirLogString, fiRemoteChild.getParent());
               ++newDirCount;
               Log.debugTag("BackupSetChangeFile", "Add to New Tree: Directory: " + dirLogString);
   
               genNewFileList(null, liCurrent, firstRun);
            }
         } 
         else {
            // File

            // Check for updated or permission changed
               
            long currentModified = 0;
            long localModified = 0;
            String path = fiRemoteChild.getPath();
            long fileSize = fiRemoteChild.getSize();

            // Files match only source entries for which isDeleted holds and whose getPath equals
            // the destination path exactly.
            if ((listLocal != null) && (listLocal.size() != 0)) {
               RemoteLoop: for (Iterator itrLocal = listLocal.iterator(); itrLocal.hasNext();) {
                  FileEntry3 FiLocalChild = (FileEntry3) itrLocal.next();

                  if (!FiLocalChild.isDeleted()) {
                     continue;
                  }

                  String sLocalFullPath = FiLocalChild.getPath();

                  if (sLocalFullPath.equals(path)) {
                     // localModified takes the destination child's getSize and currentModified the
                     // source's; these two values plus the getCount check in isEqualFileSize
                     // decide whether the file changed.
                     localModified = fileSize;
                     currentModified = FiLocalChild.getSize();

                     boolean whilteFile = currentModified == localModified && isEqualFileSize(fiRemoteChild, FiLocalChild);

                     Log.debugMethod("BackupSetChangeFile", "[Checking update]", "local LastModifed " + localModified + " Remote LastModifed " + currentModified);
                     if (!whilteFile) {
                       // Second chance for entries whose getName2 starts with two backslashes: the
                       // absolute difference minus 3,600,000 must be below 1000 and counts must
                       // match. A difference of 3,600,500 gives 500 and passes; the subtraction
                       // can go negative, so any difference below 3,601,000 passes, while
                       // 3,602,000 gives 2000 and fails.
                       whilteFile = (java.lang.Math.abs(localModified - currentModified) - 1000l * 60 * 60) < 1000 && fiRemoteChild.getName2().startsWith("\\\\") && isEqualFileSize(fiRemoteChild, FiLocalChild);
                     }
    			    
                     boolean isSameMacInfo = true;
                     if(isMacForkOs) {
                     }
                     // A changed file keeps the destination entry but takes flags, type, sequence,
                     // display name and file type from the source entry before it goes into
                     // updatedFiles under its exact path.
                     if (!whilteFile || !isSameMacInfo) {
                        fiRemoteChild.setFlags(FiLocalChild.getFlags());
                        fiRemoteChild.setType(FiLocalChild.getType());
                        fiRemoteChild.setSequence(FiLocalChild.getSequence());
                        fiRemoteChild.setDisplayName(FiLocalChild.getDisplayName());
                        fiRemoteChild.setFileType(FiLocalChild.getFileType());

                        updatedFiles.putEntry(path, fiRemoteChild.getParent());
                        ++updatedFileCount;
                        // pendingSize and the size estimate both use getCount of the recorded
                        // entry.
                        pendingSize += fiRemoteChild.getCount();
                        addToEstimatedSize(fiRemoteChild.getParent());

                        // SystemState.bkf alone does not count as an ordinary file for the
                        // database check in genDeletedFileList.
                        if (!path.equals("SystemState.bkf")) {
                           hasNonSystemFiles = true;
                        }
                     } 
                     else { 
                        // A file that passed the size checks still gets the permission check, here
                        // with isCheckingNewFiles false.
                        if ("FILE".equals(backupSet.getType())) {
                           if (backupSet.isBackupPermission() || PlatformFlags.isMac) {
                              if (!isEqualPermission(fiRemoteChild, FiLocalChild)) {
                                 if (!isSamePermission(fiRemoteChild.getComment(), FiLocalChild.getComment(), false)) {
                                    Log.debugTag("BackupSetChangeFile", "Add to Update Permission tree: 'New="
                                                      + fiRemoteChild.getComment() + ", Old=" + FiLocalChild.getComment() + "'");
                                    if (firstRun) {
                                       FileEntry3 localToRemote = FiLocalChild.getParent();
                                       localToRemote.setComment(fiRemoteChild.getComment());
                                       permissionFiles.putEntry(localToRemote.getPath(), localToRemote);
                                       updatePermissionCount++;
                                       addToEstimatedSize(localToRemote.getParent());
                                    }
                                 }
                              }
                           }
                        }

                        if (trackUnchanged) {
                           unchangedFiles.putEntry(path, fiRemoteChild.getParent());
                           ++unchangedFileCount;
                        }
                     }

                     Log.debugMethod("BackupSetChangeFile", "genNewFileList", "remove itrRemote ");
                     // The source entry is consumed whether the file was updated or not, so it
                     // cannot be matched by a later child.
                     itrLocal.remove();
                     Log.debugMethod("BackupSetChangeFile", "genNewFileList", "continue LocalLoop");
                     continue LocalLoop;
                  }
               }
               // Unmatched files are new; on Windows the key is lower-cased, which fits the
               // lower-cased keys that matchNewToDeleted looks up.
               String logString = path;
               if (PlatformFlags.isWindows) {
                  logString = logString.toLowerCase();
               }

               newFiles.putEntry(logString, fiRemoteChild.getParent());
               ++newFileCount;
               pendingSize += fiRemoteChild.getCount();
               addToEstimatedSize(fiRemoteChild.getParent());
               Log.debugTag("BackupSetChangeFile", "Add To New Tree: File:" + path);

               if (!path.equals("SystemState.bkf")) {
                     hasNonSystemFiles = true;
               }
            } 
            else {
               // Same handling as above for a level that has no source entries at all.
               String logString = path;
               if (PlatformFlags.isWindows) {
                  logString = logString.toLowerCase();
               }

               newFiles.putEntry(logString, fiRemoteChild.getParent());
               ++newFileCount;
               pendingSize += fiRemoteChild.getCount();
               addToEstimatedSize(fiRemoteChild.getParent());

               if (!path.equals("SystemState.bkf")) {
                  hasNonSystemFiles = true;
               }
            }
         }
      }
      
   }

   /**
    * Walks the children of srcRoot against the entries of dstRoot, the reverse of genNewFileList,
    * and records source entries without a destination counterpart in deletedFiles. Returns whether
    * the subtree was complete; a folder is only recorded as deleted when all of its contents were
    * handled, otherwise it and its parents are kept. srcRoot must not be null, while a null
    * dstRoot means nothing under srcRoot exists any more.
    */
   protected boolean genDeletedFileList(BackupNode srcRoot, BackupNode dstRoot) throws IOException {
      // Database sets with no new or updated file besides SystemState.bkf stop here and report
      // complete, so nothing is deleted; this depends on genNewFileList having run first.
      if (isEnabledDatabase() && !hasNonSystemFiles) {
         if (!backupSet.isSuppressNoFileWarning()) {
            eventDispatcher.fireLogWarnEvent(resourceBundle.getMessage("NO_FILE_UPLOAD"));
         }
         return true;
      }

      if (cancelled) {
         return true;
      }

      gcCounter++;
      if ((gcCounter & 63) == 0) {
         System.gc();
         System.runFinalization();
      }

      // Starts true and, through the guarded assignments below, can only turn false; one
      // incomplete child keeps its whole folder from being recorded.
      boolean isCompletedBackup = true;

      Iterator itrLocal = srcRoot.iterateChildren();
      Collection listRemote = ((dstRoot != null) && itrLocal.hasNext() ? dstRoot.getEntries() : new LinkedList());

      RemoteLoop: while (itrLocal.hasNext()) {
         FileEntry3 fiLocalChild = (FileEntry3) itrLocal.next();
         
         Log.debugMethod("BackupSetChangeFile", "genDeletedFileList remote File Path", fiLocalChild.getOwner());
         
         if (fiLocalChild.isCompressed()) {
            // Child is a directory
            RemoteFileTree liLocale = new RemoteFileTree(srcRoot.getStore(), fiLocalChild.getLogString(), eventDispatcher);
            String sLocalDirFullPath = fiLocalChild.getLogString();
            
            if ((listRemote != null) && (listRemote.size() != 0)) {
               LocalLoop: for (Iterator itrRemote = listRemote.iterator(); itrRemote.hasNext();) {
                  FileEntry3 FiRemoteChild = (FileEntry3) itrRemote.next();
                  
                  if (!FiRemoteChild.isCompressed()) {
                     continue;
                  }

                  String sRemoteSubDirFullPath = FiRemoteChild.getLogString();
                  
                  Log.debugMethod("BackupSetChangeFile", "genDeletedFileList: Local path", sRemoteSubDirFullPath);
                  
                  // Matching folders recurse with the destination folder as a LocalFileTree, fold
                  // the child result into this level's result, and then drop the destination
                  // entry.
                  if (fiLocalChild.getLogString().equals(sRemoteSubDirFullPath)) {
                     boolean isSubFolderComplete = genDeletedFileList(liLocale, new LocalFileTree(dstRoot.getStore(), sRemoteSubDirFullPath, FiRemoteChild.getSize(), eventDispatcher));
                     if (isCompletedBackup) {
                        isCompletedBackup = isSubFolderComplete;
                     }
                        
                     itrRemote.remove();
                     continue RemoteLoop;
                  }
               }
               
               File localDir = new File(sLocalDirFullPath);      

               // A skipped empty drive is passed over here without changing the result, except
               // when the path or its parent is two backslashes alone.
               if (shouldSkipEmptyDrive(fiLocalChild) && !"\\\\".equals(sLocalDirFullPath) && !"\\\\".equals(localDir.getParent())) {               
                  continue;
               }
               
               // Recursing with no destination side visits the folder's contents, so their own
               // deletions are recorded before the folder itself.
               boolean isSubFolderComplete = genDeletedFileList(liLocale, null);
               if (isCompletedBackup) {
                  isCompletedBackup = isSubFolderComplete;
               }
                  
               // With deletion enabled, a folder is recorded only once it is complete and not kept
               // by CDP; a missing backup file or a CDP keep marks the level incomplete instead.
               if (isDeletionEnabled()) {
                  if (isBackupFileMissing(fiLocalChild)) {
                     if (isCompletedBackup) {
                         isCompletedBackup = false;
                     }
                     continue;
                  }
                  else if (!isKeptByCdp(fiLocalChild) && isCompletedBackup) {
                     // A folder that is a prefix of the last skipped network drive, e.g. \\srv
                     // after \\srv\share was skipped, is not recorded but still ends this child.
                     if (!lastSkippedPath.startsWith(sLocalDirFullPath)) {
                        deletedFiles.putEntry(sLocalDirFullPath, fiLocalChild.getParent());
                        ++deletedDirCount;
                        Log.debugTag("BackupSetChangeFile", "Add to Delete Tree: Directory: " + sLocalDirFullPath); 
                     }
                     
                     continue;
                  }
                  
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
               }
            } 
            else {               
               File localDir = new File(sLocalDirFullPath);      

               // With no destination entries at this level, a skipped empty drive also marks the
               // level incomplete.
               if (shouldSkipEmptyDrive(fiLocalChild) && !"\\\\".equals(sLocalDirFullPath) && !"\\\\".equals(localDir.getParent())) {
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
                  
                  continue;
               }
               
               boolean isSubFolderComplete = genDeletedFileList(liLocale, null);
               if (isCompletedBackup) {
                  isCompletedBackup = isSubFolderComplete;
               }
                  
               if (isDeletionEnabled()) {
                  if (isBackupFileMissing(fiLocalChild)) {
                     if (isCompletedBackup) {
                         isCompletedBackup = false;
                     }
                     continue;
                  }
                  else if (!isKeptByCdp(fiLocalChild) && isCompletedBackup) {
                     if (!lastSkippedPath.startsWith(sLocalDirFullPath)) {
                        deletedFiles.putEntry(sLocalDirFullPath, fiLocalChild.getParent());
                        ++deletedDirCount;
                        Log.debugTag("BackupSetChangeFile", "Add to Delete Tree: Directory: " + sLocalDirFullPath); 
                     }
                     
                     continue;
                  }
                  
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
               }   
            }
         } 
         else {
            // File
    
            String path = fiLocalChild.getPath();
    
            // A source file that still has a destination entry with isDeleted set and an exactly
            // equal path is consumed and left alone.
            if ((listRemote != null) && (listRemote.size() != 0)) { 	
               LocalLoop: for (Iterator itrRemote = listRemote.iterator(); itrRemote.hasNext();) {
                  FileEntry3 FiRemoteChild = (FileEntry3) itrRemote.next();
    
                  if (!FiRemoteChild.isDeleted()) {
                     continue;
                  }
    
                  String sRemoteFullPath = FiRemoteChild.getPath();
    
                  if (sRemoteFullPath.equals(path)) {
                     itrRemote.remove();
                     continue RemoteLoop;
                  }
               }		
               
               // With deletion disabled, the file is left unrecorded here and the result is not
               // touched.
               if (isDeletionEnabled()) {  
                  String logString = path;
                  if (PlatformFlags.isWindows) {
                     logString = logString.toLowerCase();		    
                  }		     
    
                  // A missing backup file is logged and marks the level incomplete; the loop then
                  // moves on just as in the other cases.
                  if (isBackupFileMissing(fiLocalChild)) {
                     if (isCompletedBackup) {
                        isCompletedBackup = false;
                     }
                     eventDispatcher.fireLogInfoEvent(resourceBundle.formatMessage("DB_BACKUP_FILE_DOES_NOT_EXIST", fiLocalChild.getOwner()));                     
                  }
                  else if (shouldSkipEmptyDrive(fiLocalChild)) {
                     if (isCompletedBackup) {
                        isCompletedBackup = false;
                     }
                     
                     continue;
                  }    
                  else if (!isKeptByCdp(fiLocalChild) && isCompletedBackup) {
                     deletedFiles.putEntry(logString, fiLocalChild.getParent());
                     ++deletedFileCount;
    
                     Log.debugTag("BackupSetChangeFile", "Add to Delete Tree: File: " + path);
                  }
                  else {
                     if (isCompletedBackup) {
                        isCompletedBackup = false;
                     }
                  }
               }
            } 
            else {
               // With no destination entries at this level, disabled deletion marks the level
               // incomplete.
               if (!isDeletionEnabled()) { 
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
                  
                  continue;
               }
    
               String logString = path;
    
               if (PlatformFlags.isWindows) {
                  logString = logString.toLowerCase();
               }
    
               if (isBackupFileMissing(fiLocalChild)) {
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
                  eventDispatcher.fireLogInfoEvent(resourceBundle.formatMessage("DB_BACKUP_FILE_DOES_NOT_EXIST", fiLocalChild.getOwner()));           
               }
               else if (shouldSkipEmptyDrive(fiLocalChild)) {
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
                  
                  continue;
               }
               else if (!isKeptByCdp(fiLocalChild) && isCompletedBackup) {
                  deletedFiles.putEntry(logString, fiLocalChild.getParent());
                  ++deletedFileCount;
    
                  Log.debugTag("BackupSetChangeFile", "Add to Delete Tree: File: " + path);
               }
               else  {
                  if (isCompletedBackup) {
                     isCompletedBackup = false;
                  }
               }
            }
         }
      }
      
      // The caller folds this into its own result to decide whether the parent folder itself may
      // be recorded.
      return isCompletedBackup;
   }

   /**
    * Always true here; being protected and not final, a subclass can override it so that no
    * deletions are recorded.
    */
   protected boolean isDeletionEnabled() {
      return true;
   }

   /**
    * Turns a new entry and a deleted entry into one moved entry when they share a key, their
    * getSize is equal, and the deleted entry's getCount equals the new entry's getModifiedTime.
    * The outer loop runs over whichever list has the smaller file counter, and candidates come
    * from findByKey on the other list. A move removes both entries, adjusts both counters and
    * pendingSize, and is stored under the outer entry's key.
    */
   protected final void matchNewToDeleted() throws IOException {
      // Only the file counters decide, e.g. 2 new against 5 deleted files loops over newFiles;
      // directory counts play no part.
      if (newFileCount < deletedFileCount) {
         // -- Outer loop by the check number of new files --
    
         for (Iterator itrNewFile = newFiles.entryIterator(); itrNewFile.hasNext();) {
            if (cancelled) {
               return;
            }
            gcCounter++;
        
            // Every 128th step, e.g. 128 and 256, forces a collection.
            if ((gcCounter & 127) == 0) {
               System.gc();
               System.runFinalization();
            }

            FileEntry3 fiNew = (FileEntry3) itrNewFile.next();
            String sFullDisplayName = fiNew.getLogString();
        
            String sKeyId = fiNew.getPath();
            long lModify = fiNew.getModifiedTime();        
            String logString = sKeyId;
        
            if (PlatformFlags.isWindows) {
               logString = logString.toLowerCase();
            }
        
            // On Windows the key is lower-cased to meet the lower-cased keys written by the walks.
            for (Iterator itrDeleted = deletedFiles.findByKey(logString).iterator(); itrDeleted.hasNext();) {
               if (cancelled) {
                  return;
               }
        
               FileEntry3 FiDeletedCandidate = (FileEntry3) itrDeleted.next();
        
               // Size must match before the time check is tried.
               if (fiNew.getSize() != FiDeletedCandidate.getSize()) {
                  continue;
               }
        
               try{      		        
                  FiDeletedCandidate.getDisplayName();
			    
                  try{        			
                     if (FiDeletedCandidate.getCount() == lModify) {
                        // The moved entry is built from the deleted entry's parent and given the
                        // new entry's getLogString and comment.
                        FileEntry3 dummy = FiDeletedCandidate.getParent();
                        dummy.setLastModified(fiNew.getLogString());

                        // Take the comment from the new entry
                        dummy.setComment(fiNew.getComment());
        
                        movedFiles.putEntry(sKeyId, dummy);
                        movedFileCount++;
        
                        deletedFiles.removeEntry(FiDeletedCandidate);
                        deletedFileCount--;
        
                        newFiles.removeEntry(fiNew);
                        newFileCount--;
                        
                        pendingSize -= fiNew.getCount();
        
                        // At most one move per new entry; the break also stops the scan right
                        // after both lists changed.
                        break;
                     }
                  }
                  finally {
                  }
               }         
               catch (Exception e) {
                  // A failure while matching one candidate is reported as a file-system error and
                  // the scan goes on with the next candidate.
                  eventDispatcher.fireFSErrorEvent(e.getMessage());
               }
            }
         }
      } 
      else {   
         // -- Outer loop by the check number of deleted files --   
    
         for (Iterator itrDeleted = deletedFiles.entryIterator(); itrDeleted.hasNext();) {
            if (cancelled) {
               return;
            }
        
            gcCounter++;
        
            if ((gcCounter & 127) == 0) {
               System.gc();
               System.runFinalization();
            }
        
            FileEntry3 FiDeletedCandidate = (FileEntry3) itrDeleted.next();	    
            String sPath = FiDeletedCandidate.getPath();
            String logString = sPath;
            if (PlatformFlags.isWindows) {
               logString = logString.toLowerCase();
            }
        
            // Mirror of the branch above, with deleted entries as the outer loop and each move
            // keyed by the deleted entry's path.
            for (Iterator itrNewFile = newFiles.findByKey(logString).iterator(); itrNewFile.hasNext();) {
               if (cancelled) {
                  return;
               }
        
               FileEntry3 fiNew = (FileEntry3) itrNewFile.next();
            	 
               if (FiDeletedCandidate.getSize() != fiNew.getSize()) {
                  continue;
               }
            	 
               String sFullDisplayName = fiNew.getLogString();
               long lModify = fiNew.getModifiedTime();
                 
               // In this branch failures are caught and ignored, so the scan simply moves to the
               // next candidate.
               try{
                  FiDeletedCandidate.getDisplayName();
                  
                  try{
                     if (lModify == FiDeletedCandidate.getCount()) {
                        FileEntry3 dummy = FiDeletedCandidate.getParent();
                        dummy.setLastModified(fiNew.getLogString());

                        // Take the comment from the new entry
                        dummy.setComment(fiNew.getComment());

                        movedFiles.putEntry(sPath, dummy);
                        movedFileCount++;

                        deletedFiles.removeEntry(FiDeletedCandidate);
                        deletedFileCount--;

                        newFiles.removeEntry(fiNew);
                        newFileCount--;
                        
                        pendingSize -= fiNew.getCount();
                        
                        break;
                     }
                  }
                  finally{
                  }
               }
               catch (Exception e){
               }
            }
         }
      }
   }

   /**
    * A looser pairing than matchNewToDeleted: an equal key and getSize alone make a move, and the
    * moved entry gets file type F. It picks the smaller list for the outer loop in the same way
    * and jumps to the next outer entry after its first match.
    */
   protected final void matchDeletedToNew() throws IOException {
      if (newFileCount < deletedFileCount) {
         // -- Outer loop by the check number of new files --
    
         NextNew: for (Iterator itrNewFile = newFiles.entryIterator(); itrNewFile.hasNext();) {
            if (cancelled) {
               return;
            }
    
            gcCounter++;
    
            if ((gcCounter & 127) == 0) {
               System.gc();
               System.runFinalization();
            }
    
            FileEntry3 fiNew = (FileEntry3) itrNewFile.next();
            String sPath = fiNew.getPath();
            String logString = sPath;
    
            if (PlatformFlags.isWindows) {
               logString = logString.toLowerCase();
            }
    
            for (Iterator itrDeleted = deletedFiles.findByKey(logString).iterator(); itrDeleted.hasNext();) {
               if (cancelled) {
                  return;
               }
    
               FileEntry3 FiDeletedCandidate = (FileEntry3) itrDeleted.next();
    
               if (fiNew.getSize() == FiDeletedCandidate.getSize()) {
                  FileEntry3 dummy = FiDeletedCandidate.getParent();
                  // Take the comment from the new entry
                  dummy.setComment(fiNew.getComment());
                  dummy.setLastModified(fiNew.getLogString());
    		  dummy.setFileType("F");

                  movedFiles.putEntry(sPath, dummy);
                  movedFileCount++;
    
                  deletedFiles.removeEntry(FiDeletedCandidate);
                  deletedFileCount--;
    
                  newFiles.removeEntry(fiNew);
                  newFileCount--;
                  
                  pendingSize -= fiNew.getCount();
    
                  continue NextNew;
               }
            }
         }
      } 
      else {
         // -- Outer loop by the check number of deleted files --
    
         NextDeleted: for (Iterator itrDeleted = deletedFiles.entryIterator(); itrDeleted.hasNext();) {
            if (cancelled) {
               return;
            }
    
            gcCounter++;
    
            if ((gcCounter & 127) == 0) {
               System.gc();
               System.runFinalization();
            }
    
            FileEntry3 FiDeletedCandidate = (FileEntry3) itrDeleted.next();    
            String sPath = FiDeletedCandidate.getPath();
            String logString = sPath;
    
            if (PlatformFlags.isWindows) {
               logString = logString.toLowerCase();
            }
    
            for (Iterator itrNewFile = newFiles.findByKey(logString).iterator(); itrNewFile.hasNext();) {
               if (cancelled) {
                  return;
               }
    
               FileEntry3 fiNew = (FileEntry3) itrNewFile.next();
                 
               if (FiDeletedCandidate.getSize() == fiNew.getSize()) {
                  FileEntry3 dummy = FiDeletedCandidate.getParent();
                  // Take the comment from the new entry
                  dummy.setComment(fiNew.getComment());
                  dummy.setLastModified(fiNew.getLogString());
		  dummy.setFileType("F");

                  movedFiles.putEntry(sPath, dummy);
                  movedFileCount++;
    
                  deletedFiles.removeEntry(FiDeletedCandidate);
                  deletedFileCount--;
    
                  newFiles.removeEntry(fiNew);
                  newFileCount--;
                  
                  pendingSize -= fiNew.getCount();
    
                  continue NextDeleted;
               }
            }
         }
      }
   }

   protected final boolean isCancelled() {
      return cancelled;
   }

   /**
    * On Mac, / and /Volumes/ count, as does an existing directory exactly one level under
    * /Volumes/: /Volumes/Data/ trims to /Volumes/Data, which has no slash from index 10 on. On
    * Windows, UNC paths not in the \\?\ form count when at most one backslash remains after
    * trimming, so \\srv and \\srv\share are roots and \\srv\share\dir is not. Other platforms give
    * false.
    */
   protected static final boolean isNetworkDriveRoot(String sPath) {
      if(PlatformFlags.isMac){            
         String MAC_BACKUP_VOLUME_ROOT  = "/Volumes/";
         
         if ("/".equals(sPath) || MAC_BACKUP_VOLUME_ROOT.equals(sPath)) {
            return true;
	 }
	 
	 String NormalizedPath = StringUtil.removeTrailing(sPath,"/");
	 
	 if (NormalizedPath.startsWith(MAC_BACKUP_VOLUME_ROOT) && 
	    NormalizedPath.length() > MAC_BACKUP_VOLUME_ROOT.length() &&
	    NormalizedPath.indexOf("/", MAC_BACKUP_VOLUME_ROOT.length() + 1) == -1){
		    
            // This check reads the file system, so the path must exist as a directory at call
            // time.
            if(new File(sPath).isDirectory()){
               return true;
            }
         }
      }
      
      if (PlatformFlags.isWindows) {
         String sUNCPrefix = "\\\\";
         String sUNCPlusPrefix = "\\\\?\\";
         
         if (sPath.startsWith(sUNCPrefix) && !sPath.startsWith(sUNCPlusPrefix)) {
            String sRest = StringUtil.removeLeading(sPath, sUNCPrefix);
            sRest = StringUtil.removeTrailing(sRest, "\\");
            int indexOfBackslash = sRest.indexOf("\\");
                    
            if (indexOfBackslash == -1) {
               return true;
            }
            return sRest.indexOf("\\", indexOfBackslash + 1) == -1;
         }
      }
      else if ((PlatformFlags.isUnix) || (otherOsFlag)) {
         return false;
      }
      return false;
   }

   /**
    * Windows only: empty or non-numeric text gives false, and among numeric codes only 2 and 6
    * give true.
    */
   protected static final boolean isRemovableDriveType(String sDriveType) {
      if (PlatformFlags.isWindows) {
         if (("".equals(sDriveType))) {
            return false;
         }
         				
         int nDriveType = 0;
    
         try {
            nDriveType = Integer.parseInt(sDriveType);
         } 
         catch (Exception e) {
            return false;
         }
           
		return (nDriveType == 6) || (nDriveType == 2);    		
      }
      else{
         return false;    
      }
   }

   public final Iterator getNewFiles() {
      return newFiles.entryIterator();
   }

   public final Iterator getUpdatedFiles() {
      return updatedFiles.entryIterator();
   }

   public final Iterator getDeletedFiles() {
      return deletedFiles.entryIterator();
   }

   public final Iterator getMovedFiles() {
      return movedFiles.entryIterator();
   }

   public final Iterator getUnchangedFiles() {
      return unchangedFiles.entryIterator();
   }

   public final Iterator getPermissionFiles() {
      return permissionFiles.entryIterator();
   }

   /**
    * Counts stored entries, directories included, so it can differ from deletedFileCount, which
    * counts files only.
    */
   public final int getDeletedCount() {
      return deletedFiles.countEntries();
   }

   public final int getMovedCount() {
      return movedFiles.countEntries();
   }

   public final int getUnchangedCount() {
      return unchangedFiles.countEntries();
   }

   public final int getPermissionCount() {
      return permissionFiles.countEntries();
   }

   /**
    * Callers pass the destination comment first and the source comment second. With
    * COMPARE_PERMISSION_LENGTH off, fork-capable Macs compare only the text between INFO= and
    * FORK= via isSameMacInfo, and null, empty or unmarked strings count as different; elsewhere
    * the strings must be equal. With it on, they count as the same only when their UTF-8 lengths
    * differ by exactly the 2 bytes of AI: 40 and 42 pass, 40 and 40 do not. Any exception, e.g.
    * from a null string, gives false.
    */
   public final boolean isSamePermission(String sOldPermission, String sNewPermission, boolean isCheckingNewFiles) {
      boolean rc = true;

      Log.debugMethod("BackupSetChangeFile", "checking SamePermission", sOldPermission + " , " + sNewPermission);

      try{
         if(!AppConfig.COMPARE_PERMISSION_LENGTH) {
            if (isMacForkOs) {
               Log.debugMethod("BackupSetChangeFile", "isSamePermission", "IS_MAC_FORK_OS");
               rc = false;

               if (("".equals(sOldPermission) || sOldPermission == null)
                   || ("".equals(sNewPermission) || sNewPermission == null)) {
                  return false;
               }

               // substring throws when FORK= comes before INFO=, and the outer catch turns that
               // into false.
               int InfoStartIndex = sOldPermission.indexOf("INFO=");
               int InfoEndIndex = sOldPermission.indexOf("FORK=");

               if (InfoStartIndex < 0 || InfoEndIndex < 0) {
                  return false;
               }

               String sOldPermMacInfo = sOldPermission.substring(InfoStartIndex + "INFO=".length(), InfoEndIndex);

               InfoStartIndex = sNewPermission.indexOf("INFO=");
               InfoEndIndex = sNewPermission.indexOf("FORK=");
               
               if (InfoStartIndex < 0 || InfoEndIndex < 0) {
                  return false;
               }

               String sNewPermMacInfo = sNewPermission.substring(InfoStartIndex + "INFO=".length(), InfoEndIndex);

               if (isSameMacInfo(sOldPermMacInfo, sNewPermMacInfo, isCheckingNewFiles)) {
                  return true;
               } 
               else {
                  return false;
               }
            } 
            else {      
               rc = sOldPermission.equals(sNewPermission);
            }
         }
         else {
            try{
               int oldPermLen = sOldPermission.getBytes("UTF8").length;
               int newPermLen = sNewPermission.getBytes("UTF8").length;
               int addedAILen = "AI".getBytes("UTF8").length;
               if (Math.abs( oldPermLen - newPermLen) == addedAILen) {
                  return true;
               }
            }
            catch(UnsupportedEncodingException e){
            }
            finally{
            }
            rc = false;
         }
      }
      catch (Exception e){
         rc = false;
         Log.debugMethod("BackupSetChangeFile", "Error ", e.getMessage());
      }
      return rc;
   }

   /**
    * Decodes both Base64 strings and lets MacUtil compare the bytes; undecodable input or any
    * other exception yields false.
    */
   public final boolean isSameMacInfo(String sMacInfo1, String sMacInfo2, boolean isCheckingNewFiles) {
      boolean rc = false;

      try {
         byte[] bOldBKFInfo = Base64Codec.decode(sMacInfo1);
         byte[] bNewBKFInfo = Base64Codec.decode(sMacInfo2);

         rc = MacUtil.isInfoEqual(bOldBKFInfo, bNewBKFInfo, isCheckingNewFiles);
      }
      catch (Exception e) {
      }
      return rc;
   }

   /**
    * Prefix test against every root path from PathUtil, so any path that starts with a listed root
    * is a system path.
    */
   public final boolean isInSystemPath(String sPath) {
      String[] sSystemPathList = PathUtil.getRootPaths();
      for (int path = 0; path < sSystemPathList.length; path++) {
         if (sPath.startsWith(sSystemPathList[path])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Only Windows FILE sets can skip. isEmpty holds when the drive path is selected, partially
    * selected or a selected file. A network drive root with isEmpty set is skipped. So is a
    * removable drive outside every root path with isEmpty set, with a warning. Everything else,
    * including drives in the selected source paths, returns false.
    */
   public final boolean shouldSkipEmptyDrive(FileEntry3 fileChild) {
      if (PlatformFlags.isWindows) {
         String sDriveFullName = fileChild.getLogString();
         File fileCheckEmpty = new File(sDriveFullName);
         boolean isEmpty = backupSet.isSelected(sDriveFullName) || backupSet.isPartiallySelected(sDriveFullName) || backupSet.isSelectedFile(fileCheckEmpty);
          
         // check network drives
         if (backupSet.getType().equals("FILE")) {
            if (isNetworkDriveRoot(fileChild.getOwner())) {
          
               // check for empty network drive
               if (isEmpty) {
                  // A path that is two backslashes alone, or whose parent is, is skipped without a
                  // warning and without touching lastSkippedPath.
                  if (!"\\\\".equals(sDriveFullName) && !"\\\\".equals(fileCheckEmpty.getParent())) {
                     String sEmptyDriveMsg = resourceBundle.formatMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", fileChild.getOwner());
                     eventDispatcher.fireLogWarnEvent(sEmptyDriveMsg);
                     eventDispatcher.fireLogServerWarnEvent(sEmptyDriveMsg);
                     lastSkippedPath = sDriveFullName;
                  }
                  return true;
               }
          
            }
            else if (isRemovableDriveType(fileChild.getOwnerName()) && !isInSystemPath(fileChild.getOwner())) {
      	       // check for removable drives
               if (isEmpty) {
                  String sRemoveableDriveMsg = resourceBundle.formatMessage("BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", fileChild.getOwner());
                  eventDispatcher.fireLogWarnEvent(sRemoveableDriveMsg);
                  eventDispatcher.fireLogServerWarnEvent(sRemoveableDriveMsg);
                  return true;
               }
            }
            else if(backupSet.getSelectedPaths().contains(fileChild.getOwner())) {
   	       // Do not skip drives that are part of the source list
               return false;
            }
         }
      }
      return false;
   }

   /**
    * Sum of all eight counters; after matching, a move counts once and the new and deleted files
    * it replaced no longer count.
    */
   public final int getTotalCount() {
      return newFileCount + updatedFileCount + deletedFileCount + movedFileCount + unchangedFileCount + updatePermissionCount + deletedDirCount + newDirCount;
   }

   public final long getPendingSize() {
      return pendingSize;
   }

   /**
    * Database set types for which genDeletedFileList stops when no ordinary file changed.
    */
   private final boolean isEnabledDatabase() {
      return (backupSet.getType().equals("Microsoft Exchange Server") || backupSet.getType().equals("Microsoft SQL Server") || backupSet.getType().equals("MySQL") || backupSet.getType().equals("Oracle Database Server"));
   }

   /**
    * Windows compares against the PathUtil root paths exactly; elsewhere only / is a root.
    */
   public final boolean isRootPath(String sPath) {
      if (PlatformFlags.isWindows) {
         String[] sSystemPathList = PathUtil.getRootPaths();
         for (int path = 0; path < sSystemPathList.length; path++) {
            if (sPath.equals(sSystemPathList[path])) {
               return true;
            }
         }
         return false;
      }
      return "/".equals(sPath);
   }

   /**
    * With checkPermission, an empty SD= part on the destination comment counts as equal, a root
    * path compares only the text after SD=, and other paths, or comments without SD=, compare in
    * full. Without checkPermission, root paths always count as equal and other paths compare full
    * comments.
    */
   public final boolean isEqualPermission(FileEntry3 fiRemoteChild, FileEntry3 FiLocalChild) {
      if (checkPermission) {
         String sOldPermission = fiRemoteChild.getComment();
         String sNewPermission = FiLocalChild.getComment();

         Log.debugMethod("BackupSetChangeFile", "isEqualPermission", sOldPermission + " and " + sNewPermission);

         int oldAttrStartIndex = sOldPermission.indexOf("ATTR=") + "ATTR=".length();
         int oldSDStartIndex = sOldPermission.indexOf("SD=");
         if (oldAttrStartIndex < 0 || oldSDStartIndex < 0) {
            return FiLocalChild.getComment().equals(fiRemoteChild.getComment());
         }
         String sOldPermSD = sOldPermission.substring(oldSDStartIndex + "SD=".length());

         int newAttrStartIndex = sNewPermission.indexOf("ATTR=") + "ATTR=".length();
         int newSDStartIndex = sNewPermission.indexOf("SD=");
         if (newAttrStartIndex < 0 || newSDStartIndex < 0) {
            return FiLocalChild.getComment().equals(fiRemoteChild.getComment());
         }
         String sNewPermSD = sNewPermission.substring(newSDStartIndex + "SD=".length());

         // An empty destination SD= part short-circuits to equal before the root check is made.
         if ("".equals(sOldPermSD)) {
            return true;
         }

         // old and new sd win32, if the file choosed is root folder, check for sd, else check for all permission.
         if (isRootPath(fiRemoteChild.getOwner())) {
            return sOldPermSD.equals(sNewPermSD);
         } 
         else {         
            return FiLocalChild.getComment().equals(fiRemoteChild.getComment());
         }
      } 
      else {
         if (isRootPath(fiRemoteChild.getOwner())) {
            return true;
         } 
         else {
            Log.debugMethod("BackupSetChangeFile", "isEqualPermission", " fiRemoteChild.getFilePermission(): " 
                                 + FiLocalChild.getComment() + " fiLocalChild.getFilePermission(): " 
                                 + fiRemoteChild.getComment());

            return FiLocalChild.getComment().equals(fiRemoteChild.getComment());
         }
      }
   }
   
   /**
    * Compares getCount of both entries; a source count of 0 always counts as equal, so counts 500
    * and 0 pass while 500 and 400 do not.
    */
   protected boolean isEqualFileSize(FileEntry3 fiRemoteChild, FileEntry3 FiLocalChild) {
      long localSize = fiRemoteChild.getCount();
      long remoteSize = FiLocalChild.getCount();
    		
      Log.debugMethod("BackupSetChangeFile", "[Checking File Size]", "local Size " + localSize + " Remote size " + remoteSize);
    
      if(remoteSize == 0) {
         return true;
      }

      return (localSize == remoteSize);
   }

   /**
    * Always false here; when a subclass returns true, genDeletedFileList leaves the entry
    * unrecorded and marks the level incomplete.
    */
   protected boolean isBackupFileMissing(FileEntry3 fiLocalChild) {
      return false;
   }

   /**
    * The result is estimatedSize plus a learningSpace term built from the set's multiplier.
    */
   public final long getEstimatedQuotaNeed() {
      long learningSpace = backupSet.getExtraSettings().getMultiplier() * (estimatedSize * 0l);

      return estimatedSize + learningSpace;
   }

   /**
    * Media-like names count at full getCount and other extensions at half, using integer division:
    * song.mp3 with 1001 adds 1001, while notes.txt with 1001 adds 500.
    */
   private final void addToEstimatedSize(FileEntry3 fiChild) {
      if (isFullSizeFile(fiChild.getPath())) {
         estimatedSize += fiChild.getCount();
      }
      else {
         // Estimate it as half of the total size
         estimatedSize += fiChild.getCount() / 2;
      }       
   }

   /**
    * True for null or empty names, for names without a dot or ending in a dot, and for names whose
    * text after the last dot, lower-cased, is in mediaExtensions; a.tar.gz checks only gz and
    * gives false.
    */
   private final boolean isFullSizeFile(String sIncomerFileName) {
      int lastPos = -1;
      String ext = "";

      if (sIncomerFileName == null || "".equals(sIncomerFileName)) {
         return true;
      }

      lastPos = sIncomerFileName.lastIndexOf(".");

      if (lastPos == -1) {
         return true;
      }

      ext = sIncomerFileName.substring(lastPos + 1);

      if ("".equals(ext)) {
         return true;
      }
      ext = ext.toLowerCase();

      boolean result = false;
      int i = 0;
      // Linear scan that stops at the first match.
      while ((i < mediaExtensions.length) && (!result)) {
         if (ext.equals((String)mediaExtensions[i])) {
            result = true;
         }
         i++;
      }

      return result;
   }

   /**
    * Keeps a source directory from deletion only when CDP is on for the set, the entry is a
    * directory, CDP selects its path and the source filter does not. The last two failing cases
    * log why the entry is not kept, a kept entry is logged at hide-info level, and non-directories
    * are never kept.
    */
   protected boolean isKeptByCdp(FileEntry3 fiLocalChild) {
      if (!backupSet.isCdpFlag()) {
         return false;
      }

      if (!fiLocalChild.isDirectory()) {
         return false;
      }

      if (!backupSet.isCdpSelected(fiLocalChild.getOwner(), eventDispatcher)) {
         String sNoKept = resourceBundle.formatMessage("BS_DELETE_NOT_SELECTED_BY_CDP_FILE", fiLocalChild.getOwner());
         eventDispatcher.fireLogInfoEvent(sNoKept);
         return false;
      }

      // If the folder is selected by source filter, log it as INFO
      // instead of HIDEINFO
      if (backupSet.isSelected(fiLocalChild.getOwner())) {
         String sNotSelBySrc = resourceBundle.formatMessage("BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", fiLocalChild.getOwner());
         eventDispatcher.fireLogInfoEvent(sNotSelBySrc);
         return false;
      }

      String sKeptByCdp = resourceBundle.formatMessage("BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", fiLocalChild.getOwner());
      eventDispatcher.fireLogHideInfoEvent(sKeptByCdp);
      return true;
   } 
}
