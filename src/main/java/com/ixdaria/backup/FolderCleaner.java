package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
 * The one-instance lock of a scheduler home: the file ipc/Scheduler/running under
 * the home. The holder touches it while it runs, so a lock file left by a process
 * that died grows old and can be told from a live one.
 */
public class FolderCleaner
{
  private File lockFile;

  public FolderCleaner(File homeDir) {
    lockFile = new File(homeDir, "ipc" + File.separator + "Scheduler" + File.separator + "running");
  }

  public final File getLockFile() {
    return lockFile;
  }

  public final boolean isLocked() {
    return lockFile.exists();
  }

  /**
   * Takes the lock, or renews its time when held already.
   */
  public final void lock() throws IOException {
    lockFile.getParentFile().mkdirs();
    if (!lockFile.createNewFile()) {
      lockFile.setLastModified(System.currentTimeMillis());
    }
  }

  public final void unlock() {
    lockFile.delete();
  }
}
