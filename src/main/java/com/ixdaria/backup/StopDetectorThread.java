package com.ixdaria.backup;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Watches the scheduler's stop file, ipc/Scheduler/stop under the scheduler home,
 * every few seconds. When the file appears it is removed and the scheduler is stopped;
 * until then the instance lock is renewed so that it never looks stale.
 * <p>
 * The scheduler class sits in the unnamed package, which no named package can name,
 * so its static accessors (isStopped, getInstanceLock, stopScheduler) are called by name.
 */
public class StopDetectorThread extends Thread
{
  private static final long checkInterval = 5000L;

  private Object scheduler;
  private Sleeper sleeper = new Sleeper();

  public StopDetectorThread(Object scheduler, String name) {
    super(name);
    this.scheduler = scheduler;
    setDaemon(true);
  }

  private final Object call(String accessor) throws Exception {
    Method m = scheduler.getClass().getMethod(accessor, new Class[] { scheduler.getClass() });
    return m.invoke(null, new Object[] { scheduler });
  }

  public final void run() {
    try {
      FolderCleaner lock = (FolderCleaner)call("getInstanceLock");
      File stopFile = new File(lock.getLockFile().getParentFile(), "stop");
      while (!((Boolean)call("isStopped")).booleanValue()) {
        if (stopFile.exists()) {
          stopFile.delete();
          call("stopScheduler");
          return;
        }
        try {
          lock.lock();
        } catch (Exception e) {
          // tried again at the next check
        }
        sleeper.sleep(checkInterval);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
