package com.ixdaria.backup;

/**
 * The scheduler's sleeper: a sleep that <code>wakeUp</code> ends early, and a wait
 * with no time limit that only <code>wakeUp</code> ends.
 */
public class Sleeper extends com.ixdaria.afc.util.Sleeper
{
  public final void waitUntilWoken() {
    // half of Long.MAX_VALUE so that now + time does not overflow
    sleep(Long.MAX_VALUE / 2);
  }
}
