package com.ixdaria.backup;

/**
 * Once released, await returns at once until reset is called.
 */
public class PauseGate
{
  /** The released flag of the pause gate. */
  private boolean released = false;

  public PauseGate()
  {
  }

  /**
   * Waits until either the specified time has passed, or if the gate has been released.
   * @param timeout The time to wait for in milliseconds.
   */
  public final synchronized void await(long timeout)
  {
    long chunkSize = 60000L; // one minute
    if (timeout <= 0L)
      return;
    if (released)
      return;

    try {
      if (timeout < chunkSize) {
        wait(timeout);
        return;
      }

      long startTime = System.currentTimeMillis();
      for (;;) {
        long currTime = System.currentTimeMillis();
        long remainTime = timeout - (currTime - startTime);
        if (remainTime < 0L)
          return;

        // Long waits are split into one-minute waits with the released flag checked after each,
        // e.g. 150000 ms waits 60000, 60000, then 30000.
        if (remainTime > chunkSize)
          wait(chunkSize);
        else {
          wait(remainTime);
          return;
        }

        if (released)
          return;
      }
    } catch (InterruptedException exp) {
      // An interrupt ends the wait and leaves the interrupt status cleared.
      return;
    }
  }

  /** await under the other names its callers use. */
  public final void waitFor(long timeout)
  {
    await(timeout);
  }

  public final void pause(long timeout)
  {
    await(timeout);
  }

  public final void sleep(long timeout)
  {
    await(timeout);
  }

  /** Releases the gate. */
  public final synchronized void release()
  {
    released = true;
    notifyAll();
  }

  /** Resets the gate. */
  public final synchronized void reset()
  {
    released = false;
    notifyAll();
  }
}
