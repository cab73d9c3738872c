package com.ixdaria.obc;

import unnamed.obcs;

/**
 * the monitor thread that waits in steps of 2000 ms until the stop flag
 * of the target is set and then releases the target's resources.
 *
 */
public class MonitorThread extends Thread {
  private final obcs target;

  /**
   * construct a monitor thread for the given target with the name
   * provided.
   *
   * @param target  target to monitor
   * @param name  name of thread
   */
  public MonitorThread(obcs target, String name) {
    super(name);
    this.target = target;
  }

  /**
   * run method for the monitor thread.
   */
  public final void run() {
    do {
        obcs.getTimer(this.target).waitFor(2000);
    } while (!obcs.getSchedulerLock(this.target).isStopped());

    obcs.releaseResources(this.target);
  }
}
