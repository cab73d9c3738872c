package com.ixdaria.obc;

/**
 * <b>Sleeper</b><br>
 * A sleeper with release.
 * 
 */
public class Sleeper
{
  // The flag indicating whether the sleeper is released
  private boolean released = false;

  /**
   * Puts the sleeper to sleep until the sleep time has passed or the
   * sleeper is released.
   * @param sleepTime The sleep time in ms
   */
  public final synchronized void await(long sleepTime)
  {
    // longest single wait
    final long minTime = 60000;
    
    // A zero or negative time returns at once.
    if (sleepTime <= 0)
    {
      return;
    }

    // Once released, every await returns at once until reset is called.
    if (released)
    {
      return;
    }

    try
    {
      // short sleeps use a single wait
      if (sleepTime < minTime)
      {
        // A notify from release or reset, or a spurious wakeup, ends this wait early.
        wait(sleepTime);
        return;
      }

      // wait until the wake up time in steps
      long wakeUpTime = System.currentTimeMillis() + sleepTime;
      // Long sleeps wait at most 60 s at a time against a clock deadline and recheck released
      // after each wait. For 150000 ms, the waits are 60000, 60000 and 30000.
      for (;;)
      {
        // obtain the remaining time
        long remainingTime = wakeUpTime - System.currentTimeMillis();
        if (remainingTime < 0)
        {
          break;
        }
        else if (remainingTime <= minTime)
        {
          wait(remainingTime);
          if (released)
          {
            return;
          }
           else
           {
             // After the final partial wait, the method returns whether or not it was released.
             return;
           }
        }
        else
        {
          wait(minTime);
          
          // if we've been released, get out.
          if (released)
          {
            return;
          }
           else
           {
             continue;
           }
        }
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Releases this sleeper.
   */
  public final synchronized void release()
  {
    released = true;
    notifyAll();
  }

  /**
   * Resets this sleeper so that it is no longer released.
   */
  public final synchronized void reset()
  {
    released = false;
    // reset also wakes waiting threads, so a current await may end early.
    notifyAll();
  }
}
