/*
 * Builds a small tree for a Windows system image backup: a ROOT node, a child node named after the
 * machine, and one tar file entry for the image backup folder. scanLocal attaches the tree
 * listener to the shared backupEvent only for the duration of the scan and logs its progress
 * through that same bus. The constructors pass the index file, node name and event bus to
 * DirectoryList and keep the backup context so that child nodes can reuse it.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class LocalFileScanner extends DirectoryList
{
  private DirectoryCleaner filter = new DirectoryCleaner();
  private BackupContext context;

  public LocalFileScanner(SftIndexFile paramSftIndexFile, BackupContext paramBackupContext, BackupSetEvent paramBackupSetEvent)
  {
    this(paramSftIndexFile, "", paramBackupContext, paramBackupSetEvent);
  }

  public LocalFileScanner(SftIndexFile paramSftIndexFile, String paramString, BackupContext paramBackupContext, BackupSetEvent paramBackupSetEvent)
  {
    super(paramSftIndexFile, paramString, paramBackupSetEvent);
    this.context = paramBackupContext;
  }

  public final LocalFileScanner scanLocal(BackupSet paramBackupSet, long paramLong, MswinSystemBackup paramMswinSystemBackup)
  {
    // Clears any earlier abort before the scan starts.
    this.aborted = false;
    this.backupEvent.addListener(this.treeListener);
    try
    {
      // Both new nodes share this scanner's index file, context and event bus.
      LocalFileScanner localLocalFileScanner = new LocalFileScanner(getDirectory(), "ROOT", this.context, this.backupEvent);
      FileListNode localFileNode = new LocalFileScanner(getDirectory(), SystemEnvironment.getMachineName(), this.context, this.backupEvent);
      String str1 = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.messages.getMessage("BS_START_READ_LOCAL_FILES"));
      KeyValueEntry localKeyValueEntry1 = new KeyValueEntry();
      localKeyValueEntry1.key = str1;
      localKeyValueEntry1.value = localFileNode.getName3();
      localKeyValueEntry1.index = -1;
      this.backupEvent.fireLogBackupEvent(localKeyValueEntry1);
      // The display name is set to the fixed string MSSVR08_NODE_MACHINE, while the node's name
      // stays the machine name.
      localFileNode.setDisplayName("MSSVR08_NODE_MACHINE");
      localLocalFileScanner.addChild(localFileNode);
      File localFile = new File(paramMswinSystemBackup.getBackupFolderName());
      KeyValueEntry localKeyValueEntry2 = new KeyValueEntry();
      localKeyValueEntry2.key = str1;
      localKeyValueEntry2.value = localFile.getAbsolutePath();
      localKeyValueEntry2.index = -1;
      this.backupEvent.fireLogBackupEvent(localKeyValueEntry2);
      // The entry path is the machine name, then a separator, then the folder. For example,
      // machine PC1 and folder Img give PC1\Img on Windows.
      String str2 = SystemEnvironment.getMachineName() + File.separator + paramMswinSystemBackup.getBackupFolderName();
      NodeTarFile localNodeTarFile = NodeTarFile.create(localFile, str2, MswinSystemBackup.buildImageBackupPath(paramMswinSystemBackup.getDestination()), paramMswinSystemBackup);
      localFileNode.addFile(localNodeTarFile);
      return localLocalFileScanner;
    }
    catch (Exception localException)
    {
      // Any failure is logged by looking up the exception message through the message table, and
      // null is returned instead of a partial tree.
      this.backupEvent.fireLogErrorEvent(this.messages.getMessage(localException.getMessage()));
      return null;
    }
    finally
    {
      // This runs on both success and failure, so the tree listener never stays registered after
      // the scan.
      this.backupEvent.removeListener(this.treeListener);
    }
  }
}
