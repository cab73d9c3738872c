package com.ixdaria.backup;

/**
 * Debug switch of the scheduler, read from a system property at class load.
 */
public class Debug
{
  public static final boolean ENABLED
    = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.Scheduler.debug"));
}
