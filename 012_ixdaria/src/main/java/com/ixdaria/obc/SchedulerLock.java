/*
 * Tracks scheduler state through two file-based IPC locks, running and stop, kept as files under
 * baseDir/ipc/Scheduler. MonitorThread polls isStopped every 2000 ms and releases its target's
 * resources once the stop lock is set.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

/**
 *
 * model that wraps two IPC locks.
 *
 */
public class SchedulerLock {
  private static final String SCHEDULER_DIR = "ipc" +
      File.separator + "Scheduler";

  private File baseDir;

  private FileIpc runningLock;

  private FileIpc stopLock;

  private File runningFile;

  private File stopFile;

  /**
   * construct a scheduler lock object that contains locks for both
   * running and stop semaphores.
   *
   * @param baseDir    base folder of scheduler
   */
  public SchedulerLock(File baseDir) {
    this.baseDir = baseDir;

    File dir = new File(this.baseDir, SCHEDULER_DIR);

    this.runningFile = new File(dir, "running");
    this.runningLock = new FileIpc(this.runningFile, 65000);

    this.stopFile = new File(dir, "stop");
    this.stopLock = new FileIpc(this.stopFile);
  }

  public final boolean isRunning() {
    return this.runningLock.isSet();
  }

  /**
   * Clears both locks and then touches the running one. Only touchStatus can raise the
   * IOException, and it is swallowed, so a failed reset goes unreported.
   */
  public final void resetLocks() {
    try {
      this.runningLock.removeStatus2();
      this.stopLock.removeStatus2();
      this.runningLock.touchStatus();
    } catch (IOException ioe) {}
  }

  /**
   * Makes the same call that resetLocks applies first. unlockRunning reverses it by touching the
   * running status, and unlike this method it may throw IOException.
   */
  public final void lockRunning() {
    this.runningLock.removeStatus2();
  }

  public final boolean isStopped() {
    return this.stopLock.isSet();
  }

  public final void lockStop() {
    this.stopLock.removeStatus2();
  }

  public final File getRunningFile() {
    return this.runningFile;
  }

  public final void unlockRunning() throws IOException {
    this.runningLock.touchStatus();
  }
}
