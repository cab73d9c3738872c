/*
 * A FileRestoreTask2 subtype that passes all four constructor arguments unchanged to its parent.
 */
package com.ixdaria.encryptedio;

import java.io.File;

public class LocalFileTask extends FileRestoreTask2 
{
  public LocalFileTask(RestoreContext context, BackupEntry entry, File target, String targetPath)
  {
    super(context, entry, target, targetPath);
  }
}
