package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import com.ixdaria.afc.util.VersionedFile;

/**
 * Builds a backup file tree from the bare-metal temp folder of a backup set. Shadow protect files
 * are grouped under child nodes named by their file key.
 */
public class BaremetalScanner
  extends DirectoryList
{
  private DirectoryCleaner scanner = new DirectoryCleaner();
  private String rootPath;
  private BackupContext owner;
  private BackupSet sourceConfig;
  
  public BaremetalScanner(SftIndexFile paramSftIndexFile, BackupContext paramBackupContext, BackupSet paramBackupSet, BackupSetEvent paramBackupSetEvent)
  {
    // Root-level scanner: it has an empty path and no display name, and it keeps the backup set
    // after delegating.
    this(paramSftIndexFile, "", paramBackupContext, null, paramBackupSetEvent);
    
    this.sourceConfig = paramBackupSet;
  }
  
  public BaremetalScanner(SftIndexFile paramSftIndexFile, String paramString1, BackupContext paramBackupContext, String paramString2, BackupSetEvent paramBackupSetEvent)
  {
    super(paramSftIndexFile, paramString1, paramBackupSetEvent);
    
    this.owner = paramBackupContext;
    if (paramString2 != null) {
      setDisplayName(paramString2);
    }
    // Runs after the display name above is set, so a node whose path equals this computer's name
    // always gets the fixed name.
    if (paramString1.equals(Platform.getComputerName())) {
      setDisplayName("SHADOW_PROTECT_NODE_MACHINE");
    }
  }
  
  /**
   * Scans <tempPath>/baremetal/<setId> and returns a new ROOT node holding the result. Returns
   * null after logging an error. The same long goes to rollForward and to every listFiles call.
   */
  public final BaremetalScanner scanBaremetal(BackupSet paramBackupSet, long paramLong, BareMetalPaths paramBareMetalPaths)
  {
    // Reset so that a scanner aborted earlier can run again.
    this.aborted = false;
    this.backupEvent.addListener(this.treeListener);
    try
    {
      BaremetalScanner localBaremetalScanner1 = new BaremetalScanner(getDirectory(), "ROOT", this.owner, null, this.backupEvent);
      
      File localFile = new File(paramBackupSet.getTempPath() + File.separator + "baremetal", paramBackupSet.getID());
      
      this.scanner.rollForward(localFile, paramLong, true);
      
      // scanFile strips this prefix plus one separator from every subfolder path, so it must be
      // set before scanning. E.g. root /t/baremetal/7 and folder /t/baremetal/7/C give C.
      this.rootPath = localFile.getAbsolutePath();
      
      scanFile(localFile, localBaremetalScanner1, paramBackupSet, paramLong);
      
      return localBaremetalScanner1;
    }
    catch (Exception localException)
    {
      this.backupEvent.fireLogErrorEvent(this.messages.getMessage(localException.getMessage()));
      
      return null;
    }
    finally
    {
      // Removed on success and on failure alike, so listeners don't pile up across repeated scans.
      this.backupEvent.removeListener(this.treeListener);
    }
  }
  
  /**
   * Recursive walk. It logs each path as it starts, warns on and skips unreadable or missing
   * entries, and returns at once when aborted.
   */
  private final void scanFile(File paramFile, FileListNode paramFileNode, BackupSet paramBackupSet, long paramLong)
    throws IOException
  {
    if (this.aborted) {
      return;
    }
    String str = paramFile.getAbsolutePath();
    String localObject1 = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.messages.getMessage("BS_START_READ_LOCAL_FILES"));
    
    BackupLogEvent localBackupLogEvent = new BackupLogEvent();
    localBackupLogEvent.key = localObject1;
    localBackupLogEvent.value = str;
    localBackupLogEvent.index = -1;
    
    this.backupEvent.fireLogBackupEvent(localBackupLogEvent);
    // Unreadable entries are reported to both the local and server logs, then skipped.
    if (!paramFile.canRead())
    {
      localObject1 = this.messages.getMessage("BS_ACCESS_DENIED", paramFile.getAbsolutePath());
      
      this.backupEvent.fireLogWarnEvent(localObject1);
      this.backupEvent.fireLogServerWarnEvent(localObject1);
      return;
    }
    if (paramFile.isFile())
    {
      // A shadow protect file goes under a child named by its file key, unless the current node's
      // name already is that key.
      if (BareMetalPaths.isShadowProtectFile(paramFile))
      {
        String localObject2 = paramFileNode.getName3();
        String str2 = BareMetalPaths.getFileKey(paramFile);
        if (!localObject2.equals(str2))
        {
          BaremetalScanner localBaremetalScanner1 = null;
          boolean bool = false;
          // Reuses an existing child folder with the same key. The new scanner only wraps that
          // child's path and is not added to the tree again.
          for (Iterator localIterator = paramFileNode.iterateChildren(); localIterator.hasNext();)
          {
            FileBase localFileBase = (FileBase)localIterator.next();
            if ((localFileBase.isFolder()) && (localFileBase.getName().equals(str2)))
            {
              localBaremetalScanner1 = new BaremetalScanner(getDirectory(), localFileBase.getPath(), this.owner, BareMetalPaths.FORMAT_VERSION, this.backupEvent);
              
              bool = true;
              break;
            }
          }
          if (bool)
          {
            addFileEntry(paramFile, localBaremetalScanner1, paramBackupSet); return;
          }
          // No such child exists yet, so one is added with the name <parent folder
          // name><separator><key>.
          BaremetalScanner localBaremetalScanner2 = new BaremetalScanner(getDirectory(), paramFile.getParentFile().getName() + File.separator + str2, this.owner, BareMetalPaths.FORMAT_VERSION, this.backupEvent);
          
          paramFileNode.addChild(localBaremetalScanner2);
          
          addFileEntry(paramFile, localBaremetalScanner2, paramBackupSet); return;
        }
        addFileEntry(paramFile, paramFileNode, paramBackupSet);
      }
      else
      {
        addFileEntry(paramFile, paramFileNode, paramBackupSet);
      }
    }
    else if (paramFile.isDirectory())
    {
      if (!paramFile.exists())
      {
        localObject1 = this.messages.getMessage("BS_FILE_DOES_NOT_EXIST", str);
        
        this.backupEvent.fireLogWarnEvent(localObject1);
        this.backupEvent.fireLogServerWarnEvent(localObject1);
        
        return;
      }
      for (VersionedFile localBackupLogFile : (Collection<VersionedFile>)this.scanner.listFiles(paramFile, paramLong))
      {
        File localFile = localBackupLogFile.getFile();
        if (localFile.isFile())
        {
          scanFile(localFile, paramFileNode, paramBackupSet, paramLong);
        }
        else if (localFile.isDirectory())
        {
          // Path relative to rootPath, e.g. /t/baremetal/7/C/Users under root /t/baremetal/7 gives
          // C/Users. It is then decoded into the child's path.
          String localObject2 = localFile.getAbsolutePath().substring(this.rootPath.length() + 1);
          String str1 = decodeRootPath(localObject2);
          BaremetalScanner localBaremetalScanner3 = new BaremetalScanner(getDirectory(), str1, this.owner, null, this.backupEvent);
          
          paramFileNode.addChild(localBaremetalScanner3);
          scanFile(localFile, localBaremetalScanner3, paramBackupSet, paramLong);
        }
      }
    }
  }
  
  /**
   * Adds one file to the node under a decoded display path. A path that is not a regular file only
   * draws a warning and is still added, but an unreadable file is skipped.
   */
  private final void addFileEntry(File paramFile, FileListNode paramFileNode, BackupSet paramBackupSet)
    throws IOException
  {
    if (this.aborted) {
      return;
    }
    String str1 = paramFile.getAbsolutePath();
    String str2 = this.scanner.parseFileName(str1).getDisplayPath();
    if ((!paramFile.exists()) || (!paramFile.isFile())) {
      this.backupEvent.fireLogWarnEvent("File expected");
    }
    if (!paramFile.canRead())
    {
      this.backupEvent.fireLogWarnEvent(this.messages.getMessage("BS_ACCESS_DENIED", str2));
      
      this.backupEvent.fireLogServerWarnEvent(this.messages.getMessage("BS_ACCESS_DENIED", str2));
      
      return;
    }
    // Keeps only what follows the first occurrence of the set ID. E.g. .../baremetal/7/C/a.x with
    // ID 7 becomes C/a.x once the leading separator is dropped.
    String str3 = "" + paramBackupSet.getID();
    
    str2 = str2.substring(str2.indexOf(str3) + str3.length());
    if (str2.startsWith(File.separator)) {
      str2 = str2.substring(1);
    }
    String str4 = decodeRootPath(str2);
    
    // Shadow protect files are placed under a sub folder named by their key
    String str5 = BareMetalPaths.getFileKey(paramFile);
    if (str5 != null)
    {
      File localFile = new File(str4);
      // E.g. C/img/a.x with key K becomes C/img/K/a.x.
      str4 = localFile.getParent() + File.separator + str5 + File.separator + localFile.getName();
    }
    paramFileNode.addFile(new BaremetalFileEntry(this.owner, paramFile, str4));
  }
}
